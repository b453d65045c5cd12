/*
 * Limits which deposit revenue bills a BOTP conversion to receipt/payment transfer bills will pick
 * up: audited, non-initial bills that are ordinary or redeposit revenue, or that are redemption
 * revenue which is not combined. The condition is handed over as an expression, a QFilter and
 * localized text.
 */
package kd.tmc.ifm.formplugin.convert;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.ifm.enums.RevenueSortEnum;

/**
 * 转成收付款流转单
 */
public class DptRevenue2RecTransConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 单据状态=已审核 and 是否初始化 = 否 and （收益类型为：收益、续存收益 或者  解活收益 且收益合并为否）
        QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        defQF.and(new QFilter("isinit", "=", Boolean.FALSE));

        // 收益类型为收益、续存收益
        QFilter revTypeQF = new QFilter("revenuesort", "in",
                Arrays.asList(RevenueSortEnum.revenue.getValue(), RevenueSortEnum.redeposit_revenue.getValue()));
        // 解活收益 并且合并为否
        QFilter redeemRevQF = new QFilter("revenuesort", "=", RevenueSortEnum.redeem_revenue.getValue());
        redeemRevQF.and(new QFilter("combineinst", "=", Boolean.FALSE));
        // The combined condition is audited AND not init AND (revenuesort in revenue or
        // redeposit_revenue, OR redeem_revenue with combineinst false). So a redeem_revenue row
        // with combineinst true is excluded, while a revenue row with combineinst true still
        // matches.
        defQF.and(revTypeQF.or(redeemRevQF));

        // 自定义过滤条件表达式
        e.setCustFilterExpression(defQF.toString());
        e.getCustQFilters().add(defQF);
        // 自定义过滤条件描述
        String desc = ResManager.loadKDString("单据状态 等于 “已审核” 且 是否初始化 等于 “否” 且 收益类型为“收益、续存收益”或者“解活收益”且收益合并为“否”",
                "DptRevenue2RecTransConvertPlugin_0", "tmc-ifm-formplugin", new Object[0]);
        e.setCustFilterDesc(desc);
    }
}
