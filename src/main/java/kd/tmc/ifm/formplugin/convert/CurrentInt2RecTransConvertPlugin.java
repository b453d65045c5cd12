/*
 * Converts audited deposit interest settlement bills into receipt/payment transfer bills.
 * beforeBuildRowCondition restricts the source rows. afterConvert then adjusts each generated
 * ifm_rectransbill: when the payee account maps to an interest object, the payee account,
 * settlement org, payee org and payee bank are replaced with those of that object's inner account.
 * Every generated bill is also marked audited.
 */
package kd.tmc.ifm.formplugin.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.InterestCalcHelper;

/**
 * 转成收付款流转单
 */
public class CurrentInt2RecTransConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // 单据状态=已审核 and 业务类型 = 存款结息
        QFilter defQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        defQF.and(new QFilter("biztype", "=", CurrentBizTypeEnum.CURRENTINT.getValue()));

        // 自定义过滤条件表达式
        e.setCustFilterExpression(defQF.toString());
        e.getCustQFilters().add(defQF);
        // 自定义过滤条件描述
        String desc = ResManager.loadKDString("业务类型 等于 “存款结息” 且 单据状态 等于 “已审核”", "CurrentInt2RecTransConvertPlugin_0", "tmc-ifm-formplugin", new Object[0]);
        e.setCustFilterDesc(desc);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Only targets of the ifm_rectransbill entity are adjusted; any other entity in the target
        // set is left as the conversion rules built it.
        ExtendedDataEntity[] recTrancDatas = e.getTargetExtDataEntitySet().FindByEntityKey("ifm_rectransbill");
        for (ExtendedDataEntity recTrancExtend : recTrancDatas) {
            DynamicObject recTrancBill = recTrancExtend.getDataEntity();
            // 如果帐号是内部账户，要转成内部账户逻辑
            DynamicObject payeeBankAcct = recTrancBill.getDynamicObject("payeeaccountbank");
            // The result decides the branch: with no interest object, the payee fields keep the
            // values mapped by the conversion rules.
            DynamicObject intObject = InterestCalcHelper.queryIntObject(payeeBankAcct);
            if (EmptyUtil.isNoEmpty(intObject)) {
                // The lines below read fields from intinneracct without a check, so a found
                // interest object is expected to always carry an inner account.
                DynamicObject intInnerAcct = intObject.getDynamicObject("intinneracct");
                recTrancBill.set("payeeaccountbank", intInnerAcct);
                recTrancBill.set("scorg", intInnerAcct.getDynamicObject("scorg"));
                recTrancBill.set("payeeorg", intInnerAcct.getDynamicObject("company"));
                recTrancBill.set("payeebank", intInnerAcct.getDynamicObject("bank"));
            }
            // This sits outside the branch, so every generated transfer bill is created audited
            // whichever account type it has.
            recTrancBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
    }
}
