/*
 * Limits which deduction bills a BOTP conversion to receipt/payment transfer bills will pick up:
 * audited settlement-center refund deductions whose pay status is waiting or failed. The same
 * condition is handed to the framework as an expression, as a QFilter and as localized text.
 */
package kd.tmc.ifm.formplugin.convert;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PayStatusEnum;

/**
 * 转成收付款流转单
 */
public class Deduction2RecTransConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 单据状态=已审核 and 扣款类型 = 结算中心退款 and 扣款明细.状态在 待付款、付款失败
        QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        defQF.and(new QFilter("deductiontype", "=", DeductionTypeEnum.CENTER_REFUND.getValue()));
        // A bill is picked up only if paystatus is one of the two listed values. For example, an
        // audited refund deduction that has already been paid does not match and is skipped.
        defQF.and(new QFilter("paystatus", "in", Arrays.asList(PayStatusEnum.FAILED.getValue(), PayStatusEnum.WAIT.getValue())));

        // 自定义过滤条件表达式
        e.setCustFilterExpression(defQF.toString());
        e.getCustQFilters().add(defQF);
        // 自定义过滤条件描述
        String desc = ResManager.loadKDString("单据状态 等于 “已审核” 且 扣款类型 等于 “结算中心退款” 且 扣款明细.状态在“待付款、付款失败”中", "Deduction2RecTransConvertPlugin_0", "tmc-ifm-formplugin", new Object[0]);
        e.setCustFilterDesc(desc);
    }
}
