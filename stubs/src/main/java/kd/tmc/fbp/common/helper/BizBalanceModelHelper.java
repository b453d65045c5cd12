// Replacement of the suite's common library: the running balances of the settlement centre's accounts.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;

public class BizBalanceModelHelper {

    /** The balance of the account in the currency: credit less debit over its transaction details; null without any. */
    public static BizBalanceModelBean getRunningBalance(String balanceType, Long accountId, Long currencyId) {
        QFilter filter = new QFilter("accountbank", "=", accountId).and("currency", "=", currencyId);
        DynamicObjectCollection details = QueryServiceHelper.query("ifm_transdetail", "debitamount,creditamount", filter.toArray());
        if (details.isEmpty()) {
            return null;
        }
        BizBalanceModelBean balance = new BizBalanceModelBean();
        balance.setAmount(BigDecimal.ZERO);
        for (DynamicObject detail : details) {
            balance.setAmount(balance.getAmount().add(detail.getBigDecimal("creditamount")).subtract(detail.getBigDecimal("debitamount")));
        }
        return balance;
    }
}
