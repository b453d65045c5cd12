// Replacement of the suite's common library: whether basedata is enabled.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
