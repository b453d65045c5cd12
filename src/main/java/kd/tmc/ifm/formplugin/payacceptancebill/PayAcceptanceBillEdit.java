/*
 * Drives the edit form of a payment acceptance bill: it shows payer and payee summaries with
 * formatted balances, keeps the agent bank category, institution and payer account consistent, and
 * restricts their lookup lists. The payment channel is recalculated whenever the settlement type
 * or agent account changes, using the allowed channels for that pair. A successful "refuse"
 * operation opens a modal reason dialog, and its close callback stamps reason, date and user
 * before running the "backbill" operation. Lookup filters are registered once in registerListener,
 * and their lambdas read the model's current values each time a list opens.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.common.ExchangeRateEdit;
import kd.tmc.ifm.helper.BankAccountBalanceHelper;
import kd.tmc.ifm.helper.PaymentChannelHelper;

/**
 * 付款承兑单编辑界面插件
 */
public class PayAcceptanceBillEdit extends ExchangeRateEdit {


    @Override
    public void registerListener(EventObject e) {
        // The filter listeners must be attached here, before any control is used, so each lookup
        // list is narrowed from its first opening.
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        setFinOrgF7Filter();
        setFinAccF7Filter();
        setSettleTypeF7Filter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object transType = this.getModel().getValue("transtype");
        // The agent panel is shown only for agent-pay or linkage-pay transaction types; for all
        // other types the agent fields stay hidden.
        this.getView().setVisible(TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType),
                "flexpanelap");
        setPayerInfo4Lb();
        setPayeeInfo4Lb();
        setAgentFlexname(transType);
        setBankBalance();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        OperationStatus viewStatus = showParam.getStatus();
        // Channel items are rebuilt only for an editable bill still in the SAVE status, and with
        // resetDefault false, so reopening a draft keeps the channel the user already saved
        // instead of reverting to the default.
        if (OperationStatus.VIEW != viewStatus && BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            this.setPaymentChannel(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        OperationResult operationResult = arg.getOperationResult();
        AbstractOperate op = (AbstractOperate) arg.getSource();
        String key = op.getOperateKey();
        switch(key) {
            case "refuse":
                // The dialog is opened only after the server-side "refuse" operation succeeded; a
                // failed operation leaves the form unchanged.
                if (!operationResult.isSuccess()) {
                    return;
                }
                String billStatus = (String) this.getModel().getValue("billstatus");
                String bizStatus = (String) this.getModel().getValue("bizstatus");
                // The REFUSED check runs before the status check, so an already refused bill gets
                // the more specific message even when it is also no longer in SAVE status.
                if (bizStatus.equals(PayAcceptBizStatusEnum.REFUSED.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("已退单的单据无法再次退单。",
                            "PayAcceptanceBillEdit_2", "tmc-ifm-formplugin", new Object[0]));
                    return;
                }
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能退单。",
                            "PayAcceptanceBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ifm_payacceptance_back");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The "bar_refuse" action id links this dialog to the branch in closedCallBack
                // that completes the refusal.
                CloseCallBack callBack = new CloseCallBack(this, "bar_refuse");
                formShowParameter.setCloseCallBack(callBack);
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "bar_refuse")) {
            // Null return data means the dialog was closed without confirming, so no field is
            // written and "backbill" is not run.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
            String reason = (String) returnData.get("reason");
            // Reason, refusal date and current user are written to the model before the data
            // entity is taken, so the "backbill" operation receives them in the same object.
            this.getModel().setValue("reason", reason);
            this.getModel().setValue("backdate", new Date());
            this.getModel().setValue("backuser", RequestContext.get().getUserId());
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("backbill", "ifm_payacceptancebill",
                    new DynamicObject[]{dataEntity}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。",
                        "TransactionBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
                // The view is refreshed only on success so the statuses changed by "backbill"
                // appear; on failure the locally set reason, date and user remain in the model
                // unsaved.
                this.getView().updateView();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("退单失败。",
                        "TransactionBillEdit_0", "tmc-ifm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the form close without asking about unsaved
        // edits, including the fields written during a refusal.
        e.setCheckDataChange(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        long oldId;
        long newId;
        DynamicObject oldValue;
        DynamicObject newValue;
        switch(fieldKey) {
            case "settletype":
                this.settleTypeChgEvt();
                break;
            case "paymentchannel":
                this.propChgChannel();
                break;
            case "agentpayeraccount":
                // A new agent account fills in its institution and category and resets the
                // channel; the balance label is then recomputed, and it is cleared if the account
                // was removed.
                this.propChgAgentAcount((DynamicObject) changeData[0].getNewValue());
                this.setBankBalance();
                break;
            case "agentfinorgcat":
                oldValue = (DynamicObject) changeData[0].getOldValue();
                newValue = (DynamicObject) changeData[0].getNewValue();
                oldId = oldValue == null ? 0L : (Long) oldValue.getPkValue();
                newId = newValue == null ? 0L : (Long) newValue.getPkValue();
                // Dependent fields are cleared only when a real earlier value is replaced: old 100
                // to new 200 clears them, while a first choice (old null, read as 0) or
                // reselecting the same id keeps them.
                if (oldId != 0L && oldId != newId) {
                    this.getModel().setValue("agentfinorg", null);
                    this.getModel().setValue("agentpayeraccount", null);
                }
                break;
            case "agentfinorg":
                oldValue = (DynamicObject) changeData[0].getOldValue();
                newValue = (DynamicObject) changeData[0].getNewValue();
                oldId = oldValue == null ? 0L : (Long) oldValue.getPkValue();
                newId = newValue == null ? 0L : (Long) newValue.getPkValue();
                // Changing the institution invalidates the account but not the category, so only
                // the account is cleared here.
                if (oldId != 0L && oldId != newId) {
                    this.getModel().setValue("agentpayeraccount", null);
                }
                break;
            default:
                break;
        }
    }

    private void propChgChannel() {
        String paymentChannel = (String) this.getModel().getValue("paymentchannel");
        boolean isBei = PaymentChanEnum.BEI.getValue().equals(paymentChannel);
        // The receiving bank name panel is visible only while the channel equals the BEI value;
        // any other or empty channel hides it.
        this.getView().setVisible(isBei, "recaccbanknameflex1");
    }

    private void propChgAgentAcount(DynamicObject newValue) {
        // Clearing the account (null) leaves institution, category and channel as they were.
        if (newValue != null) {
            DynamicObject bankObject = newValue.getDynamicObject("bank");
            Long bankId = (Long) bankObject.getPkValue();
            QFilter qFilter = new QFilter("id", "=", bankId);
            // The account's bank is reloaded from bd_finorginfo with only id and bank_cate,
            // because its category is needed to fill agentfinorgcat.
            bankObject = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,bank_cate", qFilter.toArray());
            DynamicObject bankCateObject = bankObject.getDynamicObject("bank_cate");
            // beginInit suppresses property-change events, so setting institution and category
            // here does not fire the agentfinorgcat and agentfinorg handlers, which would
            // otherwise clear the account the user just picked.
            this.getModel().beginInit();
            this.getModel().setValue("agentfinorg", bankObject);
            this.getModel().setValue("agentfinorgcat", bankCateObject);
            this.getModel().endInit();
            // Values set during init mode are not pushed to the client, so both fields are
            // refreshed explicitly.
            this.getView().updateView("agentfinorg");
            this.getView().updateView("agentfinorgcat");
            setPaymentChannel(true);
        }
    }

    private void setPayerInfo4Lb() {
        String controlName = "orgpic";
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
        Image orgPic = this.getControl(controlName);
        orgPic.setUrl(defaultUrl);
        DynamicObject payerAcctBankObject = (DynamicObject) this.getModel().getValue("payeracctbank");
        DynamicObject currencyObject = (DynamicObject) this.getModel().getValue("currency");
        // The balance is looked up only when both payer account bank and currency are set;
        // otherwise only the default picture is applied and the balance label keeps whatever text
        // it had.
        if (payerAcctBankObject != null && currencyObject != null) {
            Long acctBankId = (Long) payerAcctBankObject.getPkValue();
            Long currencyId = (Long) currencyObject.getPkValue();
            String labCurrencySign = currencyObject.getString("sign");
            int currencyAmtprecision = currencyObject.getInt("amtprecision");
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            // The user's own number format is adjusted to the bill currency's symbol and at least
            // its amount precision, so a currency with precision 2 shows 1500 as "1,500.00" with
            // its sign.
            fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
            fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
            Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), acctBankId, currencyId);
            // A missing running balance or amount leaves the label untouched rather than blank.
            if (balance != null && balance.getAmount() != null) {
                ((Label) this.getControl("balancev")).setText(currencyFormat.format(balance.getAmount()));
            }
        }
    }

    private void setPayeeInfo4Lb() {
        String controlName = "payeepic";
        Image payeePic = this.getControl(controlName);
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        payeePic.setUrl(defaultUrl);
        ((Label) this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
    }

    private void setFinOrgF7Filter() {
        BasedataEdit finOrg = this.getControl("agentfinorg");
        // Without a chosen bank category the institution list is shown unfiltered.
        finOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject bankCateObject = (DynamicObject) this.getModel().getValue("agentfinorgcat");
            if (bankCateObject != null) {
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Long id = (Long) bankCateObject.get("id");
                showPara.getListFilterParameter().setFilter(new QFilter("bank_cate.id", "=", id));
            }
        });
    }

    private void setFinAccF7Filter() {
        BasedataEdit finAcc = this.getControl("agentpayeraccount");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The account list always excludes inner accounts; the further conditions are ANDed on
            // as model values allow.
            QFilter accFilter = new QFilter("acctclassify", "!=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
            // This query runs every time the list opens, collecting ids of accounts whose bank
            // category number is "BC-9999" so they can be excluded.
            DynamicObjectCollection bc9999Accounts = QueryServiceHelper.query("am_accountbank", "id",new QFilter[]{new QFilter("bank.bank_cate.number", "=", "BC-9999")});
            List<Object> accountIds = (List)bc9999Accounts.stream().map((d) -> {
                return d.getLong("id");
            }).collect(Collectors.toList());
            // The "not in" condition is added only when at least one such account exists, avoiding
            // an empty id list in the filter.
            if (EmptyUtil.isNoEmpty(accountIds)) {
                accFilter.and(new QFilter("id", "not in", accountIds));
            }
            DynamicObject bankCateObject = (DynamicObject) this.getModel().getValue("agentfinorgcat");
            if (bankCateObject != null) {
                accFilter.and(new QFilter("bank.bank_cate.id", "=", bankCateObject.get("id")));
            }
            DynamicObject finOrg = (DynamicObject) this.getModel().getValue("agentfinorg");
            if (finOrg != null) {
                accFilter.and(new QFilter("bank.id", "=", finOrg.get("id")));
            }
            DynamicObject currencyObject = (DynamicObject) this.getModel().getValue("currency");
            accFilter.and(new QFilter("currency.fbasedataid.id", "in", currencyObject == null ? "" : currencyObject.getPkValue()));
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // setFilter replaces any earlier list filter with this combined condition.
            showPara.getListFilterParameter().setFilter(accFilter);
        });
    }

    private void setSettleTypeF7Filter() {
        BasedataEdit settleTypeControl = this.getControl("settletype");
        settleTypeControl.addBeforeF7SelectListener((evt) -> {
            DynamicObject payAcct = (DynamicObject) this.getModel().getValue("agentpayeraccount");
            ListShowParameter showPara = (ListShowParameter) evt.getFormShowParameter();
            // Conditions are appended to the list's existing QFilters, so filters already present
            // on the list stay in force.
            List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
            // When an agent account is set, only settlement types listed on that account are
            // offered; an account with no settlement types adds no restriction.
            if (EmptyUtil.isNoEmpty(payAcct)) {
                DynamicObjectCollection settlementTypes = payAcct.getDynamicObjectCollection("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementTypes)) {
                    QFilter filter = new QFilter("id", "in", settlementTypes.stream().map((o) -> {
                        return o.getDynamicObject("fbasedataid").getPkValue();
                    }).collect(Collectors.toSet()));
                    qFilters.add(filter);
                }
            }
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
            if (EmptyUtil.isNoEmpty(settleType)) {
                String type = settleType.getString("settlementtype");
                // The currently chosen type decides the group: if it is bank or business
                // acceptance, check or promissory, the list is limited to the codes "1", "2", "5",
                // "6"; otherwise those codes are excluded, so a new choice stays in the same
                // group.
                boolean isCdm = SettleMentTypeEnum.isBankOrBusiness(type) || SettleMentTypeEnum.isCheck(type) ||
                        SettleMentTypeEnum.isPromissory(type);
                qFilters.add(new QFilter("settlementtype", isCdm ? "in" : "not in",
                        new String[]{SettleMentTypeEnum.BANK_ACCEPTANCE.getValue(), SettleMentTypeEnum.BUSINESS_ACCEPTANCE.getValue(),
                                SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.PROMISSORY.getValue()}));
            }
        });
    }

    private void setAgentFlexname(Object transType) {
        // Only linkage pay renames the agent panel; agent pay keeps the panel's metadata caption.
        if (TransTypeEnum.isLinkagePAY(transType)) {
            Map<String, Object> props = new HashMap(1);
            String flexCon = ResManager.loadKDString("结算中心银行账户信息",
                    "PayAcceptanceBillEdit_1", "tmc-ifm-formplugin", new Object[0]);
            props.put("text", new LocaleString(flexCon));
            this.getView().updateControlMetadata("flexpanelap", props);
        }
    }

    private void setBankBalance() {
        DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("agentpayeraccount");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // The balance is fetched only when account, org and currency are all set; in every other
        // case, and when no balance is returned, the label is set to an empty string.
        if (EmptyUtil.isNoEmpty(bankAccount) && EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(currency)) {
            String labCurrencySign = currency.getString("sign");
            int currencyAmtprecision = currency.getInt("amtprecision");
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
            fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
            Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            BigDecimal bankBalance = BankAccountBalanceHelper.getBankBalance(bankAccount.getLong("id"), org.getLong("id"), currency.getLong("id"));
            if (bankBalance != null) {
                ((Label) this.getControl("curbalancev")).setText(currencyFormat.format(bankBalance));
                return;
            }
        }
        ((Label) this.getControl("curbalancev")).setText("");
    }

    private void settleTypeChgEvt() {
        // A new settlement type always replaces the channel with the default computed for the new
        // type and current account.
        this.setPaymentChannel(true);
    }

    private void setPaymentChannel(boolean resetDefault) {
        String transtype = (String) this.getModel().getValue("transtype");
        // Transactions that are neither agent pay nor linkage pay always use the counter channel,
        // whatever resetDefault says.
        if (!TransTypeEnum.isAgentPay(transtype) && !TransTypeEnum.isLinkagePAY(transtype)) {
            this.getModel().setValue("paymentchannel", PaymentChanEnum.COUNTER.getValue());
        } else {
            DynamicObject settleTypeDO = (DynamicObject) this.getModel().getValue("settletype");
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("agentpayeraccount");
            // The helper returns the allowed channels (left) and the default channel (right) for
            // the settlement type and payer account, either of which may still be empty.
            Pair<List<String>, String> paychannel = PaymentChannelHelper.getPayChannelsAndDef(settleTypeDO, payerAcctBank);
            List<String> payChannelList = paychannel.getLeft();
            String defaultPayChannel = paychannel.getRight();
            // The combo box is restricted to the allowed channels before any default is written,
            // so the value set below is one of the offered items.
            TmcViewInputHelper.resetComboItems(payChannelList, "paymentchannel", this.getView());
            if (resetDefault) {
                this.getModel().setValue("paymentchannel", defaultPayChannel);
            }
        }
    }

}
