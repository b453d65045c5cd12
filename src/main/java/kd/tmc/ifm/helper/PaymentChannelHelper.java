/*
 * Decides which payment channels a bill may use and which one is selected by default, based on the
 * settlement type and the payer account.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;

/**
 * 支付渠道
 */
public class PaymentChannelHelper {

    /**
     * 可选的支付渠道（左）与默认渠道（右）：总可走柜台；付款账户开通银企接口且结算方式非票据类时可走银企，并默认银企
     */
    public static Pair<List<String>, String> getPayChannelsAndDef(DynamicObject settleType, DynamicObject payerAcct) {
        // The counter channel is always offered and always comes first.
        List<String> channels = new ArrayList<>(2);
        channels.add(PaymentChanEnum.COUNTER.getValue());
        // 票据类结算方式：银行承兑汇票、商业承兑汇票、支票、本票
        String type = settleType == null ? null : settleType.getString("settlementtype");
        boolean paper = SettleMentTypeEnum.isBankOrBusiness(type) || SettleMentTypeEnum.isCheck(type) || SettleMentTypeEnum.isPromissory(type);
        // The bank-enterprise channel needs a payer account that has the bank interface flag and a
        // settlement type that is not a paper instrument; a null account rules it out.
        boolean bei = payerAcct != null && payerAcct.getBoolean("issetbankinterface") && !paper;
        if (bei) {
            channels.add(PaymentChanEnum.BEI.getValue());
        }
        // Whenever the bank-enterprise channel is offered, it is also the default.
        return new Pair<>(channels, bei ? PaymentChanEnum.BEI.getValue() : PaymentChanEnum.COUNTER.getValue());
    }
}
