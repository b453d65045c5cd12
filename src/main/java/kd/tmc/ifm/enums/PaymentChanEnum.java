/*
 * Holds the payment channel codes stored on bills, bei and counter.
 */
package kd.tmc.ifm.enums;

/**
 * 支付渠道
 */
public enum PaymentChanEnum {

    BEI("bei"), COUNTER("counter");

    private final String value;

    PaymentChanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
