/*
 * Holds the stored interest settlement type code "jx".
 */
package kd.tmc.ifm.enums;

/**
 * 计息类型
 */
public enum SettleTypeEnum {

    JX("jx");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
