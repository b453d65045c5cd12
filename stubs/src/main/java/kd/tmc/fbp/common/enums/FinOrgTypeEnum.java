// Replacement of the suite's common library: the type of a finance org.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {

    CLEARINGHOUSE("1");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
