/*
 * Lists the business type codes of interest objects; the navigation wizard filters on INTERNAL or
 * EXTERNAL by interest source.
 */
package kd.tmc.ifm.enums;

/**
 * 计息对象类型
 */
public enum IntObjectTypeEnum {

    INTERNAL("internal"), EXTERNAL("external"), BANKACCT("bankacct");

    private final String value;

    IntObjectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
