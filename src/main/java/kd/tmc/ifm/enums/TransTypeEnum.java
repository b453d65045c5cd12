/*
 * Lists the transaction type codes and tests raw field values against them; the tests take Object
 * so a value read from a model can be passed directly, and null or any non-string value gives
 * false.
 */
package kd.tmc.ifm.enums;

/**
 * 交易类型
 */
public enum TransTypeEnum {

    AGENT_PAY("agentpay"), LINKAGE_PAY("linkagepay"), INNER_AGENT_PAY("inneragentpay"), BANK_DEDUCTION("bankdeduction");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否代理付款
     */
    public static boolean isAgentPay(Object value) {
        return AGENT_PAY.getValue().equals(value);
    }

    /**
     * 是否银行扣款
     */
    public static boolean isBankDeduction(Object value) {
        return BANK_DEDUCTION.getValue().equals(value);
    }

    /**
     * 是否联动支付
     */
    public static boolean isLinkagePAY(Object value) {
        return LINKAGE_PAY.getValue().equals(value);
    }
}
