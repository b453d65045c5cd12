/*
 * Drives a home-page widget that lists large fund movements from the ifm_transdetail records the
 * current user may see, and links to the settings form that tunes the list. refreshData builds one
 * filter from fixed rules (inner accounts, authorised settlement centres, source bill type) plus
 * the saved ifm_largefund_setup record via getMonitorSetting. It then loads at most 100 rows into
 * the entryentity grid. The settings button opens that setup form modally, and its close callback
 * reloads the grid once a save reports back. Clicking a bill number opens the underlying
 * transaction record, read through the hidden id column.
 */
package kd.tmc.ifm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.AcctClassifyEnum;
import kd.tmc.ifm.helper.IfmSettleCenterHelper;
import kd.tmc.ifm.model.LargeFundMonitorProp;

/**
 * 大额资金监控
 *
 */
public class LargeFundMonitorPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    /**
     * 重新配置大额资金监控设置callBack
     */
    private static final String ACTIONID_SETUP_CALLBACK = "setup_callback";
    /**
     * 内转业务类型
     */
    private static final String BIZTYPE_INNER_TRANSFER = "1";
    /**
     * 流水id
     */
    private static final String TRANSID_COLUMN = "transdailid";
    /**
     * Columns queried from ifm_transdetail and copied into the grid under the same keys, except
     * id, which is stored as TRANSID_COLUMN so hyperLinkClick can find the record later.
     */
    private static String[] SELECT_PROPS = {
            "id", "company", "biztype", "bizdate", "currency", "debitamount", "creditamount",
            "oppunit", "oppbanknumber", "oppbank", "description", "bank", "billno", "accountbank"};

    /**
     * 设置熟悉 - 监控时间范围 -- 前一个月
     */
    private static final String LASTONEMONTH = "lastonemonth";
    /**
     * 设置熟悉 - 监控时间范围 -- 前三个月
     */
    private static final String LASTTHREEMONTH = "lastthreemonth";
    /**
     * 设置熟悉 - 监控时间范围 -- 本月
     */
    private static final String THISMONTH = "thismonth";
    /**
     * 设置熟悉 - 监控时间范围 -- 本季
     */
    private static final String THISQUARTER = "thisquarter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_refresh");
        this.addClickListeners("btn_setup");
        // 条目超链接事件监听
        EntryGrid grid = this.getControl("entryentity");
        // The grid must have this form as its hyperlink listener, or hyperLinkClick never fires
        // for billno.
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the grid as soon as the form is created, so the widget shows data without a click.
        refreshData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 移除内转业务类型选项
        MainEntityType transdetail = EntityMetadataCache.getDataEntityType("ifm_transdetail");
        // Options come from the ifm_transdetail biztype property, minus value "1", matching the
        // filter that always excludes that type from the query.
        ComboProp prop = (ComboProp) transdetail.getProperties().get("biztype");
        List<ComboItem> items = prop.getComboItems().stream()
                .filter(i -> !i.getValue().equals(BIZTYPE_INNER_TRANSFER))
                .map(v -> new ComboItem(v.getName(), v.getValue()))
                .collect(Collectors.toList());
        ((ComboEdit) this.getControl("biztype")).setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_refresh".equals(key)) {
            refreshData();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("刷新成功","LargeFundMonitorPlugin_0",
                            "tmc-ifm-formplugin", new Object[0]));
        }
        if("btn_setup".equals(key)) {
            // Reads the single setup record if there is one; when none exists no pk is set, so the
            // form opens without an existing record.
            DynamicObject setup = QueryServiceHelper.queryOne("ifm_largefund_setup", "id", null);
            BaseShowParameter formParam = new BaseShowParameter();
            formParam.setFormId("ifm_largefund_setup");
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formParam.setOpenStyle(openStyle);
            if (setup != null) {
                formParam.setPkId(setup.getLong("id"));
            }
            // Defaults to read-only and only switches to edit when the permission check for the
            // current user and app passes.
            formParam.setStatus(OperationStatus.VIEW);
            // 有设置权限则为编辑状态
            if (PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(),
                    "ifm_largefund_setup", "4715a0df000000ac")) {
                formParam.setStatus(OperationStatus.EDIT);
            }
            // The action id links this modal to closedCallBack, which refreshes the grid after the
            // settings form returns data.
            formParam.setCloseCallBack(new CloseCallBack(this, ACTIONID_SETUP_CALLBACK));
            this.getView().showForm(formParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (ACTIONID_SETUP_CALLBACK.equals(event.getActionId())) {
            String ret = (String) event.getReturnData();
            // Only a non-empty return value, such as the "ok" sent after a successful save,
            // triggers a reload; closing without saving leaves the grid as is.
            if (EmptyUtil.isNoEmpty(ret)) {
                refreshData();
            }
        }
    }

    /**
     * 根据监控配置设置，获取过滤条件
     */
    private QFilter getMonitorSetting() {
        DynamicObject setting = QueryServiceHelper.queryOne("ifm_largefund_setup",
                "period, biztype, paythreshold, recthreshold", null);
        // With no setup record the fixed default rules apply instead.
        if (setting == null) {
            return defaultFilter();
        }
        String period = setting.getString("period");
        Date currDate = DateUtils.getCurrentDate();
        Date startDate = null;
        Date endDate = currDate;
        // Picks the start and end dates from the saved period. The last-month options end today,
        // while thismonth and thisquarter end on the last day of the current month. An unknown
        // value falls back to one month back.
        switch (period) {
            case LASTONEMONTH :
                startDate = DateUtils.getLastMonth(currDate, 1);
                break;
            case LASTTHREEMONTH :
                startDate = DateUtils.getLastMonth(currDate, 3);
                break;
            case THISMONTH :
                startDate = DateUtils.getFirstDayOfMonth(currDate);
                endDate = DateUtils.getLastDayOfMonth(currDate);
                break;
            case THISQUARTER :
                startDate = DateUtils.getFirstSeasonDate(currDate);
                endDate = DateUtils.getLastDayOfMonth(currDate);
                break;
            default:
                startDate = DateUtils.getLastMonth(currDate, 1);
                break;
        }
        QFilter dateQF = new QFilter("bizdate", ">=", startDate);
        // 期间包括结束日当天
        dateQF.and(new QFilter("bizdate", "<", DateUtils.getNextDay(endDate, 1)));

        // 业务类型
        String biztype = setting.getString("biztype");
        // Type "1" is always excluded; saved types only narrow the filter further.
        QFilter biztypeQF = new QFilter("biztype", "!=", BIZTYPE_INNER_TRANSFER);
        if (EmptyUtil.isNoEmpty(biztype)) {
            // Blank pieces are dropped, so "2,,3" gives ["2","3"]; if nothing is left, only the
            // exclusion of "1" applies.
            List biztypeList = Arrays.stream(biztype.split(","))
                    .filter(v -> EmptyUtil.isNoEmpty(v))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(biztypeList)) {
                biztypeQF.and("biztype", "in", biztypeList);
            }
        }
        // 大额付款阈值
        BigDecimal paythreshold = setting.getBigDecimal("paythreshold");
        QFilter amtQF = new QFilter("debitamount", ">", paythreshold);
        // 大额收款阈值
        BigDecimal recthreshold = setting.getBigDecimal("recthreshold");
        // The receipt rule is ORed in only when the threshold is positive. With null or zero, only
        // payments above paythreshold match.
        if (recthreshold != null && BigDecimal.ZERO.compareTo(recthreshold) < 0) {
            amtQF.or(new QFilter("creditamount", ">", recthreshold));
        }
        // Combined result: in the date range, an allowed type, and over at least one amount
        // threshold.
        return dateQF.and(biztypeQF).and(amtQF);
    }

    /**
     * 默认筛选条件
     */
    private QFilter defaultFilter() {
        // Default window runs from one month back through the end of today, because the upper
        // bound is the start of the next day.
        Date startDate = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1);
        Date endDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
        QFilter qFilter = new QFilter("bizdate", ">=", startDate);
        qFilter.and(new QFilter("bizdate", "<", endDate));
        qFilter.and(new QFilter("biztype", "!=", BIZTYPE_INNER_TRANSFER));
        // By default only payments above LargeFundMonitorProp.MILLION are shown; receipts are not
        // checked.
        qFilter.and(new QFilter("debitamount", ">", LargeFundMonitorProp.MILLION));
        return qFilter;
    }

    /**
     * 根据默认条件和大额支付配置条件，刷新数据
     */
    private void refreshData() {

        String appId = this.getView().getFormShowParameter().getAppId();
        // Settlement centres the user is authorised for in this app; the bank.id filter limits
        // rows to those centres.
        List<Long> ids = IfmSettleCenterHelper.getAuthorizedRegisteredSettleCenterIds(
                RequestContext.get().getCurrUserId(),appId,"ifm_transdetail", "47150e89000000ac");
        QFilter qFilter = new QFilter("accountbank.acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue())
                                .and("bank.id", "in", ids).and("sourcebilltype", "!=", "bd_accountbanks");

        // 查询条件
        QFilter monitorQF = getMonitorSetting();
        qFilter.and(monitorQF);
        // Newest business date first, capped at 100 rows, so older matches beyond the cap are not
        // shown.
        DataSet dataSet = QueryServiceHelper.queryDataSet("largfundmonitor",
                "ifm_transdetail", String.join(",", SELECT_PROPS), qFilter.toArray(),
                "bizdate desc", 100);
        // 根据最大数量给值
        List<Map<String, Object>> rowList = new ArrayList<>(100);
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Map<String, Object> rowdata = new HashMap<>(20);
            for (String k : SELECT_PROPS) {
                // Renames id to the grid's transaction id column, because the grid has no id field
                // of its own.
                if (k.equals("id")) {
                    rowdata.put(TRANSID_COLUMN, row.get(k));
                } else {
                    rowdata.put(k, row.get(k));
                }
            }
            rowList.add(rowdata);
        }
        dataSet.close();

        // The entry is filled between beginInit and endInit, then updateView pushes the new rows
        // to the client.
        this.getModel().beginInit();
        TmcViewInputHelper.batchFillEntity(
                "entryentity", (AbstractFormDataModel) this.getModel(), rowList);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt){
        if ("billno".equals(evt.getFieldName())) {
            // Reads the transaction id stored for the clicked row in refreshData and opens that
            // record read-only in a new main tab.
            Object pk = this.getModel().getValue(TRANSID_COLUMN, evt.getRowIndex());
            BillShowParameter param = new BillShowParameter();
            param.setFormId("ifm_transdetail");
            param.setPkId(pk);
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }
}
