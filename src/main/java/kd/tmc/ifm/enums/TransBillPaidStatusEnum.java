/*
 * Holds the refused payment status code of transaction handling bills.
 */
package kd.tmc.ifm.enums;

/**
 * 交易处理单付款状态
 */
public enum TransBillPaidStatusEnum {

    REFUSED("refused");

    private final String value;

    TransBillPaidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
