/*
 * Pairs each product service category code with its display name; ItemCategoryEnum groups its
 * categories by these constants to build combo items.
 */
package kd.tmc.ifm.enums;

/**
 * 产品业务类型
 */
public enum ServiceCategoryEnum {

    DEPOSIT("deposit", "存款"), LOAN("loan", "贷款");

    private final String value;
    private final String name;

    ServiceCategoryEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
