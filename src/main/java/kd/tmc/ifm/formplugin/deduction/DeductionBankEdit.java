/*
 * Drives the edit form of a deduction bill by keeping payer, payee, currency and payment-channel
 * fields in step as the user edits. Field changes, label clicks, currency F7 lookups, closing
 * payer or payee dialogs and successful audits each go to a small handler. Each handler reads and
 * writes the shared form model and updates controls: enable states, visibility, required marks,
 * combo items and label text. The deduction type decides most of the behaviour: centre-agent
 * deductions get a default payer account, a currency filter, required channel fields and extra
 * payee bank details. Other types mostly just clear or copy values.
 */
package kd.tmc.ifm.formplugin.deduction;

import java.math.BigDecimal;
import java.text.Format;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.helper.BankAccountBalanceHelper;
import kd.tmc.ifm.helper.DeductionBankHelper;
import kd.tmc.ifm.helper.PaymentChannelHelper;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * The plugin registers itself as the F7 listener of the currency field, so currency lookups come
 * back through beforeF7Select.
 */
public class DeductionBankEdit extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two panel labels act as buttons; click() opens the payer or payee dialog according
        // to which label was pressed.
        this.addClickListeners("payerlab","payeelab");

        BasedataEdit currency = this.getControl("receivecurrency");
        // The cast assumes receivecurrency is a base-data field on this form.
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // These steps run in order on every bind. Icons and panel headings come first, then the
        // agent payee copy and the currency lock, so that later steps read a settled model.
        setPayPic();
        setPayeeField();
        setPanelText();
        controlCurrency();
        // The channel list is rebuilt only for an editable bill still in SAVE status. Passing
        // false keeps the stored channel value instead of overwriting it with the default.
        if (OperationStatus.VIEW != this.getView().getFormShowParameter().getStatus()
                && BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))){
            this.setPaymentChannel(false);
        }
        DynamicObject account = (DynamicObject) this.getModel().getValue("paybankaccount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("receivecurrency");
        // The balance shown is the balance for the stored account, settlement org and currency.
        this.setBalanceLab(account,currency);
        ((Label)this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
        // 수금은행번호
        ((Label)this.getControl("recbanknumbertext")).setText((String) this.getModel().getValue("recbanknumber"));
        // These labels show the stored values of the read-only bank name and number fields, which
        // are otherwise only shown as text.
        this.controlByPayaccount();
        setPaymentIdeMustIpu();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only receivecurrency gets a filter; other F7 fields open unfiltered.
        String key = evt.getProperty().getName();
        switch (key){
            case "receivecurrency":
                this.currencyF7Select(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        // The handler is chosen by the changed field's name. Fields not listed here have no
        // reaction.
        switch (propKey) {
            // 공제유형
            case "deductiontype":
                // The old type is passed on because clearPayInfo must clear payer account data
                // that belonged to a centre-agent type being left. It reads the new type from the
                // model itself.
                ChangeData[] changeSet = e.getChangeSet();
                String oldValue = (String) changeSet[0].getOldValue();
                this.clearPayInfo(oldValue);
                setPaymentIdeMustIpu();
                break;
            // 수금인구분
            case "payeetype":
                // 수금인구분 정보 Clear
                this.payeeTypeChange();
                break;
            // 공제은행계정
            case "paybankaccount":
                // 공제은행계정 변경
                this.payerBankAccountChange();
                break;
            // 지출기구
            case "scorg":
                this.scOrgChange();
                break;
            // 지급채널
            case "paymentchannel":
                // A new channel can show or hide the receiving bank name and number labels.
                controlByPayaccount();
                break;
            // 수금계정뱅크명
            case "recaccbankname":
                ((Label)this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
                break;
            // 수금은행번호
            case "recbanknumber":
                ((Label)this.getControl("recbanknumbertext")).setText((String) this.getModel().getValue("recbanknumber"));
                break;
            // 결산방식
            case "settletype":
                this.settleTypeChgEvt();
                break;
            // 지출식별
            case "paymentidentify":
                // A new payment identity rebuilds the channel list and resets it to the helper's
                // default.
                this.setPaymentChannel(true);
                break;
            default:
                break;

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case "payerlab":
                // 지출정보
                this.changePayerInfo();
                break;
            case "payeelab":
                // 수금인정보
                this.changePayeeInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action ids are the ones set on the CloseCallBack in changePayerInfo and
        // changePayeeInfo.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "ifm_deduction_payer":
                // 지출정보
                this.setPayerInfo(evt);
                break;
            case "ifm_deduction_payee":
                // 수금인정보
                this.setPayeeInfo(evt);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Failed or result-less operations end here, so the balance is refreshed only after a
        // successful audit.
        if (args.getOperationResult() == null || (args.getOperationResult() !=null && !args.getOperationResult().isSuccess()))
            return;
        switch(operateKey) {
            case "audit":
                this.setBalanceLab((DynamicObject) this.getModel().getValue("paybankaccount"),(DynamicObject) this.getModel().getValue("receivecurrency"));
                break;
            default:
                break;
        }
    }

    /**
     * The currency can be picked unless the payer account lists exactly one currency. With one
     * currency it is locked; with none or several it is open. With no account the enable state is
     * left as it was.
     */
    private void controlCurrency(){
        DynamicObject payAcct = (DynamicObject)this.getModel().getValue("paybankaccount");
        if(payAcct != null){
            DynamicObjectCollection currs = payAcct.getDynamicObjectCollection("currency");
            this.getView().setEnable(currs == null || currs.size() != 1,"receivecurrency");
        }
    }

    /**
     * Clears every payee-side field: text fields get empty strings and references get null. It is
     * also used by scOrgChange when the settlement org changes.
     */
    private void payeeTypeChange() {
        this.getModel().setValue("payeebanknum", "");
        this.getModel().setValue("receiveaccount", null);
        this.getModel().setValue("payeebank", null);
        this.getModel().setValue("payeebankname", "");
        this.getModel().setValue("payeename", "");

        this.getModel().setValue("receivecompany", null);
        this.getModel().setValue("payee", null);
        this.getModel().setValue("payeeaccountbank", null);
        this.getModel().setValue("recaccbankname", "");
        this.getModel().setValue("recbanknumber", "");
    }

    private void scOrgChange() {

        // The org id is read before the payee fields are reset.
        Object orgId = this.getObjId("scorg");
        this.controlByPayaccount();

        // 지출기구가 변경된 경우 수금명세 정보를 초기화한다.
        this.payeeTypeChange();

        // Without an org, the payer account, bank and currency are cleared and nothing is
        // defaulted.
        if (EmptyUtil.isEmpty(orgId)){
            this.getModel().setValue("paybankaccount", null);
            this.getModel().setValue("paybank", null);
            this.getModel().setValue("receivecurrency", null);
            return;
        }
        String type = (String) this.getModel().getValue("deductiontype");
        // Only centre-agent deductions load a default payer account; other types stop after the
        // payee reset.
        if (!DeductionTypeEnum.CENTER_AGENT.getValue().equals(type)){
            return;
        }

        // Loads the org's account flagged by isdefaultpay. It fills bank, currency and account
        // from it, or clears all three when none is found.
        DynamicObject defaultAccount = DeductionBankHelper.getDefaultAccount((Long)orgId, "isdefaultpay");
        DynamicObject bank = EmptyUtil.isNoEmpty(defaultAccount) ? defaultAccount.getDynamicObject("bank") : null;
        this.getModel().setValue("paybank", bank != null ? bank.getPkValue() : null);
        // The currency taken is the default account's own default currency, not one chosen from
        // its currency list.
        this.getModel().setValue("receivecurrency", defaultAccount != null ? defaultAccount.getDynamicObject("defaultcurrency").getPkValue() : null);
        this.getModel().setValue("paybankaccount", defaultAccount != null ? defaultAccount.getPkValue() : null);

        this.setBalanceLab((DynamicObject) this.getModel().getValue("paybankaccount"),
                (DynamicObject) this.getModel().getValue("receivecurrency"));
        DynamicObjectCollection accountCurrs = defaultAccount != null ? defaultAccount.getDynamicObjectCollection("currency") : null;
        // Unlike controlCurrency, an account with no currencies locks the field here, because the
        // check is size > 1. A missing account leaves it open.
        this.getView().setEnable(accountCurrs == null || accountCurrs.size() > 1, "receivecurrency");
    }

    private void payerBankAccountChange(){
        DynamicObject account = (DynamicObject) this.getModel().getValue("paybankaccount");

        // 결제채널 초기화
        this.setPaymentChannel(true);
        this.controlByPayaccount();

        DynamicObject accountOpenOrg = account != null ? account.getDynamicObject("openorg") : null;

        DynamicObjectCollection accountCurrs = account != null ? account.getDynamicObjectCollection("currency") : null;
        // A new account always resets the currency to that account's default currency, discarding
        // the user's earlier pick.
        this.getModel().setValue("receivecurrency", account != null ? account.getDynamicObject("defaultcurrency").getPkValue() : null);
        this.getView().setEnable(accountCurrs == null || accountCurrs.size() > 1, "receivecurrency");

        Object openOrg = this.getModel().getValue("openorg");
        // The open org is filled from the account only when the form has none and the org passes
        // the function check. In that branch the balance label is not refreshed here.
        if (openOrg == null && accountOpenOrg != null && OrgUnitServiceHelper.checkOrgFunction(accountOpenOrg.getLong("id"), "10")) {
            this.getModel().setValue("openorg", accountOpenOrg.get("id"));
        }else {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("receivecurrency");
            this.setBalanceLab(account,currency);
        }

    }

    private void controlByPayaccount(){
        DynamicObject account = (DynamicObject) this.getModel().getValue("paybankaccount");
        String paymentChannel = (String) this.getModel().getValue("paymentchannel");
        // Defaults to hidden, so with no payer account the receiving bank name and number labels
        // never show.
        boolean isBeiPay = false;
        if(EmptyUtil.isNoEmpty(account)){
            boolean isBankInteFace = account.getBoolean("issetbankinterface");
            boolean isBei = PaymentChanEnum.BEI.getValue().equals(paymentChannel);
            // Both conditions must hold. The account must have the bank interface flag set and the
            // channel must be BEI. Either one alone hides the labels.
            isBeiPay = isBankInteFace && isBei;
        }
        this.getView().setVisible(isBeiPay, "recaccbanknamelb","recbanknumberlb");
    }

    private void setBalanceLab(DynamicObject account,DynamicObject currency){
        // A missing account or currency shows a fixed zero text instead of querying a balance.
        if(EmptyUtil.isAnyoneEmpty(currency, account)){
            ((Label)this.getControl("balancev")).setText("¥0.00");
        }else{
            // The format starts from the current user's number format, then takes the currency's
            // sign and minimum decimals.
            FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
            String labCurrencySign = currency.getString("sign");
            int currencyAmtprecision = currency.getInt("amtprecision");

            fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
            // The minimum decimals equal the currency's amount precision. For example, precision 2
            // renders a balance of 1234.5 with two decimals as .50.
            fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
            Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);

            DynamicObject scorg =(DynamicObject) this.getModel().getValue("scorg");
            // If the settlement org is empty, or the balance lookup returns null, the label keeps
            // whatever text it had before.
            if(EmptyUtil.isNoEmpty(account) && EmptyUtil.isNoEmpty(scorg) && EmptyUtil.isNoEmpty(currency)){
                BigDecimal bankBalance = BankAccountBalanceHelper.getBankBalance(account.getLong("id"),scorg.getLong("id"),currency.getLong("id"));
                if(bankBalance != null){
                    ((Label)this.getControl("balancev")).setText(currencyFormat.format(bankBalance));
                }
            }

        }
    }

    private void setPayeeField(){
        String deducType = (String) this.getModel().getValue("deductiontype");
        // For agent deductions, the receiving company and account mirror the payee and payee
        // account. The currency is locked, and the dirty flag is cleared so that binding alone
        // does not count as an edit.
        if(DeductionTypeEnum.AGENT_DEDUCTION.getValue().equals(deducType)){

            Map<String,Object> vals=new HashMap();
            vals.put("receivecompany", this.getModel().getValue("payee"));
            vals.put("receiveaccount", this.getModel().getValue("payeeaccountbank"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel() ,vals);
            this.getView().setEnable(false, "receivecurrency");
            this.getModel().setDataChanged(false);
        }
        //결산방식,지급체널 홍색*표시
        TmcViewInputHelper.registerMustInput(this.getView(), DeductionTypeEnum.CENTER_AGENT.getValue().equals(deducType),
                new String[]{"settletype","paymentchannel"});
    }

    private void currencyF7Select(BeforeF7SelectEvent evt){
        String deType = (String)this.getModel().getValue("deductiontype");
        // The filter applies only to centre-agent deductions with a payer account chosen;
        // otherwise all currencies are offered.
        if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType)) {
            DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("paybankaccount");
            if (bankAccount != null) {
                DynamicObjectCollection currencys = bankAccount.getDynamicObjectCollection("currency");
                // Collects the ids held in fbasedataid of each row in the account's currency list.
                // An account with no rows yields an empty id set for the in filter.
                Set<Object> ids = currencys.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
                sp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            }
        }
    }


    private void clearPayInfo(String deductionType) {

        // The payer account, bank and open org are cleared only when the type being left was
        // centre agent.
        if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)) {
            this.getModel().setValue("openorg", null);
            this.getModel().setValue("paybankaccount", null);
            this.getModel().setValue("paybank", null);
        }
        this.getModel().setValue("receiveaccount", null);
        this.getModel().setValue("receivecompany", null);
        this.getModel().setValue("payeebanknum", "");
        // Payee and payee account are reset to 0L here, while other reference fields are set to
        // null.
        this.getModel().setValue("payee", 0L);
        this.getModel().setValue("payeeaccountbank", 0L);
        this.getModel().setValue("payeename", "");
        this.getModel().setValue("payeebank", null);
        this.getModel().setValue("payeebankname", "");

        this.getModel().setValue("recbanknumber", "");
        this.getModel().setValue("recaccbankname", "");

        // The payee type is cleared and made optional first. The new type is read afterwards to
        // decide whether to default it again.
        this.getModel().setValue("payeetype", "");
        String deType = (String)this.getModel().getValue("deductiontype");
        TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"payeetype"});
        if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType)) {
            // For a new centre-agent type the payee type defaults to bd_supplier and becomes
            // required. scOrgChange then reloads the org's default payer account.
            this.getModel().setValue("payeetype", "bd_supplier");
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"payeetype"});
            this.scOrgChange();
        }
        //结算方式,指付渠道 显示*
        TmcViewInputHelper.registerMustInput(this.getView(), DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType),
                new String[]{"settletype","paymentchannel"});

        // The panel headings are refreshed last, for the new type.
        this.setPanelText();
    }

    private void setPanelText() {
        String deType = (String)this.getModel().getValue("deductiontype");
        // The details panel keeps its default heading for every type except centre refund. The
        // main panel heading always depends on the type.
        Map<String, Object> props = new HashMap(1);
        Map<String, Object> entryProps = new HashMap(1);
        entryProps.put("text",new LocaleString(ResManager.loadKDString("扣款明细（支出方）", "DeductionBankEdit_6", "tmc-ifm-formplugin", new Object[0])));

        if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deType)) {
            props.put("text",new LocaleString(ResManager.loadKDString("支付信息", "DeductionBankEdit_0", "tmc-ifm-formplugin", new Object[0])));
        } else if (DeductionTypeEnum.CENTER_REFUND.getValue().equals(deType)) {
            props.put("text",new LocaleString(ResManager.loadKDString("退款方（支出方）", "DeductionBankEdit_1", "tmc-ifm-formplugin", new Object[0])));
            entryProps.put("text",new LocaleString(ResManager.loadKDString("退款明细（收入方）", "DeductionBankEdit_7", "tmc-ifm-formplugin", new Object[0])));
        } else {
            props.put("text",new LocaleString(ResManager.loadKDString("扣款方（收入方）", "DeductionBankEdit_5", "tmc-ifm-formplugin", new Object[0])));
        }

        // Headings are changed through control metadata, with text as a LocaleString loaded from
        // the resource keys above.
        this.getView().updateControlMetadata("fs_deduction", props);
        this.getView().updateControlMetadata("fs_deduction_details", entryProps);

    }

    private void setPayerInfo(ClosedCallBackEvent evt) {
        Map<String, Object> returnDataMap = (Map<String, Object>)evt.getReturnData();
        // Null return data means the dialog was closed without confirming, so the payer fields
        // stay as they were.
        if (returnDataMap == null) {
            return;
        }
        // Only the account, bank and open org come back. Other values the dialog received, such as
        // scorg, are not written back.
        this.getModel().setValue("paybankaccount", returnDataMap.get("paybankaccount"));
        this.getModel().setValue("paybank", returnDataMap.get("paybank"));
        this.getModel().setValue("openorg", returnDataMap.get("openorg"));

    }

    private void setPayeeInfo(ClosedCallBackEvent evt) {
        Map<String, Object> returnDataMap = (Map<String, Object>)evt.getReturnData();
        if (returnDataMap == null) {
            return;
        }
        // The six payee fields and the two receiving bank fields are always copied, even when the
        // returned values are null.
        this.getModel().setValue("payee", returnDataMap.get("payee"));
        this.getModel().setValue("payeeaccountbank", returnDataMap.get("payeeaccountbank"));
        this.getModel().setValue("payeebank", returnDataMap.get("payeebank"));
        this.getModel().setValue("payeename", returnDataMap.get("payeename"));
        this.getModel().setValue("payeebanknum", returnDataMap.get("payeebanknum"));
        this.getModel().setValue("payeebankname", returnDataMap.get("payeebankname"));

        this.getModel().setValue("recaccbankname", returnDataMap.get("recaccbankname"));
        this.getModel().setValue("recbanknumber", returnDataMap.get("recbanknumber"));

        // The extra address details are copied only when isBeiEPay holds for the current type,
        // channel and payment identity.
        if (this.isBeiEPay()) {
            this.getModel().setValue("reccity", returnDataMap.get("reccity"));
            // The cross-pay flag is unboxed, so the field must hold a Boolean. When it is true,
            // country, bank address, SWIFT, routing and other codes are copied; otherwise only the
            // province is.
            boolean iscrosspay = (Boolean) this.getModel().getValue("iscrosspay");
            if (true == iscrosspay){
                this.getModel().setValue("reccountry", returnDataMap.get("reccountry"));
                this.getModel().setValue("recbankaddress", returnDataMap.get("recbankaddress"));
                this.getModel().setValue("recswiftcode", returnDataMap.get("recswiftcode"));
                this.getModel().setValue("recroutingnum", returnDataMap.get("recroutingnum"));
                this.getModel().setValue("recothercode", returnDataMap.get("recothercode"));
            }
            else{
                this.getModel().setValue("recprovince", returnDataMap.get("recprovince"));
            }
        }

    }

    private void changePayerInfo() {

        Object scOrg = this.getModel().getValue("scorg");
        Object center = this.getModel().getValue("center");
        // Both the settlement org and the centre must be set before the payer dialog opens.
        if (EmptyUtil.isAnyoneEmpty(scOrg, center)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择结算中心。", "DeductionBankEdit_2", "tmc-ifm-formplugin", new Object[0]));
            return;
        }


        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ifm_deduction_payer");
        Map<String, Object> payerMap = new HashMap(4);
        // References are passed as primary keys through getObjId, so the dialog receives ids or
        // null.
        payerMap.put("scorg", this.getObjId("scorg"));
        payerMap.put("paybankaccount", this.getObjId("paybankaccount"));
        payerMap.put("paybank", this.getObjId("paybank"));
        payerMap.put("openorg", this.getObjId("openorg"));
        parameter.setCustomParams(payerMap);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id must match the case in closedCallBack; setPayerInfo handles the result.
        parameter.setCloseCallBack(new CloseCallBack(this, "ifm_deduction_payer"));
        this.getView().showForm(parameter);

    }

    private void changePayeeInfo() {

        String payeeType = (String) this.getModel().getValue("payeetype");
        // The payee type and payer account checks run in this order; the first one that fails
        // shows its tip and stops.
        if (EmptyUtil.isEmpty(payeeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "DeductionBankEdit_3", "tmc-ifm-formplugin", new Object[0]));
            return;
        }
        Object PayBankAccount = this.getModel().getValue("paybankaccount");
        if (EmptyUtil.isEmpty(PayBankAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择付款账号。", "DeductionBankEdit_4", "tmc-ifm-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ifm_deduction_payee");
        Map<String, Object> payeeMap = new HashMap(4);

        // The payee and payee account go as the model's values, not ids. Only payeebank is reduced
        // to its key.
        payeeMap.put("payee", this.getModel().getValue("payee"));
        payeeMap.put("payeeaccountbank", this.getModel().getValue("payeeaccountbank"));
        payeeMap.put("payeebank", this.getObjId("payeebank"));
        payeeMap.put("payeename", this.getModel().getValue("payeename"));
        payeeMap.put("payeebanknum", this.getModel().getValue("payeebanknum"));
        payeeMap.put("payeebankname", this.getModel().getValue("payeebankname"));
        payeeMap.put("payeetype", payeeType);
        payeeMap.put("recaccbankname",this.getModel().getValue("recaccbankname") );
        payeeMap.put("recbanknumber",this.getModel().getValue("recbanknumber") );

        String type = (String)this.getModel().getValue("deductiontype");
        String chanel = (String)this.getModel().getValue("paymentchannel");
        // Same BEI rule as controlByPayaccount, but it also requires a centre-agent deduction
        // type.
        boolean isBeiPay = (DeductionTypeEnum.CENTER_AGENT.getValue().equals(type)
                && ((DynamicObject) PayBankAccount).getBoolean("issetbankinterface")
                && PaymentChanEnum.BEI.getValue().equals(chanel));
        // The map above already holds the old receiving bank values, so the dialog still receives
        // them while the model fields are cleared.
        if (!isBeiPay){
            this.getModel().setValue("recbanknumber","");
            this.getModel().setValue("recaccbankname","");
        }
        // The dialog gets the combined BEI result under this key, not just the account's
        // bank-interface flag.
        payeeMap.put("issetbankinterface", isBeiPay);


        parameter.setCustomParams(payeeMap);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "ifm_deduction_payee"));
        this.getView().showForm(parameter);
    }

    /**
     * Returns the primary key of a reference field, or null when it is empty.
     */
    private Object getObjId(String prop) {
        DynamicObject val = (DynamicObject)this.getModel().getValue(prop);
        return EmptyUtil.isNoEmpty(val) ? val.getPkValue() : null;
    }

    /**
     * Sets fixed icon paths for the payer and payee picture controls on each bind.
     */
    private void setPayPic() {
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
        Image pic = this.getControl("payerpic");
        pic.setUrl(defaultUrl);

        defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        pic = this.getControl("payeepic");
        pic.setUrl(defaultUrl);
    }

    private void setPaymentIdeMustIpu(){
        String deductionType = (String)this.getModel().getValue("deductiontype");
        FieldEdit paymentIdentity = this.getControl("paymentidentify");
        // Payment identity is required only for centre-agent deductions and optional for all other
        // types.
        paymentIdentity.setMustInput(DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType));
    }

    /**
     * 중심대리 공제이고 지급채널이 BEI인지 판단한다.
     * @return
     */
    private boolean isBeiEPay(){
        // All three checks must pass: centre-agent type, BEI channel, and the payment identity
        // condition.
        String deductionType = (String)this.getModel().getValue("deductiontype");
        String paymentchannel = (String)this.getModel().getValue("paymentchannel");
        DynamicObject paymentidentify = (DynamicObject)this.getModel().getValue("paymentidentify");
        return DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)
                && PaymentChanEnum.BEI.getValue().equals(paymentchannel)
                && (EmptyUtil.isEmpty(paymentidentify) || "0".equals(paymentidentify.getString("type")));
    }

    private void settleTypeChgEvt(){
        // A new settlement type rebuilds the channel list and resets the channel to the default
        // for that type.
        this.setPaymentChannel(true);
    }

    private void setPaymentChannel(boolean needResetDefault) {
        DynamicObject settleType = (DynamicObject)this.getModel().getValue("settletype");
        // Without a settlement type the channel combo is left untouched.
        if (EmptyUtil.isEmpty(settleType)){
            return;
        }
        DynamicObject paymentIde = (DynamicObject)this.getModel().getValue("paymentidentify");
        // When TransBillHelper reports passive pay for this identity and type, the channel list
        // and value are not changed.
        if (TransBillHelper.isPassivePay(paymentIde, (String)this.getModel().getValue("deductiontype"))) {
            return;
        }
        DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("paybankaccount");
        setPaymentChannel(settleType, payerAcctBank, needResetDefault);
    }

    private void setPaymentChannel(DynamicObject settleTypeDO, DynamicObject payerAcctBank, boolean resetDefault) {
        // Only centre-agent deductions get a computed channel list; other types return early.
        if (!DeductionTypeEnum.isCenterAgent(this.getModel().getValue("deductiontype"))) {
            return;
        }
        // The helper returns the allowed channels on the left side of the pair and the default
        // channel on the right.
        Pair<List<String>, String> paychannel = PaymentChannelHelper.getPayChannelsAndDef(settleTypeDO,payerAcctBank);
        List<String> payChannelList = paychannel.getLeft();
        String defaultPayChannel = paychannel.getRight();

        // The combo items are always replaced. The value is overwritten only when resetDefault is
        // true, so callers passing false keep the stored channel.
        TmcViewInputHelper.resetComboItems(payChannelList, "paymentchannel", this.getView());
        if (resetDefault){
            this.getModel().setValue("paymentchannel", defaultPayChannel);
        }

    }
}
