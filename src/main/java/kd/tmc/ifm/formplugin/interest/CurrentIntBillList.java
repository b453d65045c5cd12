/*
 * Supports the list of current-interest settlement bills. It narrows the list by business type and
 * interest source, and it hides bills held by pending batch settlement bills. It also drives the
 * accrual write-off and reverse write-off flow. When prewriteoff or preunwriteoff succeeds, it
 * opens the ifm_interestbill_writeoff modal with the successful ids. When that modal closes with
 * data, closedCallBack runs the actual writeoff or unwriteoff operation on ifm_currentintbill and
 * refreshes the list. The operate key doubles as the close-callback action id, and that is how the
 * two flows are told apart. Red write-off operations only trigger a refresh.
 */
package kd.tmc.ifm.formplugin.interest;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;

public class CurrentIntBillList extends AbstractCurrentIntBillList {

	/**
	 * Always restricts to biztype currentint. The list's bill form id then adds an intsource
	 * restriction: inner accounts and account views for ifm_currentintbill, bank journal and bei
	 * sources for ifm_currentintbill_bank. Any other form id, or a view that is not a ListView,
	 * gets the biztype condition alone.
	 */
	public QFilter getBizTypeFilter() {
		QFilter qFilter = new QFilter("biztype", "=", "currentint");
		if (this.getView() instanceof ListView) {
			ListView view = (ListView) this.getView();
			String billFormId = view.getBillFormId();
			switch (billFormId) {
				case "ifm_currentintbill":
					qFilter.and("intsource", "in", Arrays.asList("inneracct", "accountview"));
					break;
				case "ifm_currentintbill_bank":
					qFilter.and("intsource", "in", Arrays.asList("bankjournal", "bei"));
					break;
			}
		}
		return qFilter;
	}
	
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 过滤掉正在生成批量结息单的数据
        e.getQFilters().add(new QFilter("id","not in",getIntIds()));
    }
    
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		// Finds the common filter column on interestday. If the form has no such column, nothing
		// is changed.
		CommonFilterColumn bizDateFilterCol = (CommonFilterColumn) filterColumnList.stream().filter(filterCol -> "interestday".equals(filterCol.getFieldName())).findFirst().orElse(null);
		if (bizDateFilterCol != null) {
			String isquerydefault = (String)formShowParameter.getCustomParam("isquerydefault");
			// Only an explicit custom param value of "no" clears the default date, so the list
			// opens without an interestday restriction. A missing param keeps the configured
			// default.
			if (null != isquerydefault && isquerydefault.equals("no")) {
				bizDateFilterCol.setDefaultValue("");
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 校验是否选择单据
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// The four write-off operations are cancelled before they run when no row is selected.
		// Other operations pass through untouched.
		if (StringUtils.equalsAny(operateKey, "prewriteoff", "preunwriteoff", "redwriteoff", "unredwriteoff") && EmptyUtil.isEmpty(this.getSelectedId())) {
			args.setCancel(true);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Both the notice and the modal receive only the ids the operation reported as successful.
		// For preunwriteoff the notice method does nothing, because it checks for prewriteoff
		// itself.
		if (StringUtils.equalsAny(operateKey, "prewriteoff", "preunwriteoff") && args.getOperationResult().isSuccess()) {
			List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
			noticeUnWriteOffBill(successPkIds, operateKey);
			showWriteOffDetail(successPkIds, operateKey);
		} else if (StringUtils.equalsAny(operateKey, "redwriteoff", "unredwriteoff")) {
			refreshList();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// The returned map is what the modal passes to returnDataToParent on confirm. When it is
		// null or empty, neither operation runs.
		Map returnDataMap = (Map) event.getReturnData();
		if (EmptyUtil.isNoEmpty(returnDataMap)) {
			// The action id is the operate key given to CloseCallBack in showWriteOffDetail.
			if ("prewriteoff".equals(actionId)) {
				executeWriteOff(returnDataMap);
			} else if ("preunwriteoff".equals(actionId)) {
				executeUnWriteOff(returnDataMap);
			}
		}
	}
	
	private void executeWriteOff(Map returnDataMap) {
		// intBillIds arrives as a JSON string because the modal serialises the list before
		// returning it.
		List intBillIds = JSON.parseObject((String) returnDataMap.get("intBillIds"), List.class);
		OperateOption operate = OperateOption.create();
		// The whole returned map, including preIntBillIds and writeoffamt, goes to the writeoff
		// operation in JSON form as the param_writeoff variable.
		operate.setVariableValue("param_writeoff", JSON.toJSONString(returnDataMap));
		OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", "ifm_currentintbill", intBillIds.toArray(), operate);
		// Refresh and the success notice happen only when a result exists and succeeded. A failure
		// produces no message here.
		if (result != null && result.isSuccess()) {
			refreshList();
			this.getView().showSuccessNotification(ResManager.loadKDString("冲销完成，预提单状态已被冲销。", "CurrentIntBillList_0", "tmc-ifm-formplugin", new Object[0]));
		}
	}
	
    private void executeUnWriteOff(Map returnDataMap) {
        List intBillIds = JSON.parseObject((String) returnDataMap.get("intBillIds"), List.class);
        // Unlike write-off, unwriteoff gets no extra variables; only the bill ids are passed.
        OperationResult result = TmcOperateServiceHelper.execOperate("unwriteoff", "ifm_currentintbill", intBillIds.toArray(), OperateOption.create());
        if (result != null && result.isSuccess()) {
            refreshList();
            this.getView().showSuccessNotification(ResManager.loadKDString("反冲销成功。", "CurrentIntBillList_1", "tmc-ifm-formplugin", new Object[0]));
        }
    }
	
	private void refreshList() {
		this.getView().invokeOperation("refresh");
	}

	private void noticeUnWriteOffBill(List<Object> ids, String operateType) {
        // Only the first successful id is checked, and only for prewriteoff.
        if (!CollectionUtils.isEmpty(ids) && "prewriteoff".equals(operateType)) {
        	DynamicObject selectBill = TmcDataServiceHelper.loadSingle(
        		"ifm_currentintbill", 
        		"begindate,intobject", 
        		new QFilter[] {new QFilter("id", QCP.equals, ids.get(0))});
        	// Without an interest object there is nothing to compare against, so the method
        	// returns silently.
        	DynamicObject intObject = selectBill.getDynamicObject("intobject");
        	if (null == intObject) {
        		return;
        	}
        	Date beginDate = selectBill.getDate("begindate");
        	// Looks for another current-interest bill on the same interest object that is still
        	// not written off and begins earlier than the selected bill. For example, a selected
        	// bill beginning after such an open bill of the same object triggers the tip.
        	boolean exists = TmcDataServiceHelper.exists(
        		"ifm_currentintbill", 
        		new QFilter[] {new QFilter("id", QCP.not_equals, selectBill.getPkValue()), 
        					   new QFilter("intobject", QCP.equals, intObject.getPkValue()), 
        					   new QFilter("writeoffstatus", QCP.equals, WriteOffStatusEnum.NO_WRITEOFF.getValue()), 
        					   new QFilter("begindate", QCP.less_than, beginDate),
        					   new QFilter("biztype", "=", CurrentBizTypeEnum.CURRENTINT.getValue())});
        	// The tip is only a warning; the write-off modal is still opened afterwards.
        	if (exists) {
        		this.getView().showTipNotification(ResManager.loadKDString("存在前序未冲销的结息单。", "CurrentIntBillList_2", "tmc-ifm-formplugin", new Object[0]));
        	}
        }
	}
	
	/**
	 * Opens the modal in add-new mode with the ids and operate type as custom params. The close
	 * callback is tagged with the operate type so closedCallBack can route the returned data.
	 */
	private void showWriteOffDetail(List<Object> ids, String operateType) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ifm_interestbill_writeoff");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCustomParam("intBillIds", ids);
		showParameter.setCustomParam("operateType", operateType);
		showParameter.setCloseCallBack((new CloseCallBack(this, operateType)));
		this.getView().showForm(showParameter);
	}
	
    private Set<Long> getIntIds(){
        // 状态为A、B的批量结息单中的结息单
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("ifm_intbill_batch_current", "entry.intbillid",
                new QFilter[] { new QFilter("billstatus","in",new String[]{"A","B"}),new QFilter("entry.intbillid","!=",0L)});
        // 其中状态为B的活期结息单
        DynamicObjectCollection intbills = QueryServiceHelper.query("ifm_currentintbill", "id",
                new QFilter[] { new QFilter("id","in",intbillentries.stream().map(o -> o.get("entry.intbillid")).toArray()),new QFilter("billstatus","=","B")});
        // A set keeps each bill once even when several batch entries reference it. Zero is removed
        // so it never enters the not-in filter.
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach(item -> intIds.add(item.getLong("id")));
        intIds.remove(0L);
        return intIds;
    }
}
