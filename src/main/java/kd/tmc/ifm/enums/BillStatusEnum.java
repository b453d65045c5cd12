/*
 * Exposes the saved bill status code, taken from the common fbp BillStatusEnum so the two codes
 * stay equal.
 */
package kd.tmc.ifm.enums;

/**
 * 单据状态，编码同公共的单据状态
 */
public enum BillStatusEnum {

    SAVE(kd.tmc.fbp.common.enums.BillStatusEnum.SAVE.getValue());

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
