/*
 * Holds the business status codes of pay acceptance bills, for accepting and refused.
 */
package kd.tmc.ifm.enums;

/**
 * 付款受理业务状态
 */
public enum PayAcceptBizStatusEnum {

    ACCEPTING("accepting"), REFUSED("refused");

    private final String value;

    PayAcceptBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
