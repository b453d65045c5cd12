/*
 * Lists product categories, each with a stored code, a display name and the service category it
 * belongs to, and builds combo box items for deposit or loan categories. Both public builders
 * delegate to transToComboItems, which keeps declaration order, so deposit items come out as
 * current, agreement, notice, regular and loan items as short, medium-long, long.
 */
package kd.tmc.ifm.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 产品分类：存款为活期、协定、通知、定期，贷款为短期、中长期、长期
 */
public enum ItemCategoryEnum {

    CURRENT("current", "活期", ServiceCategoryEnum.DEPOSIT),
    AGREEMENT("agreement", "协定存款", ServiceCategoryEnum.DEPOSIT),
    NOTICE("notice", "通知存款", ServiceCategoryEnum.DEPOSIT),
    REGULAR("regular", "定期", ServiceCategoryEnum.DEPOSIT),
    SHORT("short", "短期", ServiceCategoryEnum.LOAN),
    MEDIUM_LONG("mediumlong", "中长期", ServiceCategoryEnum.LOAN),
    LONG("long", "长期", ServiceCategoryEnum.LOAN);

    private final String value;
    private final String name;
    private final ServiceCategoryEnum serviceCategory;

    ItemCategoryEnum(String value, String name, ServiceCategoryEnum serviceCategory) {
        this.value = value;
        this.name = name;
        this.serviceCategory = serviceCategory;
    }

    public String getValue() {
        return value;
    }

    public static List<ComboItem> transToDepositComboItems() {
        return transToComboItems(ServiceCategoryEnum.DEPOSIT);
    }

    public static List<ComboItem> transToLoanComboItems() {
        return transToComboItems(ServiceCategoryEnum.LOAN);
    }

    private static List<ComboItem> transToComboItems(ServiceCategoryEnum serviceCategory) {
        // Each item shows the category name as its caption and stores the code as its value; enum
        // constants are compared by identity.
        return Arrays.stream(values()).filter(v -> v.serviceCategory == serviceCategory)
                .map(v -> new ComboItem(new LocaleString(v.name), v.value)).collect(Collectors.toList());
    }
}
