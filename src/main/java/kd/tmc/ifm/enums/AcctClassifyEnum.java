package kd.tmc.ifm.enums;

/**
 * 账户分类
 */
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
