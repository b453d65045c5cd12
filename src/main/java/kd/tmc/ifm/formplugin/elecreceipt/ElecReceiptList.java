/*
 * Drives the electronic receipt list. Two list operations collect the chosen rows' ids, look up
 * their receipt numbers and pass them to ElecReceiptViewHelper to open the receipt view. The
 * filter panel limits bank accounts to inner accounts of the companies the current user is
 * authorised for. getAccountBankFilter holds that shared rule: it fills the account-number filter
 * options when the panel is built and restricts any accountbank F7 opened from the panel, so both
 * show the same set of accounts.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.helper.ElecReceiptViewHelper;

/**
 * desc: 电子回单列表插件
 */
public class ElecReceiptList extends AbstractTmcBillBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        BillList billList = this.getControl("billlistap");
        // receiptinner opens receipts for the single row under the cursor, while elecprintpreview
        // opens them for every checked row. Any other operation key falls through with no action.
        switch (key) {
            case "receiptinner": {
                ListSelectedRow currRow = billList.getCurrentSelectedRowInfo();
                List<String> receiptNos = this.getReceiptNos(Collections.singletonList(currRow.getPrimaryKeyValue()));
                ElecReceiptViewHelper.openElecView(receiptNos, this.getView());
                break;
            }
            case "elecprintpreview": {
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<String> receiptNos = this.getReceiptNos(selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList()));
                ElecReceiptViewHelper.openElecView(receiptNos, this.getView());
                break;
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // startsWith matches every accountbank subfield, such as accountbank.bankaccountnumber.
        // The F7 for any of them therefore gets the same inner-account rule as the combo options
        // built in filterContainerInit.
        if (fieldName.startsWith("accountbank")) {
            args.getQfilters().add(getAccountBankFilter());
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only id and bankaccountnumber are read. Each account becomes a combo item whose caption
        // is the account number and whose value is the id as a string.
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber",
                    new QFilter[]{getAccountBankFilter()});
        List<ComboItem> acctItems = new ArrayList<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(accountBank.getString("bankaccountnumber")));
            item.setValue(accountBank.getString("id"));
            acctItems.add(item);
        }
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Every matching column gets the same acctItems list. Its existing options are cleared
            // and replaced, so only accounts that pass getAccountBankFilter are offered.
            if (fieldName.startsWith("accountbank.bankaccountnumber")) {
                commonFilterColumn.getComboItems().clear();
                commonFilterColumn.setComboItems(acctItems);
            }
        }


    }

    private QFilter getAccountBankFilter() {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(
                RequestContext.get().getCurrUserId(), appId, this.getDataEntityName(), "47150e89000000ac");
        // There are three outcomes. A null org list leaves orgFilter null, so no company condition
        // is built. An empty list returns 1!=1, which matches no account at all. Otherwise
        // accounts are limited to those companies, and in the non-empty cases acctclassify must
        // also equal the inner-account value.
        QFilter orgFilter = null;
        if (orgIds != null) {
            if (orgIds.isEmpty()) {
                return QFilter.of("1!=1");
            }
            orgFilter = new QFilter("company", "in", orgIds);
        }
        return new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue())
                .and(orgFilter);
    }

    /**
     * Maps list primary keys to receipt numbers with one query on ifm_elecreceipt. Ids with no
     * matching record yield no entry, so the result can be shorter than ids.
     */
    private List<String> getReceiptNos(List<Object> ids) {
        DynamicObjectCollection receipts = QueryServiceHelper.query("ifm_elecreceipt", "receiptno",
                new QFilter[]{new QFilter("id", "in", ids)});
        return receipts.parallelStream().map(o -> o.getString("receiptno")).collect(Collectors.toList());
    }
}
