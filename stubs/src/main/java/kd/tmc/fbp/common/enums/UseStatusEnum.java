// Replacement of the suite's common library: the use status of a settlement centre.
package kd.tmc.fbp.common.enums;

public enum UseStatusEnum {

    STARTED("1");

    private final String value;

    UseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
