// Replacement of the suite's common library: the status of a bank account.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {

    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
