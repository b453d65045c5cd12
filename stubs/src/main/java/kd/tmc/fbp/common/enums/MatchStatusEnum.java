// Replacement of the suite's common library: whether a bill is matched with transaction details.
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {

    UNSMARTMATCH("0");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
