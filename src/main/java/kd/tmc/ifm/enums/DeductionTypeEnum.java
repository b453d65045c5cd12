/*
 * Lists the deduction type codes stored on bills; isCenterAgent compares a raw field value with
 * equals, so null or any non-matching object gives false.
 */
package kd.tmc.ifm.enums;

/**
 * 扣款类型
 */
public enum DeductionTypeEnum {

    CENTER_AGENT("centeragent"), CENTER_REFUND("centerrefund"), AGENT_DEDUCTION("agentdeduction");

    private final String value;

    DeductionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCenterAgent(Object value) {
        return CENTER_AGENT.getValue().equals(value);
    }
}
