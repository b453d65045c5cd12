/*
 * Customizes the list filter panel of a list built on AbstractTmcBillBaseList so that it only
 * offers and shows settlement centers and inner bank accounts. When the panel is built,
 * filterContainerInit fills the bank and account combo lists and takes default values from the
 * custom parameters of the form that opened it. When a bank or account column is applied or its F7
 * picker opens, setColFilters adds matching QFilters so the lookup results agree with the combo
 * lists. setFilter narrows the list rows to inner-account entries at the settlement centers the
 * helper returns for the current user and app. No state is kept between calls; each handler reads
 * the view's show parameter again.
 */
package kd.tmc.ifm.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;

public class IfmInnerAccFilterPlugin extends AbstractTmcBillBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Custom params come from whoever opened this form, and any key may be missing, so each
        // branch checks its own key before using it.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Prefix matching catches any company-based column; with no company param the loop
            // moves on, and no later branch matches a company column, so it keeps its default.
            if (fieldName.startsWith("company") && EmptyUtil.isNoEmpty(customParams.get("company"))) {
                filterColumn.setDefaultValue(String.valueOf(customParams.get("company")));
                continue;
            }
            if (fieldName.startsWith("bank.")) {
                // The bank combo list is rebuilt even when no bank default was passed; only the
                // default value depends on the param.
                this.bankFilters(commonFilterColumn, customParams.get("bank"));
                continue;
            }
            if (fieldName.startsWith("accountbank.")) {
                this.accountBankFilters(commonFilterColumn, customParams.get("accountbank"));
                continue;
            }
            if (fieldName.startsWith("bizdate")) {
                // Only the presence of the detail key counts, not its value; it clears the date
                // default so no date range applies.
                if (customParams.containsKey("detail")) {
                    filterColumn.setDefaultValue("");
                    continue;
                }
                if (EmptyUtil.isEmpty(customParams.get("bizdate"))) {
                    continue;
                }
                // The cast expects a String in yyyy-MM-dd form; any other type throws
                // ClassCastException here.
                String selDate = (String)customParams.get("bizdate");
                // 如果是今天，默认为“今天”，不用重设日期范围
                boolean isSameDay = DateUtils.isSameDay(DateUtils.stringToDate(selDate, "yyyy-MM-dd"), DateUtils.getCurrentDate());
                if (isSameDay) {
                    filterColumn.setDefaultValue("13");
                    continue;
                }
                // For a day other than today, both ends of the range are the same selDate, so the
                // list shows that single day.
                filterColumn.setDefaultValues(Arrays.asList(selDate, selDate));
            }
        }
    }

    /**
     * Fills the account combo list with am_accountbank rows that are inner accounts and not
     * closed; the two QFilters in the array must both hold. Each item is captioned by its account
     * number and valued by its id.
     */
    private void accountBankFilters(CommonFilterColumn filterCol, Object defVal) {
        QFilter innerAccQFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        QFilter statusQFilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        DynamicObjectCollection innerAccountColl = QueryServiceHelper.query(
                "am_accountbank",
                "id,name,bankaccountnumber",
                new QFilter[] {innerAccQFilter, statusQFilter});
        filterCol.setComboItems(this.initAccItemsList(innerAccountColl));
        if (EmptyUtil.isNoEmpty(defVal)) {
            filterCol.setDefaultValue(String.valueOf(defVal));
        }
    }

    private void bankFilters(CommonFilterColumn filterCol, Object defVal) {
        // Nulls are dropped and the centers are sorted by ascending id, so the combo order does
        // not depend on the Set's iteration order.
        Set<DynamicObject> settleCenters = SettleCenterHelper.getAuthorizedSettleCenters("ifm", "ifm_transdetail", "47150e89000000ac");
        List<DynamicObject> settleCenterList = settleCenters.stream().filter(Objects::nonNull).sorted(Comparator.comparing(e -> e.getLong("id"))).collect(Collectors.toList());
        filterCol.setComboItems(this.initBankItemsList(settleCenterList));
        if (EmptyUtil.isNoEmpty(defVal)) {
            filterCol.setDefaultValue(String.valueOf(defVal));
        }
    }

    /**
     * Returns a new list that is empty, never null, when no centers are given; each item shows the
     * center name and carries its id as a string.
     */
    private List<ComboItem> initBankItemsList(List<DynamicObject> settleCenters) {
        List<ComboItem> sCItems = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(settleCenters)) {
            for(DynamicObject settleCenter : settleCenters) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(settleCenter.getString("name")));
                item.setValue(settleCenter.getString("id"));
                sCItems.add(item);
            }
        }
        return sCItems;
    }

    /**
     * Same shape as initBankItemsList, but the caption is the account number rather than the name.
     */
    private List<ComboItem> initAccItemsList(List<DynamicObject> innerAccounts) {
        List<ComboItem> accItems = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(innerAccounts)) {
            for(DynamicObject innerAccount : innerAccounts) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(innerAccount.getString("bankaccountnumber")));
                item.setValue(innerAccount.getString("id"));
                accItems.add(item);
            }
        }
        return accItems;
    }

    /**
     * Runs when a filter column is applied, and adds this column's extra restriction to the
     * event's own QFilter list.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterColumn = (CommonFilterColumn)args.getSource();
        this.setColFilters(filterColumn.getFieldName(), args.getQFilters());
    }

    /**
     * Runs before an F7 picker opens from the filter panel, so the picker lists the same kinds of
     * records as the combo lists.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        this.setColFilters(fieldName, args.getQfilters());
    }

    /**
     * Adds filters in place to the caller's list. Bank columns are limited to clearing-house
     * financial orgs. Account columns are limited to inner, non-closed accounts, the same rule
     * accountBankFilters uses. The prefixes differ, so at most one branch applies.
     */
    private void setColFilters(String fieldName, List<QFilter> filters) {
        if (StringUtils.startsWith(fieldName, "bank.")) {
            QFilter clearingHouseQFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            filters.add(clearingHouseQFilter);
        }
        if (StringUtils.startsWith(fieldName, "accountbank.")) {
            QFilter innerAccQFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
            innerAccQFilter.and(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
            filters.add(innerAccQFilter);
        }
    }

    /**
     * Adds restrictions to every list query: the row's account must be an inner account, and its
     * bank must be one of the settlement center ids the helper returns for the current user, this
     * app and ifm_transdetail.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("accountbank.acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue()));
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> ids = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(Long.valueOf(RequestContext.get().getUserId()),
                appId, "ifm_transdetail", "47150e89000000ac");
        qFilters.add(new QFilter("bank.id", "in", ids));
    }
}
