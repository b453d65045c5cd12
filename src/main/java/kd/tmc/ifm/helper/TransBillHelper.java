/*
 * Small helpers used around transaction bills: reading an operation's error and validation
 * messages, and deciding whether a payment is passive.
 */
package kd.tmc.ifm.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.ifm.enums.DeductionTypeEnum;

/**
 * 交易单据工具
 */
public class TransBillHelper {

    /**
     * 操作的错误与校验信息，无则为空
     */
    public static List<IOperateInfo> getErrorInfos(OperationResult result) {
        return result.getAllErrorOrValidateInfo();
    }

    /**
     * 是否被动付款：结算中心代理扣款且付款标识的类型为被动付款（1）
     */
    public static boolean isPassivePay(DynamicObject paymentIdentify, String type) {
        // The deduction type is checked first, and a null payment identity gives false instead of
        // throwing.
        return DeductionTypeEnum.isCenterAgent(type) && paymentIdentify != null && "1".equals(paymentIdentify.getString("type"));
    }
}
