/*
 * Batch-entry form plugin for current-account interest bills, where each entry row is one interest
 * object with its calculated interest. New rows come from a modal navigation form that calculates
 * interest and returns the results; closedCallBack turns each result into a row map through
 * fillIntDetail and bulk-fills the entry. loadIntDetail does the same from a "navparam" custom
 * parameter. Clicking a row, binding data or finishing an operation copies that row's details into
 * the header fields through loanIntEntry. Deleting rows first unsubmits and deletes their saved
 * ifm_currentintbill bills, and the form is then saved.
 */
package kd.tmc.ifm.formplugin.interest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.enums.IntSourceEnum;
import kd.tmc.ifm.enums.SettleTypeEnum;
import kd.tmc.ifm.helper.BatchIntHelper;

/**
 * 活期计息单批量录入界面插件
 */
public class CurrentIntBillBatchEdit extends AbstractIntBillBatchEdit implements RowClickEventListener,Consumer<BeforeF7ViewDetailEvent> {

    /**
     * Callback id that sends the navigation form's return data to the calculation branch of
     * closedCallBack.
     */
    private final static String CLOSE_BAKE_KEY_FILTER = "CLOSE_BAKE_KEY_FILTER";
    
    /*注册监听*/
    @Override
    public void registerListener(EventObject e) {
        // Adds a row-click listener to the "entry" grid and a detail-view listener to the
        // "intobject" field, so the handlers below fire.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addRowClickListener(this);
        BasedataEdit intObject = this.getView().getControl("intobject");
        intObject.addBeforeF7ViewDetailListener(this::accept);
    }

    /*体现跟随分录跳转效果*/
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only the "entry" grid drives the detail panel; a negative row index is ignored before
        // any row is read.
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            if (index < 0) return;
            loanIntEntry(index);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //批量录入数据绑定完
        loanIntEntry(0);
    }

    /**
     * Sets the default description template from the header interest source: inner-account wording
     * when intsource is INNERACCT, subject wording for any other value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String intSource = (String)this.getModel().getValue("intsource");
        String description;
        if (StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource)) {
            description = ResManager.loadKDString("内部账号+【账号】+【结息日期】+收息+【币种】+【利息金额】",
                    "CurrentIntBillBatchEdit_0", "tmc-ifm-formplugin");
        } else {
            description = ResManager.loadKDString("科目+【计息对象名称】+【结息日期】+收息+【币种】+【利息金额】",
                    "CurrentIntBillBatchEdit_1", "tmc-ifm-formplugin");
        }
        this.getModel().setValue("description", description);
    }

    /**
     * Handles two entry operations: "deleteentryloans" is checked and cleaned up before it runs,
     * and "addentryloans" is cancelled and replaced by the navigation form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentryloans".equals(operateKey)) {
            // An error message cancels the delete before any bill is touched.
            String errMsg = this.checkLoansEntry();
            if (EmptyUtil.isNoEmpty(errMsg)) {
                args.setCancel(true);
                this.getView().showTipNotification(errMsg);
                return;
            }
            // Runs while the selected rows still exist, so their intbillid values can still be
            // read before the rows are removed.
            this.dealInterest();
        } else if ("addentryloans".equals(operateKey)) {
            // The platform's own add-row is cancelled, because rows are only added from interest
            // results returned through closedCallBack.
            args.setCancel(true);
            this.openAddNewNavigateForm(this.initParams());
        }
    }

    /*调用基本数据查看原型*/
    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();
        if ("intobject".equals(key)) {
            String intSource = (String) this.getModel().getValue("intsource");
            // Inner-account objects keep the default detail view; for all others it is cancelled
            // and the external interest object form opens read-only in a new main tab.
            if (IntSourceEnum.isInnerAcct(intSource)) {
                return;
            }
            event.setCancel(true);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("ifm_extintobject");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setPkId(event.getPkId());
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 带出分录明细信息
     */
    private void loanIntEntry(int index) {
        // Copies the clicked row's detail number and interest object name into the header, then
        // lets BatchIntHelper fill the remaining detail fields from the row.
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        this.getModel().setValue("intnum", entry.getString("intdetailnum"));
        DynamicObject intObj = entry.getDynamicObject("intobject");
        if (EmptyUtil.isNoEmpty(intObj)) {
            this.getModel().setValue("preloannum", intObj.get("name"));
        }
        BatchIntHelper.loanIntDetailInfo(entry, this, this.getModel());
    }

    /**
     * Opens the modal navigation form, passing this entity as both "entity" and "formid"; its
     * return data arrives in closedCallBack under CLOSE_BAKE_KEY_FILTER.
     */
    private void openAddNewNavigateForm(FormShowParameter showParameter) {
        showParameter.setFormId("ifm_navigate_addnew");
        showParameter.getCustomParams().put("entity", this.getEntityName());
        showParameter.getCustomParams().put("formid", this.getEntityName());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BAKE_KEY_FILTER));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the navigation form's parameters from the current rows: the interest object ids
     * already present, the settlement centre, the business date, an interest source and the sets
     * of companies and currencies.
     */
    private FormShowParameter initParams() {
        Map<String, Object> initParams = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // Every row must have an interest object, because its primary key is read without a null
        // check.
        List<Object> loanIds = entrys.stream().map(dny -> dny.getDynamicObject("intobject").getPkValue()).collect(Collectors.toList());
        showParameter.getCustomParams().put("loanIds", loanIds);
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("settlecenter"))) {
            initParams.put("settlecenter", ((DynamicObject) this.getModel().getValue("settlecenter")).getPkValue());
        }
        initParams.put("bizdate", this.getModel().getValue("bizdate"));
        // Reads the first row's object type, so this needs at least one row; an INTERNAL first row
        // selects the inner-account source, anything else selects the subject source with the
        // "currentInt" flag.
        if (IntObjectTypeEnum.INTERNAL.getValue().equals(entrys.get(0).getDynamicObject("intobject").get("biztype"))) {
           initParams.put("intsource",IntSourceEnum.INNERACCT.getValue());
        }else {
            initParams.put("intsource",IntSourceEnum.ACCOUNTVIEW.getValue());
            showParameter.getCustomParams().put("currentInt","true");
        }
        // Sets drop duplicates, so three rows from one company and currency give one org id and
        // one currency id.
        Set<String> orgIds = new HashSet<>(entrys.size());
        Set<String> currenyIds = new HashSet<>(entrys.size());
        for (DynamicObject dyn : entrys) {
            orgIds.add(dyn.getDynamicObject("company").getPkValue().toString());
            currenyIds.add(dyn.getDynamicObject("currency").getPkValue().toString());
        }
        initParams.put("orgs", orgIds);
        initParams.put("currencys", currenyIds);
        showParameter.getCustomParams().put("initParams", initParams);
        return showParameter;
    }

    /**
     * 计算返回结果处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Return data must carry "intObjects" (a JSON id list), "objecttype" (the entity to load),
        // "calcIntResult" (JSON map of primary key to IntBillInfo) and "endintdate" as yyyyMMdd;
        // "endBalances" is optional.
        if (StringUtils.equals(CLOSE_BAKE_KEY_FILTER, evt.getActionId())) {
            if (null == evt.getReturnData()) {
                return;
            }

            Map<?, ?> navParam = (Map<?, ?>) evt.getReturnData();
            List<Object> ids = (List<Object>) SerializationUtils.fromJsonString(navParam.get("intObjects").toString(), List.class);

            String entityName = navParam.get("objecttype").toString();
            DynamicObject[] intObjects = TmcDataServiceHelper.load(entityName, "biztype,intobject,org,currency,name,id", new QFilter[] {
                    new QFilter("id", "in", ids)
            });

            Map<Object, IntBillInfo> calcIntResult = JSON.parseObject(navParam.get("calcIntResult").toString(), new TypeReference<Map<Object, IntBillInfo>>() {
            }, new Feature[0]);

            Map<Object, BigDecimal> endBalances = new HashMap<>();
            // Without returned balances the map stays empty, so each row gets a null end balance.
            if(navParam.get("endBalances")!=null) {
                endBalances = JSON.parseObject(navParam.get("endBalances").toString(), new TypeReference<Map<Object, BigDecimal>>() {
                }, new Feature[0]);
            }
            
            Date endIntDate = DateUtils.stringToDate(navParam.get("endintdate").toString(), "yyyyMMdd");


            List<Map<String, Object>> dataMap = new ArrayList<>(intObjects.length);
            for(DynamicObject intObject : intObjects) {
                // Objects that have no calculated result are skipped, so only results with a
                // matching primary key become rows.
                IntBillInfo intBill = calcIntResult.get(intObject.getPkValue());
                if(EmptyUtil.isEmpty(intBill)) {
                    continue;
                }
                fillIntDetail(dataMap, intBill, intObject, endIntDate,endBalances.get(intObject.getLong("id")));
            }

            // New rows are filled in load order, one per object with a result.
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), dataMap, false);
        }
    }

    /** 提交、删除分录操作后处理 */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After "submit" the view is refreshed from the model; after "deleteentryloans" a save
        // persists the removal of the rows. For every operation, row 0's details then refill the
        // header.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            //删除分录后保存
            this.getView().invokeOperation("save");
        }
        loanIntEntry(0);
    }
    
    /**
     * For each selected row with a bill id that still exists in ifm_currentintbill, the bill is
     * unsubmitted and then deleted; the "WF" option is set to "TRUE" on both calls.
     */
    private void dealInterest() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entry");
        int[] indexs = this.<EntryGrid>getControl("entry").getSelectRows();
        //流程需要提交操作
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        for (int i = 0; i < indexs.length; i++) {
            Long id = entryRows.get(indexs[i]).getLong("intbillid");
            if (EmptyUtil.isNoEmpty(id) &&  TmcDataServiceHelper.exists(id, "ifm_currentintbill")) {
                TmcOperateServiceHelper.execOperate("unsubmit", "ifm_currentintbill", new Object[]{id}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", "ifm_currentintbill", new Object[]{id}, operateOption, true);
            }
        }
    }

    /**
     * Blocks deleting every row: with 3 rows and 3 selected it returns the "at least one entry"
     * message, and with 3 rows and 2 selected it returns an empty string, which lets the delete go
     * ahead.
     */
    private String checkLoansEntry() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entry");
        int[] indexs = this.<EntryGrid>getControl("entry").getSelectRows();
        if (entryRows.size() == indexs.length) {
            return ResManager.loadKDString("至少有一条分录", "CurrentPreIntBillBatchEdit_0", "tmc-ifm-formplugin");
        }
        return "";
    }

    /**
     * When the actual interest amount is edited, the current row's interest comment is rebuilt
     * with the new amount.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (StringUtils.equals("actualinstamt", e.getProperty().getName())) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject currentEntry = this.getModel().getEntryRowEntity("entry", entryCurrentRowIndex);
            String intSource = (String)this.getModel().getValue("intsource");
            // The comment type follows the header source: INNERACCT maps to INTERNAL and any other
            // source maps to EXTERNAL.
            String bizType = StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource) ? IntObjectTypeEnum.INTERNAL.getValue() : IntObjectTypeEnum.EXTERNAL.getValue();
            QFilter filter = new QFilter("id", "=", currentEntry.getDynamicObject("intobject").getPkValue());
            String intObjectName;
            // Inner-account comments use the linked bank account number from ifm_intobject;
            // external ones use the name from ifm_extintobject.
            if (StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource)) {
                DynamicObject intObject = TmcDataServiceHelper.loadSingle("ifm_intobject", "intobject", filter.toArray());
                intObjectName = intObject.getDynamicObject("intobject").getString("bankaccountnumber");
            } else {
                DynamicObject intObject = TmcDataServiceHelper.loadSingle("ifm_extintobject", "intobject,name", filter.toArray());
                intObjectName = intObject.getString("name");
            }

            DynamicObject currency = currentEntry.getDynamicObject("currency");
            Date bizDate = (Date)this.getModel().getValue("bizdate");
            BigDecimal intAmt = currentEntry.getBigDecimal("actualinstamt");
            this.getModel().setValue("intcomment",
                    this.genIntComment(bizType, intObjectName, bizDate, currency, intAmt), entryCurrentRowIndex);
        }

    }

    /**
     * Fills rows from a "navparam" JSON object in the form's custom parameters, using the same
     * keys as closedCallBack; it does nothing when that parameter is absent.
     */
    public void loadIntDetail() {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        JSONObject navParam = (JSONObject) param.get("navparam");
        if(navParam == null) {
            return;
        }
        String entityName = navParam.getString("objecttype");
        List<Object> ids = (List<Object>) SerializationUtils.fromJsonString(navParam.get("intObjects").toString(), List.class);
        
        DynamicObject[] intObjects = TmcDataServiceHelper.load(entityName, "biztype,intobject,org,currency,name,id", new QFilter[] {
                new QFilter("id", "in", ids)
        });

        Map<Object, IntBillInfo> calcIntResult = JSON.parseObject(navParam.getString("calcIntResult"), 
            new TypeReference<Map<Object, IntBillInfo>>() {}, new Feature[0]);
        
        Map<Object, BigDecimal> endBalances = JSON.parseObject(navParam.getString("endBalances"), 
            new TypeReference<Map<Object, BigDecimal>>() {}, new Feature[0]);

        Date endIntDate = navParam.getDate("endintdate");


        List<Map<String, Object>> dataMap = new ArrayList<>(intObjects.length);
        for(DynamicObject intObject : intObjects) {
            IntBillInfo intBill = calcIntResult.get(intObject.getPkValue());
            // Same skip rule as closedCallBack: objects whose primary key has no calculated result
            // produce no row.
            if(!EmptyUtil.isNoEmpty(intBill)) {
                continue;
            }
            
            // When no balance map was passed, every row gets a zero end balance instead of null.
            BigDecimal endBalance = endBalances != null ? endBalances.get(intObject.getLong("id")) : BigDecimal.ZERO;
            fillIntDetail(dataMap, intBill, intObject, endIntDate,endBalance);
        }

        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), dataMap);


    }

    /**
     * Turns one calculated result into a row map keyed by entry field names. Internal objects take
     * company, currency and account number from the linked bd_accountbanks record; other objects
     * use their own org, currency and name.
     */
    private void fillIntDetail(List<Map<String, Object>> dataMap, IntBillInfo intBill, DynamicObject intObject, Date endIntDate,BigDecimal endBalance) {
        Map<String, Object> detailMap = new HashMap<>(16);
        DynamicObject currency;
        String intObjectName;
        String bizType = intObject.getString("biztype");
        if(StringUtils.equals(bizType, IntObjectTypeEnum.INTERNAL.getValue())) {
            DynamicObject bankAcct = TmcDataServiceHelper.loadSingle(intObject.getDynamicObject("intobject").getPkValue(),
                EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            // The account's first currency is the one used, even when the account holds several.
            currency = bankAcct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid");
            detailMap.put("inneracct", bankAcct);
            detailMap.put("company", bankAcct.getDynamicObject("company"));
            intObjectName = bankAcct.getString("bankaccountnumber");
        }
        else {
            detailMap.put("company", intObject.getDynamicObject("org"));
            currency = intObject.getDynamicObject("currency");
            detailMap.put("currency", currency);
            intObjectName = intObject.getString("name");
        }

        detailMap.put("currency", currency);
        detailMap.put("endbalance",endBalance);
        detailMap.put("intcomment", 
            this.genIntComment(bizType, intObjectName, intBill.getBizDate(), currency, 
                intBill.getAmount())
        );

        Date beginDate = intBill.getBeginDate();
        Date endDate = intBill.getEndDate();
        if(beginDate != null &&  endDate != null) {
            // Adds one so both the start and end dates are counted: a day difference of 30 gives
            // 31 interest days.
            detailMap.put("intdays", TermHelper.getDiffDays(beginDate, endDate) + 1);
        }
        
        // Every row is marked with the JX settle type.
        detailMap.put("inttype", SettleTypeEnum.JX.getValue());
        detailMap.put("startdate", beginDate);
        detailMap.put("enddate", endDate);
        detailMap.put("intobject", intObject.getPkValue());

        // Principal is the sum over all detail periods; with no details the sum is zero.
        BigDecimal princple = intBill.getDetails().stream().map(IntBillDetailInfo::getPrinciple)
            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        detailMap.put("principle", princple);

        List<IntBillDetailInfo> details = intBill.getDetails();
        // Sorts the result's own detail list by end date, newest first, so the rate taken is that
        // of the latest period. The list needs at least one detail, and the serialized
        // intdetail_tag keeps this order.
        details.sort((left, right) -> right.getEndDate().compareTo(left.getEndDate()));
        detailMap.put("rate", details.get(0).getRate());
        detailMap.put("interestamt", intBill.getAmount());
        // The actual amount starts equal to the calculated interest; an edit to it later rebuilds
        // the comment in propertyChanged.
        detailMap.put("actualinstamt", intBill.getAmount());
        
        detailMap.put("intdetail_tag", SerializationUtils.toJsonString(intBill));
        dataMap.add(detailMap);
    }
    
    /**
     * Entity key passed to the navigation form as both entity and form id.
     */
    public String getEntityName() {
        return "ifm_intbill_batch_current";
    }
    
    
    /**
     * Formats the interest comment from an object name, the date as yyyy-MM-dd, the currency name
     * and the amount, using the inner-account template for INTERNAL and the subject template for
     * any other type.
     */
    private String genIntComment(String bizType, String intObjectName, Date bizDate, DynamicObject currency, BigDecimal intAmt) {
        if(StringUtils.equals(bizType, IntObjectTypeEnum.INTERNAL.getValue())) {
            return String.format(ResManager.loadKDString("内部账号%1$s，%2$s收息%3$s%4$s", "CurrentIntBillBatchEdit_2","tmc-ifm-formplugin"),
                intObjectName, DateUtils.formatString(bizDate, "yyyy-MM-dd"), currency.getString("name"), intAmt);
        }
        
        return String.format(ResManager.loadKDString("科目%1$s，%2$s收息%3$s%4$s", "CurrentIntBillBatchEdit_3","tmc-ifm-formplugin"), 
            intObjectName, DateUtils.formatString(bizDate, "yyyy-MM-dd"), currency.getString("name"), intAmt);
    }

}
