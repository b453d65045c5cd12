// Replacement of the suite's common library: the class of an account, the same codes as the module's own.
package kd.tmc.fbp.common.enums;

public enum AcctClassifyEnum {

    INNER_ACCOUNT("I");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
