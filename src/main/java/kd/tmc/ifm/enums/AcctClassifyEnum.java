/*
 * Holds the inner account classification, taking its code from the common fbp AcctClassifyEnum so
 * both enums share one value.
 */
package kd.tmc.ifm.enums;

/**
 * 账户分类，编码同公共的账户分类
 */
public enum AcctClassifyEnum {

    INNER_ACCOUNT(kd.tmc.fbp.common.enums.AcctClassifyEnum.INNER_ACCOUNT.getValue());

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
