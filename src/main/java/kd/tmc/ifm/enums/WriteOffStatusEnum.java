/*
 * Holds the stored write-off status code "0" for not written off.
 */
package kd.tmc.ifm.enums;

/**
 * 冲销状态
 */
public enum WriteOffStatusEnum {

    NO_WRITEOFF("0");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
