/*
 * Looks up a company's default bank account by a boolean flag field whose name the caller passes.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扣款单工具
 */
public class DeductionBankHelper {

    /**
     * 公司的默认账户：该标识字段为是的第一个银行账户，无则返回null
     */
    public static DynamicObject getDefaultAccount(Long orgId, String defaultFlag) {
        QFilter filter = new QFilter("company", "=", orgId).and(defaultFlag, "=", true);
        // loadSingle loads the account with only its id, bank, currency and default currency
        // fields.
        return BusinessDataServiceHelper.loadSingle("am_accountbank", "id,bank,currency,defaultcurrency", filter.toArray());
    }
}
