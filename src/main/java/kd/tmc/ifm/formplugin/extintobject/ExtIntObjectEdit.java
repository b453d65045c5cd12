/*
 * Backs the edit form for an interest object that is tied to ledger accounts and, optionally, to
 * their assist accounting items. On creation it fills in a default org and that org's base
 * currency. It also narrows the F7 lookups for org, accounting org, accounts and reference rate.
 * When relateitem is on, it builds one entry row per account and assist item pair from the chosen
 * accounts' check item entries. The user can pick detail records for each row; their ids are kept
 * as a semicolon list in detailid and their names in detail, and the header name is composed from
 * accounts and details. For batch save, it works out which detail ids are not yet covered by
 * enabled stored records, hands them to the operation as JSON, notes in the page cache whether
 * every id was new, and after success returns "allsave" or "partsave" to the parent; the same code
 * serves the single form and the "ifm_extintobjectbatch" entity, told apart by isBatchAdd.
 */
package kd.tmc.ifm.formplugin.extintobject;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.formplugin.intobject.IntObjectBaseEdit;
import kd.tmc.ifm.helper.GLBalanceHelper;

/**
 * @desc 外部计息对象设置编辑页面
 */
public class ExtIntObjectEdit extends IntObjectBaseEdit implements BeforeF7SelectListener, ClickListener {

    /**
     * Callback id shared by the confirm box shown in itemClick and the check in confirmCallBack,
     * so both sides must use this constant.
     */
    public static final String BATCHSAVE_CALLBACK = "batchsave_callback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only controls actually present on the form get the listener, so the batch and single
        // layouts can share this list.
        this.addBeforeF7SelectListener("org", "intobjects", "referrate", "accountorg");
        this.addClickListeners("detail");
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // accountorg is cleared before setDefaultOrg runs. setCurrency must come last because it
        // reads the org that setDefaultOrg may have just filled.
        this.getModel().setValue("accountorg", null);
        setDefaultOrg();
        setCurrency();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initModelView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Each field change is routed to its handler. A detail change first normalises detailid
        // and then rebuilds the name, because the name embeds the detail text.
        switch (propName) {
            case "relateitem":
                setItemEntryView();
                setIntobjectName();
                break;
            case "select":
                selectItemChgEvt();
                break;
            case "detail":
                detailProperty(e);
                setIntobjectName();
                break;
            case "intobjects":
                createAssItems();
                break;
            case "org":
                orgChgEvt();
                break;
            case "accountorg":
                accountOrgChgEvt();
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only a Yes on the batch save confirmation runs the operation. The name is rebuilt after
        // every confirm box, whatever its id or answer.
        if (callBackId.equals(BATCHSAVE_CALLBACK) && result == MessageBoxResult.Yes) {
            this.getView().invokeOperation("batchsave");
        }
        setIntobjectName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // batchsave - 批量保存
        if (StringUtils.equals(operate.getOperateKey(), "batchsave") && (Boolean) this.getModel().getValue("relateitem")) {
            Map<Object, List<Object>> validateResult = getUnRepeatFlex();
            // An empty map means that every selected detail id already exists in a stored record,
            // or that no selected row yielded any ids, so the save is cancelled.
            if (validateResult.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，计息对象均已存在，请确认。", "ExtIntObjectEdit_4", "tmc-ifm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The operation receives the remaining ids as JSON keyed by asstactitem primary key,
            // for example {itemPk:[101,102]}.
            operate.getOption().setVariableValue("legalResult", JSON.toJSONString(validateResult));

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The confirmation appears only when some selected row has no detailid (or the "0" that a
        // cleared detail leaves). For such a row getUnRepeatFlex expands to every record of its item
        // type that the accounting org may use, so the user is warned first; otherwise the save runs
        // at once.
        if (StringUtils.equals(evt.getItemKey(), "btn_batchsave")) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
            if (EmptyUtil.isEmpty(entry)) {
                this.getView().invokeOperation("batchsave");
                return;
            }
            List<DynamicObject> selectDetails = entry.stream()
                    .filter(v -> v.getBoolean("select"))
                    .filter(v -> EmptyUtil.isEmpty(v.get("detailid")) || "0".equals(v.getString("detailid")))
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(selectDetails)) {
                this.getView().invokeOperation("batchsave");
                return;
            }
            StringJoiner sj = new StringJoiner("，");
            for (DynamicObject selectDetail : selectDetails) {
                DynamicObject itemType = selectDetail.getDynamicObject("asstactitem");
                if (EmptyUtil.isEmpty(itemType)) {
                    continue;
                }
                // Rows whose item has no asstactitem are skipped. For value sources named A and B
                // this builds 【A】，【B】, and that same text fills both placeholders of the message.
                sj.add("【" + itemType.getDynamicObject("valuesource").getString("name") + "】");
            }
            ConfirmCallBackListener listener = new ConfirmCallBackListener(BATCHSAVE_CALLBACK, this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("核算项目类型为%1$s的明细范围未维护，会将该组织核算项目为%2$s下的所有明细项进行创建计息对象，是否确认？", "ExtIntObjectEdit_3", "tmc-ifm-formplugin", new Object[0]), sj.toString(), sj.toString()), MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            if (StringUtils.equals(textEdit.getKey(), "detail")) {
                showAsstDetailF7();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals(evt.getActionId(), "detail")) {

            // The popup returns the chosen rows. If nothing was chosen, the row's existing
            // detailid and detail stay as they were.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
            if (EmptyUtil.isEmpty(selectedRows)) {
                return;
            }
            IDataModel model = this.getModel();
            List<Object> billIds = selectedRows.stream().map(row -> row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            //当前行
            int currRowIndex = model.getEntryCurrentRowIndex("entry");
            //明细id字符串
            String billIdStr = selectedRows.stream()
                    .map(row -> row.getPrimaryKeyValue().toString())
                    .collect(Collectors.joining(";"));
            // Ids are joined with ";", so ids 101 and 102 give "101;102". showAsstDetailF7 and
            // getUnRepeatFlex split on the same separator.
            this.getModel().setValue("detailid", billIdStr, currRowIndex);

            //通过核算项目类型查询各类型数据
            DynamicObject entry = model.getEntryRowEntity("entry", currRowIndex);
            DynamicObject asstActItem = entry.getDynamicObject("asstactitem");
            String itemType = asstActItem.getDynamicObject("valuesource").getString("number");
            // The value source number is used as the entity to load, and only the name field is
            // fetched for the chosen ids.
            DynamicObject[] asstDetails =
                    TmcDataServiceHelper.load(itemType, "name", new QFilter[]{new QFilter("id", "in", billIds)});
            //详情
            String detailStr = Arrays.stream(asstDetails).map(v -> v.getString("name"))
                    .collect(Collectors.joining("、"));
            // Names are joined with 、, so Alpha and Beta give Alpha、Beta, and the text is cut to
            // its first 255 characters.
            if (detailStr.length() > 255) {
                detailStr = detailStr.substring(0, 255);
            }

            // Setting detail raises the detail property change. That leaves detailid as set above,
            // since detailProperty only acts on an empty value, and then rebuilds the name.
            model.setValue("detail", detailStr);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // Each lookup gets its own filter builder; fields not listed open with their default
        // filters.
        switch (propName) {
            case "intobjects":
                initAcctControlEvi(evt);
                break;

            case "referrate":
                initReferRateControlEvi(evt);
                break;

            case "accountorg":
                initAccountOrgControlEvi(evt);
                break;

            case "org":
                initCompanyControlEvi(evt);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult result = evt.getOperationResult();
        // Nothing runs after a failed operation or one that returned no result.
        if (result == null || !result.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "save":
                String enable = (String) this.getModel().getValue("enable");
                // After saving an enabled record, the VISIBLE_KEYS controls are hidden and the
                // content panel is locked. A record that is not enabled instead has its entry rows
                // rebuilt.
                if (enable.equals(BaseEnableEnum.ENABLE.getValue())) {
                    this.getView().setVisible(false, VISIBLE_KEYS);
                    this.getView().updateView("entry");
                    this.getView().setEnable(false, "conentpanel");
                } else {
                    createAssItems();
                }

                break;
            case "enable":
            case "disable":
                this.getView().invokeOperation("refresh");
                break;
            case "batchsave":
                // isAllLegal is written by getUnRepeatFlex during beforeDoOperation. It is "false"
                // only when some but not all ids were dropped, and a missing entry also leads to
                // "allsave".
                String isAllLegal = this.getPageCache().get("isAllLegal");
                if (StringUtils.equals("false", isAllLegal)) {
                    this.getView().returnDataToParent("partsave");
                } else {
                    this.getView().returnDataToParent("allsave");
                }
                break;
            default:
                // do nothing
        }
    }

    /**
     * @desc 添加F7过滤监听事件
     * @param controls
     */
    private void addBeforeF7SelectListener(String... controls) {
        // getControl may return null when the field is not on the current layout, so such names
        // are skipped rather than failing.
        for (String controlName : controls) {
            BasedataEdit controlF7 = this.getControl(controlName);
            if (controlF7 != null) {
                controlF7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * @desc 根据关联核算项目的值，动态设置核算项目分录实体是否可见
     */
    private void setItemEntryView() {
        IDataModel model = this.getModel();
        boolean relateItem = (Boolean) model.getValue("relateitem");
        // Turning relateitem off deletes every entry row, so any chosen details are lost even if
        // it is turned back on.
        if (relateItem) {
            this.getView().setVisible(true, "entry");
            createAssItems();
        } else {
            model.deleteEntryData("entry");
            this.getView().setVisible(false, "entry");
        }
    }

    /**
     * @desc 计息对象过滤
     * @param evt
     */
    private void initAcctControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        // The account lookup stays closed until an accounting org is chosen, because every filter
        // below depends on it.
        if (EmptyUtil.isEmpty(accountorg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ExtIntObjectEdit_0", "tmc-ifm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        List<Object> params = new ArrayList<>();
        params.add(accountorg.getPkValue());
        // Collects the account ids that have a use record for the accounting org. An account is
        // offered if its ctrlstrategy is "5" or its id is among these ids.
        sqlBuilder.append("select fdataid from t_bd_account_u where fuseorgid = ?", params);
        DataSet result = DB.queryDataSet("GLBanlanceQuery", new DBRoute("fi"), sqlBuilder);
        List<Object> dataIds = new ArrayList<>(16);
        QFilter qfilter = new QFilter("ctrlstrategy", "=", "5");
        while (result.hasNext()) {
            dataIds.add(result.next().getLong("fdataid"));
        }
        result.close();
        // With no use records found, the filter falls back to the ctrlstrategy condition alone.
        if (EmptyUtil.isNoEmpty(dataIds)) {
            qfilter.or(new QFilter("id", "in", dataIds));
        }
        qFilters.add(qfilter);

        // 过滤出核算组织账簿所用科目表下的科目
        DynamicObject accountBook = GLBalanceHelper.getAccountBook(accountorg.getLong("id"));
        // If the accounting org has an account book, only accounts of that book's account table
        // are offered as well.
        if (null != accountBook) {
            qFilters.add(new QFilter("accounttable", "=", accountBook.getDynamicObject("accounttable").getPkValue()));
        }

        // The batch form limits the account lookup to a single choice.
        if (isBatchAdd()) {
            showParameter.setMultiSelect(false);
        }
    }

    /**
     * @desc 利率过滤
     * @param evt
     */
    private void initReferRateControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject intCurrency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isEmpty(intCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。", "ExtIntObjectEdit_1", "tmc-ifm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The lookup is cancelled until startintdate is filled, because the rate filter compares
        // against it.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "startintdate")) {
            evt.setCancel(true);
            return;
        }
        QFilter qfilter = new QFilter("currency", "=", intCurrency.getPkValue());
        // Only rates in the form's currency that have a history entry effective on or before
        // startintdate are listed; for a start of the 10th, an entry effective on the 10th
        // qualifies.
        qfilter.and(new QFilter("hist_entry.e_effectivedate", "<=", this.getModel().getValue("startintdate")));
        qFilters.add(qfilter);
    }

    /**
     * @desc 核算组织过滤
     * @param evt
     */
    private void initAccountOrgControlEvi(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            // With no org, or no accounting orgs under it, a fixed id condition is still added so
            // the list is not left unfiltered.
            qFilters.add(new QFilter("id", "=", 0));
            return;
        }
        List<Long> accountOrgIds = getAccountOrgIds(org);
        if (EmptyUtil.isEmpty(accountOrgIds)) {
            qFilters.add(new QFilter("id", "=", 0));
            return;
        }
        qFilters.add(new QFilter("id", "in", accountOrgIds));
    }

    /**
     * @desc 申请组织过滤
     * @param evt
     */
    private void initCompanyControlEvi(BeforeF7SelectEvent evt) {
        Long userPK = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authorizedBankOrgIds =
                TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(userPK, appId, "ifm_extintobject", "47156aff000000ac");
        // A null list adds no filter at all. A non-null list, even an empty one, restricts orgs to
        // exactly those ids.
        if (authorizedBankOrgIds != null) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authorizedBankOrgIds));
        }
    }

    /**
     * @desc 展示核算项目明细F7组件
     */
    private void showAsstDetailF7() {
        IDataModel model = this.getModel();
        // Detail selection requires an accounting org, because the base data filter below is built
        // from it.
        boolean checkOrg = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "accountorg");
        if (!checkOrg) {
            return;
        }

        DynamicObject entry = model.getEntryRowEntity("entry", model.getEntryCurrentRowIndex("entry"));
        DynamicObject valueSource = entry.getDynamicObject("asstactitem").getDynamicObject("valuesource");
        if (EmptyUtil.isEmpty(valueSource)) {
            return;
        }

        String itemType = valueSource.getString("number");
        // The list form for the row's value source is opened with isBatchAdd passed as its second
        // argument.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(itemType, isBatchAdd(), 0, true);
        //获取当前分录选中核算项目详情
        String selectDetailIdStr = entry.getString("detailid");
        // The value "0" is what detailProperty writes when detail is cleared, so it is treated
        // like an empty value and nothing is preselected.
        if (EmptyUtil.isNoEmpty(selectDetailIdStr) && !StringUtils.equals(selectDetailIdStr, "0")) {
            Object[] selectDetailIds = Arrays.stream(selectDetailIdStr.split(";")).map(Long::valueOf).toArray();
            parameter.setSelectedRows(selectDetailIds);
        }
        // The callback id "detail" is what closedCallBack matches to write the selection back.
        parameter.setCloseCallBack(new CloseCallBack(this, "detail"));

        // Only records that are enabled, audited and allowed for the accounting org by the base
        // data filter are listed.
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and("status",
                "=", BillStatusEnum.AUDIT.getValue());

        DynamicObject accountOrg = (DynamicObject) model.getValue("accountorg");
        filter.and(BaseDataServiceHelper.getBaseDataFilter(itemType, accountOrg.getLong("id")));
        parameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(parameter);
    }

    /**
     * @desc 根据所选计息对象的核算维度生成核算项目分录
     */
    private void createAssItems() {
        // With no accounts selected, all entry rows are dropped.
        DynamicObjectCollection intobjects = (DynamicObjectCollection) this.getModel().getValue("intobjects");
        if (null == intobjects) {
            this.getModel().deleteEntryData("entry");
            return;
        }

        Set<Long> intObjectIds =
                intobjects.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        // Rows without an account or item, and rows whose account is no longer selected, are
        // removed. Remaining rows keep their select, detail and detailid values.
        entry.removeIf(o -> EmptyUtil.isEmpty(o.getDynamicObject("glaccount"))
                || EmptyUtil.isEmpty(o.getDynamicObject("asstactitem"))
                || !intObjectIds.contains(o.getDynamicObject("glaccount").getLong("id")));
        this.getModel().updateEntryCache(entry);
        this.getView().updateView("entry");

        List<DynamicObject> accounts =
                intobjects.stream().map(o -> o.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(accounts)) {
            return;
        }

        // The key is the account id followed by the item id as text, so account 12 with item 345
        // gives "12345". It marks pairs that already have a row, so they are not added again.
        Set<String> accountAsstItems = entry.stream()
                .map(v -> v.getDynamicObject("glaccount").getLong("id") + v.getDynamicObject("asstactitem").getString(
                        "id"))
                .collect(Collectors.toSet());

        TableValueSetter vs = new TableValueSetter();
        vs.addField("glaccount");
        vs.addField("asstactitem");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        for (DynamicObject account : accounts) {
            DynamicObjectCollection checkitementrys = account.getDynamicObjectCollection("checkitementry");
            for (DynamicObject checkitementry : checkitementrys) {
                DynamicObject asstactItem = checkitementry.getDynamicObject("asstactitem");
                if (!EmptyUtil.isEmpty(asstactItem) && !accountAsstItems.contains(
                        account.getString("id") + asstactItem.getString("id"))) {
                    vs.addRow(account.getPkValue(), asstactItem.getPkValue());
                }
            }
        }
        // Only the new account and item pairs are appended, in the order of the accounts and their
        // check item entries.
        model.batchCreateNewEntryRow("entry", vs);
        int entryRowCount = this.getModel().getEntryRowCount("entry");

        // Every row's detail cell is enabled only when the row is selected, and unselected rows
        // have their detail text cleared.
        for (int i = 0; i < entryRowCount; i++) {
            boolean isSelect = (Boolean) this.getModel().getValue("select", i);
            this.getView().setEnable(isSelect, i, "detail");
            if (!isSelect) {
                this.getModel().setValue("detail", "", i);
            }
        }

        setIntobjectName();
    }

    /**
     * @desc 设置计息对象名称
     */
    private void setIntobjectName() {
        IDataModel model = this.getModel();
        DynamicObjectCollection intObjects = (DynamicObjectCollection) model.getValue("intobjects");
        boolean relate = (Boolean) model.getValue("relateitem");
        // 不关联核算项目-将选中的计息对象拼接为名称
        String name = intObjects.stream().map(o -> o.getDynamicObject("fbasedataid").getString("name"))
                .collect(Collectors.joining("/"));
        if (!relate) {
            model.setValue("name", name);
            return;
        }

        // 批量新增时名称不拼接明细
        if (!isBatchAdd()) {
            // 计息对象+明细
            DynamicObjectCollection entry = model.getEntryEntity("entry");
            StringBuilder headName = new StringBuilder();
            // 拼接计息对象名称与核算项目明细
            for (DynamicObject intObject : intObjects) {
                DynamicObject account = intObject.getDynamicObject("fbasedataid");
                String accountName = account.getString("name");
                // 计息对象+核算项目(多值)
                String detail = entry.stream()
                        .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("glaccount")) && o.getDynamicObject("glaccount")
                                .getLong("id") == account.getLong("id") && o.getBoolean("select")).map(o -> o.getString("detail"))
                        .collect(Collectors.joining("_"));
                if (headName.length() > 0) {
                    headName.append("/");
                }
                headName.append(accountName).append(detail);
            }
            name = headName.toString();
        }
        // The name is capped at 255 characters on this path only; the unrelated path above returns
        // before reaching this cap.
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "name", name);
    }

    /**
     * @desc 设置申请组织默认当前组织
     */
    private void setDefaultOrg() {
        // An org already present, for example one passed in by the caller, is kept.
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("org"))) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId, "ifm_extintobject", "47156aff000000ac");
        this.getModel().setValue("org", currentPermOrg);
    }

    /**
     * @desc 根据申请组织默认对应币别
     */
    private void setCurrency() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            this.getModel().setValue("currency", null);
            return;
        }
        // The currency becomes the base currency of the org and is cleared when there is no org.
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(org.getLong("id"));
        this.getModel().setValue("currency", baseCurrency);

    }

    /**
     * @desc 基金组织下所有的核算组织
     * @param org
     * @return
     */
    private List<Long> getAccountOrgIds(DynamicObject org) {
        Long orgId = org.getLong("id");
        // Accounting orgs are taken from OrgUnitServiceHelper.getFromOrgs with the codes "08" and
        // "10". The org itself is appended when it is flagged fisaccounting.
        List<Long> accountOrgIds = OrgUnitServiceHelper.getFromOrgs("08", orgId, "10");
        if (org.getBoolean("fisaccounting")) {
            accountOrgIds.add(orgId);
        }
        return accountOrgIds;
    }

    /**
     * @desc 初始化界面可见性与可编辑状态
     */
    private void initModelView() {
        // Only the single form with a record already stored toggles state. Enable "0" makes the
        // VISIBLE_KEYS and ENABLE_KEYS controls visible and editable and rebuilds the entry rows;
        // any other value hides and locks them.
        boolean isSingle = "ifm_extintobject".equals(this.getView().getFormShowParameter().getFormId());
        if (isSingle && checkupdate()) {
            String enable = (String) this.getModel().getValue("enable");
            boolean isDisable = enable.equals("0");
            this.getView().setVisible(isDisable, VISIBLE_KEYS);
            this.getView().setEnable(isDisable, ENABLE_KEYS);
            if (isDisable) {
                createAssItems();
            }
        }
        boolean relateItem = (Boolean) this.getModel().getValue("relateitem");
        this.getView().setVisible(relateItem, "entry");

    }

    /**
     * @desc 判断当前计息对象是否已保存到库中
     * @return
     */
    private boolean checkupdate() {
        // Loads the record by the model's id; a result means the record is already stored.
        DynamicObject existIntObject = BusinessDataServiceHelper.loadSingle("ifm_extintobject", "id,lastintdate",
                new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"))});
        return EmptyUtil.isNoEmpty(existIntObject);
    }

    /**
     * @desc 获取去除已存在计息对象后的核算项目明细 <核算项目id - 明细id列表>
     * @return
     */
    private Map<Object, List<Object>> getUnRepeatFlex() {
        // Builds a map from each selected row's asstactitem primary key to its candidate detail
        // ids, then drops ids that are already stored.
        Map<Object, List<Object>> result = new HashMap<>(12);
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (DynamicObject row : entry) {
            if (!row.getBoolean("select")) {
                continue;
            }
            String detailIdStr = row.getString("detailid");
            List<Object> ids = new ArrayList<>(12);
            DynamicObject asstActItem = row.getDynamicObject("asstactitem");
            String valueSource = asstActItem.getDynamicObject("valuesource").getString("number");
            // Explicit detailid values are parsed as Longs. Without them (or with the "0" a cleared
            // detail leaves), every enabled, audited record of the value source type that the
            // accounting org may use is taken from the cache.
            if (EmptyUtil.isNoEmpty(detailIdStr) && !StringUtils.equals(detailIdStr, "0")) {
                String[] detailIds = detailIdStr.split(";");
                for (String detailId : detailIds) {
                    ids.add(Long.valueOf(detailId));
                }
            } else {
                DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
                QFilter flexFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and("status", "=", BillStatusEnum.AUDIT.getValue())
                        .and(BaseDataServiceHelper.getBaseDataFilter(valueSource, accountOrg.getLong("id")));
                Map<Object, DynamicObject> flexMap = TmcDataServiceHelper.loadFromCache(valueSource, flexFilter.toArray());
                if (EmptyUtil.isNoEmpty(flexMap)) {
                    flexMap.entrySet().stream().forEach(v -> ids.add(v.getKey()));
                }
            }
            if (EmptyUtil.isNoEmpty(ids)) {
                // Rows that yield no ids are left out. A later selected row with the same item
                // replaces the list of an earlier one.
                result.put(asstActItem.getPkValue(), ids);
            }
        }
        int initCount = getElementCount(result);

        removeRepeatFlex(result);

        int legalCount = getElementCount(result);

        // For example 5 ids before and 3 after removal give "false", while 5 and 5 give "true". 0
        // after removal also gives "true", and the save is then cancelled anyway.
        this.getPageCache().put("isAllLegal", (legalCount != 0 && legalCount != initCount) ? "false" : "true");

        return result;
    }

    /**
     * @desc 统计所有明细id的数量
     * @param data
     * @return
     */
    private int getElementCount(Map<Object, List<Object>> data) {
        // Counts the ids across all lists; a null or empty map counts as zero.
        if (null == data || data.size() == 0) {
            return 0;
        }

        int count = 0;

        for (Map.Entry<Object, List<Object>> entry : data.entrySet()) {
            List<Object> value = entry.getValue();
            if (EmptyUtil.isNoEmpty(value)) {
                count += value.size();
            }
        }
        return count;
    }

    /**
     * Works on the given map in place, removing ids found in matching stored records and dropping
     * items left empty.
     */
    private void removeRepeatFlex(Map<Object, List<Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        IDataModel model = this.getModel();
        // 计息对象信息
        DynamicObjectCollection intobjects = (DynamicObjectCollection) model.getValue("intobjects");
        if (EmptyUtil.isEmpty(intobjects)) {
            return;
        }
        Set<Long> intObjectIds =
                intobjects.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        // 核算组织信息
        DynamicObject accountOrg = (DynamicObject) model.getValue("accountorg");

        // 封装过滤条件对象
        QFilter qfilter = new QFilter("intobjects.fbasedataid.id", "in", intObjectIds);
        // Stored records must contain one of the selected accounts, share the accounting org, and
        // have relateitem and enable set to "1".
        qfilter.and("accountorg", "=", accountOrg.getPkValue());
        qfilter.and("relateitem", "=", "1");
        qfilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());

        // 过滤明细行信息 核算项目
        DynamicObjectCollection entrys = model.getEntryEntity("entry");
        List<Object> selectItems = entrys.stream().filter(v -> v.getBoolean("select"))
                .map(v -> v.getDynamicObject("asstactitem").getPkValue())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(selectItems)) {
            return;
        }

        // They must also have an entry row for one of the items selected here.
        qfilter.and("entry.asstactitem.id", "in", selectItems);

        // 查询计息对象信息
        Map<Object, DynamicObject> extIntobjectFromDB =
                TmcDataServiceHelper.loadFromCache("ifm_extintobject", qfilter.toArray());

        // 库里不存在返回
        if (EmptyUtil.isEmpty(extIntobjectFromDB)) {
            return;
        }

        // 分组获取核算项目详情信息 <核算项目id - 明细id>
        List<DynamicObject> flexEntrys = new ArrayList<>(12);
        for (Map.Entry<Object, DynamicObject> entry : extIntobjectFromDB.entrySet()) {
            DynamicObjectCollection flexs = entry.getValue().getDynamicObjectCollection("entry");
            if (EmptyUtil.isEmpty(flexs)) {
                continue;
            }
            flexEntrys.addAll(flexs);
        }
        // The detailid values of the stored records' selected rows are grouped by item primary
        // key.
        Map<Object, List<Object>> flexEntryMap = flexEntrys.stream().filter(v -> v.getBoolean("select"))
                .collect(Collectors.groupingBy(v -> v.getDynamicObject("asstactitem").getPkValue(),
                        Collectors.mapping(v -> v.get("detailid"), Collectors.toList())));

        List<Object> waitRemoveItems = new ArrayList<>(12);
        for (Map.Entry<Object, List<Object>> entry : data.entrySet()) {
            Object itemId = entry.getKey();
            // Removes from each item's list the ids held in those stored detailid texts, split on
            // ";" into Longs; items with no stored match keep their whole list.
            List<Object> repeatFlex = flexEntryMap.getOrDefault(entry.getKey(), new ArrayList<>()).stream()
                    .filter(EmptyUtil::isNoEmpty).flatMap(v -> Arrays.stream(v.toString().split(";"))).map(Long::valueOf)
                    .collect(Collectors.toList());
            entry.getValue().removeAll(repeatFlex);
            if (EmptyUtil.isEmpty(entry.getValue())) {
                waitRemoveItems.add(itemId);
            }
        }

        // Emptied items are removed after the loop, because removing entries while iterating the
        // entry set would break the iteration.
        for (Object waitRemoveItem : waitRemoveItems) {
            data.remove(waitRemoveItem);
        }
    }

    private void orgChgEvt() {
        // A new org invalidates the accounting org and account selections, so they are cleared
        // without firing their change events. If exactly one accounting org exists it is filled
        // in, which does fire accountOrgChgEvt.
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "accountorg", "intobject",
                "intobjects");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            List<Long> accountOrgs = getAccountOrgIds(org);
            if (EmptyUtil.isNoEmpty(accountOrgs) && accountOrgs.size() == 1) {
                this.getModel().setValue("accountorg", accountOrgs.get(0));
            }
        }
        createAssItems();
        setCurrency();
    }

    private void accountOrgChgEvt() {
        // Clears intobject and the accounts without firing events, then rebuilds the entry rows for
        // the new accounting org.
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "intobject", "intobjects");
        createAssItems();
    }

    private void selectItemChgEvt() {
        IDataModel model = this.getModel();
        int currRowIndex = model.getEntryCurrentRowIndex("entry");
        DynamicObject currentEntry = model.getEntryRowEntity("entry", currRowIndex);
        if (EmptyUtil.isEmpty(currentEntry)) {
            return;
        }
        boolean isSelect = currentEntry.getBoolean("select");
        // The current row's detail and detailid cells follow its select flag. Unselecting a row
        // clears both values without firing change events.
        this.getView().setEnable(isSelect, currRowIndex, "detail", "detailid");
        if (!isSelect) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "detailid", null, currRowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "detail", null, currRowIndex);
        }

        if (isBatchAdd()) {
            return;
        }

        setIntobjectName();
    }

    private boolean isBatchAdd() {
        // The batch entity is recognised by its data entity name; every other entity counts as the
        // single form.
        return this.getModel().getDataEntityType().getName().equals("ifm_extintobjectbatch");
    }

    private void detailProperty(PropertyChangedArgs e) {
        // Only the first change in the set is examined. Clearing detail writes 0 into that row's
        // detailid, and showAsstDetailF7 later treats that value as having no preselection.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (EmptyUtil.isEmpty(newValue)) {
            this.getModel().setValue("detailid", 0, rowIndex);
        }
    }
}
