/*
 * Edit plugin for a third-party interest object, which ties together a financial institution
 * (org), one of its accounting orgs, a bank account and a currency. Field changes cascade: org
 * picks the accounting org and base currency, accounting org clears the chosen accounts, the
 * chosen accounts set the currency, and currency rebuilds the name from account and currency
 * numbers. Each F7 lookup is narrowed by values already chosen upstream, so fields must be filled
 * in that order or the lookup is blocked or empty. After save, enable, disable or batch save,
 * field editability and the data returned to the calling list follow the result.
 */
package kd.tmc.ifm.formplugin.extintobject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.intobject.IntObjectBaseEdit;
import kd.tmc.ifm.helper.IntObjectsHelper;

/**
 * 功能描述：第三方计息对象维护详情插件
 */
public class ExtIntBeaObjectEdit extends IntObjectBaseEdit implements BeforeF7SelectListener, ClickListener {
    /**
     * Callback id checked in confirmCallBack. Only a Yes answer to the message box carrying this
     * id runs the batchsave operation.
     */
    public static final String BATCHSAVE_CALLBACK = "batchsave_callback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each named control is cast to BasedataEdit, so every name listed here must be a basedata
        // field on the form.
        this.addBeforeF7SelectListener("org", "intobject", "intobjects", "referrate", "accountorg", "currency");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // accountorg is emptied before the org default is applied. setCurrency runs last because
        // it reads the org that setDefaultOrg may have just set.
        this.getModel().setValue("accountorg", null);
        this.setDefaultOrg();
        this.setCurrency();
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initModelView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "org": {
                this.orgChgEvt();
                break;
            }
            case "accountorg": {
                this.accountOrgChgEvt();
                break;
            }
            case "intobjects": {
                this.intObjectChaEvt();
                break;
            }

            case "currency":{
                this.currencyChgEvt();
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (callBackId.equals(ExtIntBeaObjectEdit.BATCHSAVE_CALLBACK) && result == MessageBoxResult.Yes) {
            this.getView().invokeOperation("batchsave");
        }
    }

    /**
     * 【银行计息对象维护】金融机构变更业务,影响：核算组织、计息对象、币种
     */
    private void orgChgEvt(){
        // Dependent fields are cleared without property-change events, so their own handlers do
        // not run on stale data. An accounting org is filled in only when the org maps to exactly
        // one; for example, two candidates leave it empty for the user to pick.
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(),
                new String[]{"accountorg", "intobject", "intobjects"});
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(EmptyUtil.isNoEmpty(org)){
            Set<Long> accountOrgs = this.getAccountOrgIds(org);
            if(EmptyUtil.isNoEmpty(accountOrgs) && accountOrgs.size() == 1){
                this.getModel().setValue("accountorg", accountOrgs.iterator().next());
            }
        }
        this.setCurrency();
    }
    /**
     * 【银行计息对象维护】核算组织变更业务,影响：计息对象
     */
    private void accountOrgChgEvt(){
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"intobject", "intobjects"});
    }
    /**
     *  【银行计息对象维护】 计息对象变更,影响：内部账户设置为第一条计息对象
     */
    private void intObjectChaEvt(){
        DynamicObjectCollection intObjects = (DynamicObjectCollection) this.getModel().getValue("intobjects");
        // Only the first entry of the multi-select intobjects counts, and it becomes both
        // intobject and intinneracct. An empty selection clears both fields but leaves the
        // currency unchanged.
        DynamicObject bankAcct = EmptyUtil.isNoEmpty(intObjects) ? intObjects.get(0).getDynamicObject("fbasedataid") : null;
        this.getModel().setValue("intobject", bankAcct);
        this.getModel().setValue("intinneracct", bankAcct);
        //若选了计息对象，则币种为计息对象的默认币种
        if (bankAcct != null) {
            DynamicObject defaultcurrency = bankAcct.getDynamicObject("defaultcurrency");
            // Setting currency fires currencyChgEvt, which rebuilds the name from the new account
            // and currency.
            this.getModel().setValue("currency",defaultcurrency !=null ? defaultcurrency.getPkValue():null);
        }
    }

    /**
     * Builds name by joining the account number and the currency number with no separator; for
     * example, account 6222 and currency CNY give 6222CNY. A missing part is skipped, and with
     * neither present the name becomes an empty string.
     */
    private void currencyChgEvt(){
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject bankAcct = (DynamicObject)this.getModel().getValue("intobject");
        StringBuilder nameStr = new StringBuilder(128);
        if(EmptyUtil.isNoEmpty(bankAcct)){
            nameStr.append(bankAcct.getString("number"));
        }
        if(EmptyUtil.isNoEmpty(currency)){
            nameStr.append(currency.getString("number"));
        }
        this.getModel().setValue("name", nameStr.toString());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        switch (propName) {
            // intobject and intobjects share one lookup rule, so the single-select and
            // multi-select account fields offer the same accounts.
            case "intobject": {
                this.initAcctControlEvi(evt);
                break;
            }
            case "intobjects": {
                this.initAcctControlEvi(evt);
                break;
            }
            case "referrate": {
                this.initReferRateControlEvi(evt);
                break;
            }
            case "accountorg": {
                this.initAccountOrgControlEvi(evt);
                break;
            }
            case "org": {
                this.initCompanyControlEvi(evt);
                break;
            }
            case "currency":{
                this.currencyFilter(evt);
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult result = evt.getOperationResult();
        // Nothing changes unless the operation reports success.
        if (null != result && result.isSuccess()) {
            switch (operateKey) {
                case "disable":{
                    // Disabling returns the record to saved status and reopens ENABLE_KEYS and
                    // VISIBLE_KEYS. Enabling marks it audited and locks and hides them, which
                    // matches what initModelView applies when a stored record is loaded.
                    this.getModel().setValue("status", BillStatusEnum.SAVE.getValue());
                    this.getView().setEnable(Boolean.TRUE, ENABLE_KEYS);
                    this.getView().setVisible(Boolean.TRUE, VISIBLE_KEYS);
                    break;
                }
                case "enable":{
                    this.getModel().setValue("status", BillStatusEnum.AUDIT.getValue());
                    this.getView().setEnable(Boolean.FALSE, ENABLE_KEYS);
                    this.getView().setVisible(Boolean.FALSE, VISIBLE_KEYS);
                    break;
                }
                case "save":{
                    String enable = (String)this.getModel().getValue("enable");
                    // After a plain save, VISIBLE_KEYS follow the enable flag and are shown only
                    // while it is 0.
                    this.getView().setVisible("0".equals(enable), VISIBLE_KEYS);
                    break;
                }
                case "batchsave":{
                    String isAllLegal = this.getPageCache().get("isAllLegal");
                    //批量新增，存在不合法数据时返回部分保存标识
                    if(StringUtils.equals("false", isAllLegal) ){
                        this.getView().returnDataToParent("partsave");
                    }else{
                        this.getView().returnDataToParent("allsave");
                    }
                    break;
                }
            }
        }
    }

    private void addBeforeF7SelectListener(String ...controls){
        for (String controlName : controls) {
            BasedataEdit controlF7 = this.getControl(controlName);
            controlF7.addBeforeF7SelectListener(this);
        }
    }

    private void initAcctControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Existing list filters are discarded first, so only the account-org, acctclassify and
        // exclusion rules below apply.
        qFilters.clear();
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg");
        if(EmptyUtil.isEmpty(accountorg)){
			// Without an accounting org the account list cannot be narrowed, so the lookup is
			// cancelled with a tip.
			this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ExtIntObjectEdit_0", "tmc-ifm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
        }else{
            //隶属核算组织关联的银行账户
            qFilters.add(TmcAccountHelper.getAccountBankFilterByOrg(accountorg.getLong("id")));
            qFilters.add(new QFilter("acctclassify", "=", "B"));
        }
        //排除已关联过计息对象的银行账户
        List<Long> excludeIds = IntObjectsHelper.getExistBankIntObjectIds();
        if( EmptyUtil.isNoEmpty(excludeIds)) {
            qFilters.add(new QFilter("id", "not in", excludeIds));
        }
        //不支持多选
        showParameter.setMultiSelect(false);
    }

    private void initReferRateControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject intCurrency = (DynamicObject)this.getModel().getValue("currency");
        // Both currency and startintdate must be filled before rates are offered, and either gap
        // cancels the lookup. The rate list is then limited to that currency, on top of the
        // filters it already has.
        if(EmptyUtil.isEmpty(intCurrency)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。", "ExtIntObjectEdit_1", "tmc-ifm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //开始计息日期必填
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "startintdate")) {
            evt.setCancel(true);
            return;
        }
        //币种=计息币种
        qFilters.add(new QFilter("currency", "=", intCurrency.getPkValue()));
    }

    private void initAccountOrgControlEvi(BeforeF7SelectEvent evt){
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(EmptyUtil.isEmpty(org)){
            // With no org, or an org with no accounting orgs, the list is limited to id 0 rather
            // than left unfiltered.
            qFilters.add(new QFilter("id", "=", 0));
            return;
        }
        Set<Long> accountOrgIds = this.getAccountOrgIds(org);
        if(EmptyUtil.isEmpty(accountOrgIds)){
            qFilters.add(new QFilter("id", "=", 0));
            return;
        }
        qFilters.add(new QFilter("id", "in", accountOrgIds));
    }

    private void initCompanyControlEvi(BeforeF7SelectEvent evt) {
        Long userPK = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authorizedBankOrgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(userPK, appId, "ifm_extintobject", "47156aff000000ac");
        // A null id list from the helper leaves the org list unrestricted. Otherwise choices are
        // limited to the returned ids.
        if(authorizedBankOrgIds != null) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authorizedBankOrgIds));
        }
    }

    private void currencyFilter(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
        // Currencies are limited to those in the chosen account's currency entries, or to id 0
        // when it has none. With no account chosen, the list is left as it is.
        DynamicObject bankAcct = (DynamicObject)this.getModel().getValue("intobject");
        if(bankAcct != null) {
            List<Long> currencyIds = bankAcct.getDynamicObjectCollection("currency").stream().map((v) -> {
                return v.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            QFilter filter;
            if (EmptyUtil.isNoEmpty(currencyIds)) {
                filter = new QFilter("id", "in", currencyIds);
            } else {
                filter = new QFilter("id", "=", 0);
            }

            sp.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 根据当前用户默认设置组织
     */
    private void setDefaultOrg() {
        // An org already present is kept. Otherwise the user's current permitted org for
        // ifm_extintobject is used.
        if(EmptyUtil.isNoEmpty(this.getModel().getValue("org"))) return;
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId, "ifm_extintobject", "47156aff000000ac");
        this.getModel().setValue("org", currentPermOrg);
    }

    /**
     * 设置币种
     */
    private void setCurrency(){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(EmptyUtil.isEmpty(org)){
            this.getModel().setValue("currency", null);
            return;
        }
        // The currency defaults to the org's base currency; with no org it is cleared.
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
        this.getModel().setValue("currency", baseCurrency);
    }

    private Set<Long> getAccountOrgIds(DynamicObject org) {
        // Collects the accounting orgs linked to org, plus the org itself when fisaccounting is
        // true. HashSet.add returns false for a repeat, so the stream filter drops duplicates; for
        // example, [5, 7, 5] yields {5, 7}.
        Set<Long> seenOrgIds = new HashSet<>(16);
        Long orgId = org.getLong("id");
        List<Long> accountOrgIds = OrgUnitServiceHelper.getFromOrgs("08", orgId, "10");
        if (org.getBoolean("fisaccounting")) {
            accountOrgIds.add(orgId);
        }
        return accountOrgIds.stream().filter(seenOrgIds::add).collect(Collectors.toSet());
    }

    /**
     * 已保存的详情，按启用状态控制字段的可见与可编辑
     */
    private void initModelView() {
        // Applies only on the ifm_extintobject form and only when the record already exists in the
        // database. A new unsaved record keeps the default field state.
        boolean isSingle = "ifm_extintobject".equals(this.getView().getFormShowParameter().getFormId());
        if (isSingle && checkupdate()) {
            String enable = (String)this.getModel().getValue("enable");
            boolean isDisable = "0".equals(enable);
            this.getView().setVisible(isDisable, VISIBLE_KEYS);
            this.getView().setEnable(isDisable, ENABLE_KEYS);
        }
    }

    private boolean checkupdate() {
        // A record counts as stored when a row with the model's id can be loaded. The id of an
        // unsaved model finds none.
        DynamicObject existIntObject = BusinessDataServiceHelper.loadSingle("ifm_extintobject", "id,lastintdate",
                new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"))});
        return EmptyUtil.isNoEmpty(existIntObject);
    }
}
