// Replacement of the suite's common library: the kind of an account's balance.
package kd.tmc.fbp.common.enums;

public enum BalanceTypeEnum {

    BALANCE("balance");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
