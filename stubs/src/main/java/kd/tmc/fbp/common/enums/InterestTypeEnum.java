// Replacement of the suite's common library: the type of an interest rate.
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {

    FLOAT("float");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
