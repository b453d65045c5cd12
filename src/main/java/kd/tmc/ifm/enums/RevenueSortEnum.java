/*
 * Lists revenue type codes; the constant names are lower case and equal to their codes, so name()
 * and getValue() agree.
 */
package kd.tmc.ifm.enums;

/**
 * 收益类型
 */
public enum RevenueSortEnum {

    revenue("revenue"), redeposit_revenue("redeposit_revenue"), redeem_revenue("redeem_revenue");

    private final String value;

    RevenueSortEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
