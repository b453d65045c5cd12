package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.ifm.enums.DeductionTypeEnum;

/**
 * 交易单据工具
 */
public class TransBillHelper {

    /**
     * 是否被动付款：结算中心代理扣款且付款标识的类型为被动付款（1）
     */
    public static boolean isPassivePay(DynamicObject paymentIdentify, String type) {
        return DeductionTypeEnum.isCenterAgent(type) && paymentIdentify != null && "1".equals(paymentIdentify.getString("type"));
    }
}
