/*
 * Configures the shared bank interest navigation wizard for ordinary interest settlement: it is
 * not pre-interest, adds no extra filter, supplies the two tip texts and reports the currentint
 * business type. Each object's start date is the day after its last interest date.
 */
package kd.tmc.ifm.formplugin.bankint;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;

/**
 * 银行账户结息向导：自上次结息日次日起计息
 */
public class BankIntNavigatePlugin extends AbstractBankIntNavigatePlugin {

    @Override
    protected boolean isPreInt() {
        return false;
    }

    @Override
    protected Date getStartDate(DynamicObject intObject) {
        // Reads lastintdate from the interest object and moves it forward by the one day passed.
        return DateUtils.getNextDay(intObject.getDate("lastintdate"), 1);
    }

    @Override
    protected void addExtendFilter(QFilter filter) {
    }

    @Override
    protected String getNoIntTip() {
        return ResManager.loadKDString("所选计息对象没有需要结算的利息。", "BankIntNavigatePlugin_0", "tmc-ifm-formplugin");
    }

    @Override
    protected String getExistIntBillTip(String intObjectNumbers) {
        // The numbers of the interest objects with pending settlements fill the %s in the text.
        return String.format(ResManager.loadKDString("存在%s正在处理的结息操作，请先完成后再操作。", "BankIntNavigatePlugin_1", "tmc-ifm-formplugin"),
                intObjectNumbers);
    }

    @Override
    protected String getBizType() {
        return CurrentBizTypeEnum.CURRENTINT.getValue();
    }
}
