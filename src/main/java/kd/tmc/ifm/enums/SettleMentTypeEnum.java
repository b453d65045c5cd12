/*
 * Holds the numeric string codes of bill-type settlement methods and tests a raw type code against
 * them; each test compares with equals on the code, so a null or unknown type yields false.
 */
package kd.tmc.ifm.enums;

/**
 * 结算方式类别（票据类）
 */
public enum SettleMentTypeEnum {

    BANK_ACCEPTANCE("1"), BUSINESS_ACCEPTANCE("2"), CHECK("5"), PROMISSORY("6");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否银行承兑汇票或商业承兑汇票
     */
    public static boolean isBankOrBusiness(String type) {
        // Type "1" or "2" gives true; "5" or "6" gives false here and true in isCheck or
        // isPromissory.
        return BANK_ACCEPTANCE.getValue().equals(type) || BUSINESS_ACCEPTANCE.getValue().equals(type);
    }

    /**
     * 是否支票
     */
    public static boolean isCheck(String type) {
        return CHECK.getValue().equals(type);
    }

    /**
     * 是否本票
     */
    public static boolean isPromissory(String type) {
        return PROMISSORY.getValue().equals(type);
    }
}
