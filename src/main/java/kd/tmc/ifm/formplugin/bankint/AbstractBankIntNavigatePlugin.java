/*
 * Runs a dialog that picks bank-account interest objects by company, currency and interest source,
 * calculates their interest up to the settlement date, and on "next" hands the criteria and
 * results back to the parent view. On "next", beforeDoOperation runs calcInterest and then
 * validateIntInfo, and stores the JSON result in the page cache under "calcIntResult" only if
 * nothing cancelled the operation. afterDoOperation then builds getNavFilterMap, which reads that
 * cached string and reloads the interest objects, returns the map to the parent and closes the
 * dialog. Concrete subclasses supply the start date, the isPreInt flag, extra object filtering,
 * the business type and the error tips.
 */
package kd.tmc.ifm.formplugin.bankint;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.helper.InterestCalcHelper;

/**
 * Abstract base for the navigation dialog; subclasses fill in the protected hooks that decide the
 * interest period start, the extra filter conditions and the messages shown.
 */
public abstract class AbstractBankIntNavigatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The intobject and company F7 listeners are what let beforeF7Select narrow those fields'
        // selection lists to matching, authorised objects and orgs.
        BasedataEdit intObjectF7 = this.getControl("intobject");
        intObjectF7.addBeforeF7SelectListener(this);
        this.<BasedataEdit>getControl("company").addBeforeF7SelectListener(this);
        this.addClickListeners("next");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "company":
            case "currency":
            case "intsource":
                // Changing company, currency or intsource empties the chosen interest objects, so
                // a selection made under the old criteria is not carried into the calculation.
                this.getModel().setValue("intobject", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        switch (property) {
            case "intobject":
                this.initIntObjectFilter(evt);
                break;
            case "company":
                this.initCompanyFilter(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 前置校验，计算利息并校验，不通过则不让进入计息页面
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate.getOperateKey().equals("next")) {
            // Interest is calculated before validation because the result map's keys, the object
            // primary keys, are what validateOnWayBill checks against unaudited bills.
            Map<Object, IntBillInfo> calcInterests = calcInterest();
            validateIntInfo(args, calcInterests);
            if (!args.isCancel()) {
                // Cached only when validation passed; getNavFilterMap later reads this string back
                // and passes it to the parent unchanged.
                this.getPageCache().put("calcIntResult", JSON.toJSONString(calcInterests));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        // Returning data and closing happen only for a successful "next", so a cancelled
        // validation leaves the dialog open with its error shown.
        if (StringUtils.equals("next", evtArgs.getOperateKey()) && evtArgs.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(getNavFilterMap());
            this.getView().close();
        }
    }

    /**
     * 获取计息对象
     */
    private List<DynamicObject> getIntObjects() {
        List<DynamicObject> intObjects = new ArrayList<>(16);
        // An explicit selection is loaded by id alone, without the enable, biztype or subclass
        // conditions; only an empty selection falls back to the company and currency filter.
        List<Object> intObjectIds = this.getMultiBaseDataIds("intobject");
        QFilter qfilter;
        if (CollectionUtils.isEmpty(intObjectIds)) {
            //没有选择计息对象，根据当前界面的组织和币种来筛选
            qfilter = this.getIntObjectFilter();
        } else {
            qfilter = new QFilter("id", "in", intObjectIds);
        }
        // Loaded results are copied into a new list, so callers get an empty list rather than null
        // when nothing matches.
        Map<Object, DynamicObject> intObjectMap = TmcDataServiceHelper.loadFromCache("ifm_bankacctintobject", qfilter.toArray());
        if (EmptyUtil.isNoEmpty(intObjectMap)) {
            intObjects.addAll(intObjectMap.values());
        }
        return intObjects;
    }

    /**
     * 验证是否存在计息对象和计息结果，以及是否存在在途计息单，不满足则不让下一步
     *
     * @param args
     * @param calcInterests
     */
    private void validateIntInfo(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {
        List<DynamicObject> intObjects = this.getIntObjects();
        // A missing object set is reported first and stops validation, so the no-interest tip is
        // shown only when objects exist but none produced an amount.
        if (EmptyUtil.isEmpty(intObjects)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有符合要求的计息对象。", "AbstractBankIntNavigatePlugin_0", "tmc-ifm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        if (CollectionUtils.isEmpty(calcInterests)) {
            // The message text comes from the subclass through getNoIntTip.
            this.getView().showErrorNotification(this.getNoIntTip());
            args.setCancel(true);
        } else {
            // 如果待计息的对象中存在未审核的计息单，则不允许做计息操作
            this.validateOnWayBill(args, calcInterests);
        }
    }

    /**
     * 获取计息对象的过滤条件
     *
     * @return
     */
    private QFilter getIntObjectFilter() {
        // Only enabled objects are considered; company and currency conditions are added only when
        // the field has values, so an empty field means no restriction on it.
        QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        List<Object> companyIds = this.getMultiBaseDataIds("company");
        List<Object> currencyIds = this.getMultiBaseDataIds("currency");
        if (EmptyUtil.isNoEmpty(companyIds)) {
            qFilter.and(new QFilter("intobject.company.id", "in", companyIds));
        }
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            qFilter.and(new QFilter("currency", "in", currencyIds));
        }
        //只取银行账户的才需要生成
        qFilter.and(new QFilter("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue()));
        // The returned value of each and call is ignored here, so these conditions, and whatever
        // addExtendFilter contributes, count only if and adds them to the filter passed in.
        this.addExtendFilter(qFilter);
        return qFilter;
    }

    /**
     * 获取当前过滤的筛选条件
     *
     * @return
     */
    private Map<String, Object> getNavFilterMap() {
        IDataModel model = this.getModel();
        Map<String, Object> dataMap = new HashMap<>(16);
        //组织
        DynamicObjectCollection company = (DynamicObjectCollection) model.getValue("company");
        // Company and currency collections go to the parent only when something is chosen;
        // biztype, endintdate, intsource and objecttype are always put.
        if (EmptyUtil.isNoEmpty(company)) {
            dataMap.put("company", company);
        }
        //币种
        DynamicObjectCollection currency = (DynamicObjectCollection) model.getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            dataMap.put("currency", currency);
        }
        //业务类型
        dataMap.put("biztype", this.getBizType());
        //结息日期
        Date endDate = (Date) model.getValue("endintdate");
        // The settlement date travels as a "yyyy-MM-dd" string, the same format initFilterView
        // parses when the dialog is opened with initParams.
        dataMap.put("endintdate", DateUtils.formatString(endDate, "yyyy-MM-dd"));
        String intSource = (String) model.getValue("intsource");
        dataMap.put("intsource", intSource);
        dataMap.put("objecttype", "ifm_bankacctintobject");

        //计息对象列表,空的时候也会传过去
        List<DynamicObject> intObjects = getIntObjects();
        // Serialised with the ifm_bankacctintobject entity type so the receiver can rebuild the
        // same entity objects.
        dataMap.put("intObjects", DynamicObjectSerializeUtil.serialize(intObjects.toArray(),
                EntityMetadataCache.getDataEntityType("ifm_bankacctintobject")));

        //计算利息的结果
        dataMap.put("calcIntResult", this.getPageCache().get("calcIntResult"));
        return dataMap;
    }

    /**
     * 根据过滤器初始计息对象字段
     *
     * @param evt
     */
    private void initIntObjectFilter(BeforeF7SelectEvent evt) {
        QFilter filter = this.getIntObjectFilter();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Ids the opener passed in the "loanIds" custom parameter are excluded from the selection
        // list on top of the normal object filter.
        Object objectIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(objectIds)) {
            filter.and("id", "not in", objectIds);
        }

        //权限，需要区分银行和企业
        List<Long> authOrgIds = this.getAuthOrgIds();
        // A null org list means no permission condition is added, which happens when there is no
        // parent view or the parent is not a list.
        if (authOrgIds != null) {
            filter.and("org", "in", authOrgIds);
        }

        // The filter is appended to the list's existing filters, so it narrows them and does not
        // replace them.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private void initCompanyFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        //权限，需要区分银行和企业
        List<Long> authOrgIds = this.getAuthOrgIds();
        if (authOrgIds != null) {
            // The same authorised org list limits which companies can be picked, matched on the
            // org id itself.
            QFilter filter = new QFilter("id", "in", authOrgIds);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * Permissions depend on the parent list: the current user's authorised bank orgs are looked up
     * for the parent's app and bill form, and null is returned when that context is missing.
     */
    private List<Long> getAuthOrgIds() {
        //判断父界面是否为空
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
            return TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(),
                    formShowParameter.getAppId(), billFormId, "47150e89000000ac");
        } else {
            return null;
        }
    }

    /**
     * 返回多选的基础列表值的主键ID
     *
     * @param fieldName
     */
    private List<Object> getMultiBaseDataIds(String fieldName) {
        // Each row of a multi-select basedata field holds the referenced record under
        // "fbasedataid"; empty rows are dropped and the rest map to that record's primary key.
        DynamicObjectCollection baseData = (DynamicObjectCollection) this.getModel().getValue(fieldName);
        return baseData.stream().filter(EmptyUtil::isNoEmpty).map(v ->
                v.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    /**
     * 根据结息日期对银行账户的计息对象进行计息
     *
     * @return
     */
    private Map<Object, IntBillInfo> calcInterest() {
        Map<Object, IntBillInfo> calcInterests = new HashMap<>(16);
        Date endIntDate = (Date) this.getModel().getValue("endintdate");
        //本金变更时是否分段计息
        boolean isSegmForPrincChg = false;
        // The segmented-calculation flag is read only when the form's entity defines
        // issegmforprincchg, so forms without that field keep false.
        if (this.getModel().getDataEntityType().getProperties().containsKey("issegmforprincchg")) {
            isSegmForPrincChg = (Boolean) this.getModel().getValue("issegmforprincchg");
        }

        // The period start comes from the subclass for each object, while iscaloverint and
        // datasource are read from the object itself and passed to InterestCalcHelper.callBankInt.
        for (DynamicObject intObject : this.getIntObjects()) {//银行账户计息对象
            Date beginDate = this.getStartDate(intObject);
            boolean isCalOverInt = intObject.getBoolean("iscaloverint");
            String intSource = intObject.getString("datasource");//数据来源
            IntBillInfo callInt = InterestCalcHelper.callBankInt(intObject, beginDate, endIntDate,
                    isCalOverInt, isPreInt(),
                    intSource, isSegmForPrincChg);
            // Objects whose result or amount is empty are left out, so the map may hold fewer keys
            // than objects loaded; if none remain, validation reports the no-interest tip.
            if (EmptyUtil.isNoEmpty(callInt) && EmptyUtil.isNoEmpty(callInt.getAmount())) {//数据正常则进行处理
                calcInterests.put(intObject.getPkValue(), callInt);
            }

        }
        return calcInterests;
    }

    /**
     * 预提标志
     *
     * @return
     */
    protected abstract boolean isPreInt();

    /**
     * 获取起息日
     *
     * @param intObject
     * @return
     */
    protected abstract Date getStartDate(DynamicObject intObject);

    /**
     * 拓展计息对象过滤器
     *
     * @param filter
     */
    protected abstract void addExtendFilter(QFilter filter);

    /**
     * 没有计息的提示
     *
     * @return
     */
    protected abstract String getNoIntTip();

    /**
     * 已经存在在途计息单的提示
     *
     * @param intObjectNumbers 待验证的计息对象
     * @return
     */
    protected abstract String getExistIntBillTip(String intObjectNumbers);

    /**
     * 业务类型
     *
     * @return
     */
    protected abstract String getBizType();

    /**
     * Runs after data binding so values supplied by the caller overwrite the model's defaults.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFilterView();
    }

    /**
     * 检查是否有传入参数并初始化
     */
    public void initFilterView() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        Object initParams = customParam.get("initParams");
        if (EmptyUtil.isNoEmpty(initParams)) {
            // initParams is treated as a Map; each key it lacks leaves the matching field
            // untouched.
            Map params = (Map) initParams;
            //1.传入的结息日期初始化并锁定
            if (params.containsKey("endintdate")) {
                // A passed settlement date is parsed as "yyyy-MM-dd" and the field is disabled, so
                // the caller's date is the one used for calculation.
                this.getModel().setValue("endintdate", DateUtils.stringToDate((String) params.get("endintdate"), "yyyy-MM-dd"));
                this.getView().setEnable(false, "endintdate");
                this.getView().updateView("endintdate");
            }
            //2.传入的组织初始化
            if (params.containsKey("orgs")) {
                // Orgs arrive as a JSON set whose elements are parsed through toString into Long,
                // e.g. "[100,200]" gives 100L and 200L, and the array of ids is set as the
                // multi-select value.
                Set orgs = SerializationUtils.fromJsonString(params.get("orgs").toString(), Set.class);
                this.getModel().setValue("company", orgs.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("company");
            }
            //3.传入的币种初始化
            if (params.containsKey("currencys")) {
                // Currencies are handled the same way as orgs, as a JSON set of ids converted to
                // Long.
                Set currencys = SerializationUtils.fromJsonString(params.get("currencys").toString(), Set.class);
                this.getModel().setValue("currency", currencys.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("currency");
            }
        }
    }

    /**
     * 获取计息对象所在的未审核计息单，若存在，则不允许再次进行计息
     *
     * @param args
     * @param calcInterests
     */
    private void validateOnWayBill(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {
        Set<Object> intObjectIds = calcInterests.keySet();
        // An in-progress bill is any ifm_intbill_batch_bank bill of this subclass's business type
        // that is not audited and has an entry referencing one of the objects that produced
        // interest.
        Map<Object, DynamicObject> onWayBillMap = TmcDataServiceHelper.loadFromCache("ifm_intbill_batch_bank",
                new QFilter[]{
                        new QFilter("entry.intobject", "in", intObjectIds),
                        new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("biztype", "=", this.getBizType()) //过滤计息单业务类型
                });
        if (onWayBillMap.size() > 0) {
            StringJoiner intObjectNumbers = new StringJoiner(",");
            for (Map.Entry<Object, DynamicObject> entry : onWayBillMap.entrySet()) {
                DynamicObject onWayBill = entry.getValue();
                DynamicObjectCollection rows = onWayBill.getDynamicObjectCollection("entry");
                // A bill may also list other objects, so only entries for objects calculated now
                // are named; for example, with A and B calculated and a bill holding A and C, the
                // tip lists only A's number.
                rows.stream().map(v -> v.getDynamicObject("intobject"))
                        .filter(v -> intObjectIds.contains(v.getPkValue()))
                        .forEach(v -> intObjectNumbers.add(v.getString("number")));
            }
            // All matching numbers go into a single comma-separated tip from the subclass, and the
            // operation is cancelled so no cached result or navigation follows.
            this.getView().showErrorNotification(this.getExistIntBillTip(intObjectNumbers.toString()));
            args.setCancel(true);
        }
    }

}
