/*
 * Form plugin for editing an interest object built on internal accounts. It narrows the lookup
 * lists of the account, settlement-account and rate fields. It fills the form's derived fields
 * from the chosen account. It locks or unlocks fields according to whether the record is already
 * stored and whether it is enabled. Every lookup filter for inner accounts comes from
 * getFilterByFinOrg. That method chains getFinOrgFilter and getSettleCenterids, so each lookup
 * opening runs several queries. The account-derived values are always written through
 * setOtherValueByBdAccount, whether the form was opened with an account parameter or the user
 * changed the intobjects field.
 */
package kd.tmc.ifm.formplugin.intobject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntObjectEdit extends IntObjectBaseEdit implements BeforeF7SelectListener {

    /**
     * This one plugin instance is the F7 listener for all four basedata fields. beforeF7Select
     * tells them apart by property name, so a new filtered field must be registered here and also
     * given a case there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit inneracct = this.getControl("intobject");
        inneracct.addBeforeF7SelectListener(this);
        BasedataEdit referrate = this.getControl("referrate");
        referrate.addBeforeF7SelectListener(this);

        BasedataEdit intinneracct = this.getControl("intinneracct");
        intinneracct.addBeforeF7SelectListener(this);
        BasedataEdit intobjects = this.getControl("intobjects");
        intobjects.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // "intobject" and "intobjects" get the same inner-account filter. Any other key opens its
        // list without an added filter.
        switch (key) {
            case "intobject":
                innerAcctFilter(evt);
                break;
            case "intobjects":
                innerAcctFilter(evt);
                break;
            case "referrate":
                referRateFilter(evt);
                break;
            case "intinneracct":
                intInnerAcctFilter(evt);
                break;
            default:
                break;
        }
    }

    /**
     * When the form is opened with the custom parameter innerAccountId, the bd_accountbanks row
     * whose inneracct equals it is preselected in both the single and the multi-value field. If no
     * row matches, the new form stays blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object accountId = showParameter.getCustomParam("innerAccountId");
        if (EmptyUtil.isNoEmpty(accountId)) {
            QFilter qFilter = new QFilter("inneracct", "=", accountId);
            DynamicObject bdAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                    "id,number,name,company,inneracct,defaultcurrency", qFilter.toArray());
            if (EmptyUtil.isNoEmpty(bdAccount)) {
                this.getModel().setValue("intobject", bdAccount.getPkValue());
                // The multi-value basedata field is given an array of primary keys rather than a
                // single key.
                this.getModel().setValue("intobjects", new Object[] {bdAccount.getPkValue()});
                setOtherValueByBdAccount(bdAccount);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs only for records already stored. Newly created data is skipped because checkupdate
        // finds no row with its id.
        if (this.checkupdate()) {
            String enable = this.getModel().getDataEntity().getString("enable");
            // A disabled record ("0") is reset to SAVE status, and only intobject and datasource
            // are locked. An enabled record has all ENABLE_KEYS locked and VISIBLE_KEYS hidden.
            if (enable.equals("0")) {// 禁用
                this.getModel().setValue("status", BillStatusEnum.SAVE.getValue());
                this.getView().setEnable(Boolean.FALSE, "intobject", "datasource");
            } else {
                this.getView().setEnable(Boolean.FALSE, ENABLE_KEYS);
                this.getView().setVisible(Boolean.FALSE, VISIBLE_KEYS);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Mirrors the afterBindData states so the view matches the new enable state without a
        // reload. Disable reopens fields only for a stored record, while enable always locks them.
        switch (operateKey) {
            case "disable":
                if (checkupdate()) {
                    this.getView().setEnable(Boolean.TRUE, ENABLE_KEYS);
                    this.getView().setVisible(Boolean.TRUE, VISIBLE_KEYS);
                }
                break;
            case "enable":
                this.getView().setEnable(Boolean.FALSE, ENABLE_KEYS);
                this.getView().setVisible(Boolean.FALSE, VISIBLE_KEYS);
                break;
            default:
                break;
        }
    }

    /**
     * 内部结算账户Filter
     */
    private void intInnerAcctFilter(BeforeF7SelectEvent evt) {
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "intobjects")) {
            evt.setCancel(true);
            return;
        }
        DynamicObjectCollection inneraccts = this.getModel().getDataEntity().getDynamicObjectCollection("intobjects");
        DynamicObject inneracct = inneraccts.get(0).getDynamicObject("fbasedataid");
        DynamicObjectCollection currencys = inneracct.getDynamicObjectCollection("currency");
        if (EmptyUtil.isNoEmpty(currencys)) {
            long currencyId = currencys.get(0).getDynamicObject("fbasedataid").getLong("id");
            QFilter filter = new QFilter("currency.fbasedataid", "=", currencyId)
                    .and(getFilterByFinOrg(false))
                    .and(new QFilter("bank", "=", inneracct.getDynamicObject("bank").getPkValue()))
                    .and(TmcAccountHelper.getAccountBankFilterByOrg(inneracct.getDynamicObject("company").getLong("id")));
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            sp.setCaption(ResManager.loadKDString("内部账户", "IntObjectEdit_1", "tmc-ifm-formplugin"));
            sp.setCustomParam("isclearcorefilter", true);
            sp.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 利率表Filter
     */
    private void referRateFilter(BeforeF7SelectEvent evt) {
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "intobjects", "startintdate")) {
            evt.setCancel(true);
            return;
        }
        DynamicObjectCollection intObjects = (DynamicObjectCollection)this.getModel().getValue("intobjects");
        if (EmptyUtil.isEmpty(intObjects)) {
            evt.setCancel(true);
            return;
        }
        DynamicObject inneracct = intObjects.get(0).getDynamicObject("fbasedataid");
        DynamicObjectCollection currencys = inneracct.getDynamicObjectCollection("currency");
        if (EmptyUtil.isNoEmpty(currencys)) {
            long currencyId = currencys.get(0).getDynamicObject("fbasedataid").getLong("id");
            QFilter qFilter = new QFilter("currency", "=", currencyId);
            qFilter.and(new QFilter("hist_entry.e_effectivedate", "<=", this.getModel().getValue("startintdate")));
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            sp.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 计息对象内部账户Filter
     */
    private void innerAcctFilter(BeforeF7SelectEvent evt) {
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        sp.setCaption(ResManager.loadKDString("内部账户", "IntObjectEdit_1", "tmc-ifm-formplugin"));
        sp.setCustomParam("isclearcorefilter", true);
        sp.getListFilterParameter().getQFilters().add(getFilterByFinOrg(true));
        sp.setMultiSelect(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "intobjects":
                 // Only the first selected account drives the derived fields. An emptied
                 // collection passes null, which clears intobject and leaves the other fields
                 // untouched.
                 DynamicObjectCollection inneraccts = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
                 DynamicObject inneracct = EmptyUtil.isNoEmpty(inneraccts) ? inneraccts.get(0).getDynamicObject("fbasedataid") : null;
                 setOtherValueByBdAccount(inneracct);
                 break;
            default:
                break;
        }
    }

    /**
     * Builds the filter in two query steps. First it finds the bd_finorginfo ids matching
     * getFinOrgFilter. Then it finds the ifm_inneracct ids in those finance orgs, optionally only
     * non-draw interest-bearing ones. The result filters the listed rows by their inneracct field.
     */
    private QFilter getFilterByFinOrg(boolean onlyInterestAcct) {
        List<Long> finOrgIdList = QueryServiceHelper.query("bd_finorginfo", "id", getFinOrgFilter()).stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("finorg", "in", finOrgIdList);
        if (onlyInterestAcct) {// 仅取非提款对象且计息的账户
            qFilter.and(new QFilter("isdrawobject", "=", "0"));
            qFilter.and(new QFilter("interest", "=", "1"));
        }
        DynamicObjectCollection inneAccts = QueryServiceHelper.query("ifm_inneracct", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(inneAccts)) {
            qFilter = new QFilter("inneracct", "in", inneAccts.stream().map(d -> d.getLong("id")).collect(Collectors.toSet()));
        } else {
            qFilter = new QFilter("id", "=", 0);
        }
        return qFilter;
    }

    /**
     * Finance orgs must have type "1" and be among the started settlement centres. The org
     * restriction from TmcOrgDataHelper is applied only when it returns a non-null list; with
     * null, no per-user org condition is added.
     */
    private QFilter[] getFinOrgFilter() {
        QFilter finOrgTypeFilter = new QFilter("finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        final String appId = this.getView().getFormShowParameter().getAppId();
        // 人员权限
        final List<Long> authIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(userId, appId, "ifm_inneracct",
            "47150e89000000ac");
        if (authIdList != null) {
            finOrgTypeFilter.and(new QFilter("org", "in", authIdList));
        }
        // 结算中心使用过滤
        finOrgTypeFilter.and(this.getSettleCenterids());
        return finOrgTypeFilter.toArray();
    }

    /**
     * 结算中心使用过滤
     */
    private QFilter getSettleCenterids() {
        QFilter[] filters = {new QFilter("usestatus", "=", UseStatusEnum.STARTED.getValue())};
        DynamicObjectCollection settleSettings = QueryServiceHelper.query("ifm_settcentersetting", "id,settlecenter", filters);
        Set<Long> settleCenterids = new HashSet<>(settleSettings.size());
        for (DynamicObject settleSetting : settleSettings) {
            settleCenterids.add(settleSetting.getLong("settlecenter"));
        }
        return new QFilter("id", "in", settleCenterids);
    }

    /**
     * True only when an ifm_intobject row with the model's current id already exists in storage.
     * It is used to tell stored records from unsaved new ones.
     */
    private boolean checkupdate() {
        DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_intobject",
                "id,inneracct,lastintdate",
                new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"))});
        return EmptyUtil.isNoEmpty(intObject);
    }

    /**
     * 根据页面 计息对象 从字段 内部账户 上带出相关的字段值
     */
    private void setOtherValueByBdAccount(DynamicObject inneracct) {
        this.getModel().setValue("intobject", inneracct);
        if (inneracct == null) return;

        this.getModel().setValue("intinneracct",inneracct);
        this.getModel().setValue("org", inneracct.getDynamicObject("company"));
        DynamicObject innertAcct = BusinessDataServiceHelper.loadSingle(inneracct.getDynamicObject("inneracct").getPkValue(),
                "ifm_inneracct", "interestdate");
        Date intDate = innertAcct.getDate("interestdate");
        if (EmptyUtil.isNoEmpty(intDate)) {
            this.getModel().setValue("lastintdate",intDate);
            this.getView().setEnable(Boolean.FALSE, "lastintdate");
        } else {
            this.getModel().setValue("lastintdate",this.getModel().getValue("startintdate"));
        }
        this.getModel().setValue("currency",inneracct.getDynamicObject("defaultcurrency"));
        this.getModel().setValue("name",inneracct.getString("name"));
    }
}
