/*
 * Limits which source bills a BOTP conversion to a receipt bill will pick up: audited bills of the
 * deposit interest settlement type whose interest source is an inner account.
 */
package kd.tmc.ifm.formplugin.convert;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.IntSourceEnum;

/**
 * 内部账户付息，直接生成收款单据
 */
public class CurrentInt2RecBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 单据状态=已审核 and 业务类型 = 存款结息 来源=内部账户
        QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        defQF.and(new QFilter("biztype", "=", CurrentBizTypeEnum.CURRENTINT.getValue()));
        defQF.and(new QFilter("intsource", "=", IntSourceEnum.INNERACCT.getValue()));

        // 自定义过滤条件表达式
        e.setCustFilterExpression(defQF.toString());
        // The same QFilter is passed both as the expression string and as a QFilter object, so the
        // framework has the condition in both forms. The localized text below is the
        // human-readable version shown to users.
        e.getCustQFilters().add(defQF);
        // 自定义过滤条件描述
        String desc = ResManager.loadKDString("业务类型 等于 “存款结息” 且 单据状态 等于 “已审核” 且 来源=“内部账户”", "CurrentInt2RecBillConvertPlugin_0", "tmc-ifm-formplugin", new Object[0]);
        e.setCustFilterDesc(desc);
    }
}
