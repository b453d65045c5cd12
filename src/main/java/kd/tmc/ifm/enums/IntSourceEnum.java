/*
 * Lists the interest source codes; isInnerAcct compares a raw string and gives false for null, and
 * the navigation wizard uses it to choose the interest object entity and type.
 */
package kd.tmc.ifm.enums;

/**
 * 利息来源
 */
public enum IntSourceEnum {

    INNERACCT("inneracct"), ACCOUNTVIEW("accountview"), BANKJOURNAL("bankjournal"), BEI("bei");

    private final String value;

    IntSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInnerAcct(String value) {
        return INNERACCT.getValue().equals(value);
    }
}
