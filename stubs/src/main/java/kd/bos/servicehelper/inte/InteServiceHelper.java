// Stand-in of the host platform: a user's format settings; the stand-in keeps none per user, so each call gives the defaults anew.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
