// Replacement of the suite's common library: conditions on bank accounts.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    /** The accounts of that company. */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
