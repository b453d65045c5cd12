/*
 * Names the current interest settlement business type by its stored code; BankIntNavigatePlugin
 * reports it as its business type.
 */
package kd.tmc.ifm.enums;

/**
 * 结息业务类型
 */
public enum CurrentBizTypeEnum {

    CURRENTINT("currentint");

    private final String value;

    CurrentBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
