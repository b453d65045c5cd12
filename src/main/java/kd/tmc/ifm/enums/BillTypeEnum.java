/*
 * Names the pre-interest business type of interest bills by its stored code "preint".
 */
package kd.tmc.ifm.enums;

/**
 * 计息单据业务类型
 */
public enum BillTypeEnum {

    PREINT("preint");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
