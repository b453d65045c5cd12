/*
 * Computes a bank account balance by summing the bank journal rows of one account, organization
 * and currency.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户余额
 */
public class BankAccountBalanceHelper {

    /**
     * 银行日记账余额：该账户、组织、币种的借方金额减贷方金额，无日记账时返回null
     */
    public static BigDecimal getBankBalance(long accountId, long orgId, long currencyId) {
        QFilter filter = new QFilter("accountbank", "=", accountId).and("org", "=", orgId).and("currency", "=", currencyId);
        DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount", filter.toArray());
        // Returning null tells "no journal at all" apart from a zero balance.
        if (journals.isEmpty()) {
            return null;
        }
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject journal : journals) {
            // Each row adds debit and subtracts credit: rows 100/0 and 0/30 give 70.
            balance = balance.add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount"));
        }
        return balance;
    }
}
