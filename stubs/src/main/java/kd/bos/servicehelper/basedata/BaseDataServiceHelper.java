// Stand-in of the host platform: the basedata an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The records of the basedata entity that the org uses. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
