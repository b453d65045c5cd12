/*
 * Limits which loan bills a BOTP conversion to receipt/payment transfer bills will pick up:
 * audited, non-initial bills that are flagged as having a cash flow. The condition is handed over
 * as an expression, a QFilter and localized text.
 */
package kd.tmc.ifm.formplugin.convert;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 转成收付款流转单
 */
public class IfmLoanBill2RecTransConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 单据状态=已审核 and 是否初始化 = 否 and 是否有现金流 = 是
        QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // All three conditions must hold; an audited loan bill with isrelcash false produces no
        // transfer bill.
        defQF.and(new QFilter("isrelcash", "=", Boolean.TRUE));
        defQF.and(new QFilter("isinit", "=", Boolean.FALSE));

        // 自定义过滤条件表达式
        e.setCustFilterExpression(defQF.toString());
        e.getCustQFilters().add(defQF);
        // 自定义过滤条件描述
        String desc = ResManager.loadKDString("单据状态 等于 “已审核” 且 是否初始化 等于 “否” 且 是否有现金流 等于 “是”", "IfmLoanBill2RecTransConvertPlugin_0", "tmc-ifm-formplugin", new Object[0]);
        e.setCustFilterDesc(desc);
    }
}
