/*
 * Holds the stored code "up" for an upward interest rate float direction.
 */
package kd.tmc.ifm.enums;

/**
 * 利率浮动方向
 */
public enum FloatDirectionEnum {

    UP("up");

    private final String value;

    FloatDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
