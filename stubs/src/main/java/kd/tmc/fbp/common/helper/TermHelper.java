// Replacement of the suite's common library: terms between dates.
package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    /** The whole days from the one date to the other. */
    public static int getDiffDays(Date begin, Date end) {
        long millis = DateUtils.truncate(end).getTime() - DateUtils.truncate(begin).getTime();
        return (int) Math.round((double) millis / TimeUnit.DAYS.toMillis(1));
    }
}
