/*
 * Holds the payment status codes of deduction detail rows, waiting to pay and payment failed.
 */
package kd.tmc.ifm.enums;

/**
 * 扣款明细付款状态
 */
public enum PayStatusEnum {

    WAIT("waitpay"), FAILED("payfailed");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
