/*
 * Drives the "refuse" and "fillagent" toolbar operations on the pay acceptance bill list.
 * beforeDoOperation cancels either operation when there is no selection list or more than 1000
 * rows are selected, and afterDoOperation acts only once the operation has succeeded. For
 * "refuse", doRefuse checks the status of each selected bill and opens a modal reason form under
 * action "tblrefuse". closedCallBack then passes the returned map to refuseBack, which stamps the
 * bills, runs "backbill" and refreshes the list. For "fillagent", fillAgentInfo validates the
 * succeeded bills and opens a new tab under action "tblagent". A true result from that tab
 * refreshes the list.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

public class PayAcceptanceBillListPlugin extends AbstractTmcBillBaseList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on "toolbarap", toolbar clicks would not reach this plugin's
        // item-click handling.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key){
            case "refuse":
            case "fillagent":
                // A null list cancels the operation; an empty list is not caught here and goes on
                // to the size check.
                List<Long> selectIds = getSelectedIdList();
                if (null == selectIds){
                    args.setCancel(true);
                    return;
                }
                // The limit is inclusive: 1000 selected rows pass, while 1001 show the tip and
                // cancel the operation.
                if (selectIds.size() > 1000){
                    this.getView().showTipNotification(ResManager.loadKDString("选择的数据不能超过1000条。","PayAcceptanceBillListPlugin_7","tmc-ifm-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
               break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        OperationResult operationResult = arg.getOperationResult();
        // A null or failed result returns at once, so neither the reason dialog nor the agent form
        // opens after a failed server-side operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        AbstractOperate op = (AbstractOperate)arg.getSource();
        String key = op.getOperateKey();
        switch (key){
            case "refuse":
                doRefuse();
                break;
            case "fillagent":
                fillAgentInfo(operationResult);
                break;
            default:
                break;
        }
    }

    /**
     * 填写代付信息
     */
    private void fillAgentInfo(OperationResult operationResult) {
        // The bill count decides the reporting mode: with one bill an invalid row gets its own
        // message and stops, and with several bills invalid rows are collected into one batch
        // message.
        int billCount = operationResult.getBillCount();
        // 域：billstatus.单据状态  bizstatus.业务状态  transtype.交易类型
        BillList billList = this.getControl("billlistap");
        // The list's current sort is reused both as an extra queried field and as the order-by.
        // Removing "desc" and "asc" turns, for example, "bizdate desc" into a plain column name,
        // and a null sort falls back to "id".
        String sortInfo =  billList.getEntryState().getSortInfo();
        sortInfo = sortInfo == null ? "id" : sortInfo.replaceAll("desc","").replaceAll("asc","");
        String fields = "billno," + "billstatus," + "bizstatus," + "bizdate," + "transtype," + "payeracctbank.bank," + "currency," + sortInfo;
        // Building a set drops a duplicate column, such as when the list is sorted by billno, but
        // it does not keep the field order.
        Set<String> fieldSet = Arrays.stream(fields.split(",")).collect(Collectors.toSet());
        // Only the ids the operation reported as successful are queried, so rows that the server
        // rejected are never checked or passed on.
        DynamicObjectCollection payacceptBills = QueryServiceHelper.query("ifm_payacceptancebill", fieldSet.stream().collect(Collectors.joining(",")), new QFilter[]{new QFilter(
                "id", "in", operationResult.getSuccessPkIds())},sortInfo == null ? "id" : sortInfo);
        if (EmptyUtil.isEmpty(payacceptBills)){
            return;
        }
        // The first row's bank and currency act as the reference that every other bill must match.
        // For example, bank 12 with currency 3 gives the key "12_3".
        Long bizPayeracctBankId = payacceptBills.get(0).getLong("payeracctbank.bank");
        Long bizCurrencyId = payacceptBills.get(0).getLong("currency");
        String centerAnddCurr = bizPayeracctBankId + "_" + bizCurrencyId;
        Set<String> errorBillNos = new HashSet<>(payacceptBills.size());
        for (DynamicObject payacceptBill : payacceptBills) {
            String billStatus = payacceptBill.getString("billstatus");
            String bizStatus = payacceptBill.getString("bizstatus");
            String transType = payacceptBill.getString("transtype");
            // A bill qualifies only when all three hold at once: billstatus is SAVE, bizstatus is
            // ACCEPTING and transtype is INNER_AGENT_PAY.
            boolean isQualified = BillStatusEnum.SAVE.getValue().equals(billStatus)
                    && PayAcceptBizStatusEnum.ACCEPTING.getValue().equals(bizStatus)
                    && TransTypeEnum.INNER_AGENT_PAY.getValue().equals(transType);
            if (!isQualified){
                // With a single bill, the tip names that bill's billno, stays for 6000 ms and ends
                // the method without opening the form.
                if (billCount == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s：单据状态为“暂存”、业务状态为“待受理”、交易类型为“内部代付”的的记录才可以填写代付信息。",
                            "PayAcceptanceBillListPlugin_8","tmc-ifm-formplugin",new Object[]{payacceptBill.getString("billno")}),6000);
                    return;
                } else {
                    errorBillNos.add(payacceptBill.getString("billno"));
                    continue;
                }
            }
            // Bills that pass the status check must also match the reference key. The first row
            // always matches itself.
            long payeracctBankId = payacceptBill.getLong("payeracctbank.bank");
            long currencyId = payacceptBill.getLong("currency");
            if (!centerAnddCurr.equals(payeracctBankId + "_" + currencyId)){
                errorBillNos.add(payacceptBill.getString("billno"));
            }
        }
        // A single collected bill blocks the whole batch, and all offending bill numbers are
        // joined with "、" into one tip.
        if (errorBillNos.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("批量操作“填写代付信息”时，仅允许选择结算中心及币种相同，且为“暂存”状态、“待受理”业务状态及“内部代付”类型的记录操作，不符合条件的单据为“%s”。",
                    "PayAcceptanceBillListPlugin_9","tmc-ifm-formplugin",new Object[]{errorBillNos.stream().collect(Collectors.joining("、"))}),6000);
            return;
        }
        // Every check passed, so the agent form opens in a new main tab, receiving the successful
        // ids as "ids". Its close is routed back under "tblagent".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ifm_fillagentinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("ids", operationResult.getSuccessPkIds());
        CloseCallBack callBack = new CloseCallBack(this, "tblagent");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means nothing was returned, and it is ignored for both actions.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()){
            case "tblrefuse":
                // The reason form returns a map, and refuseBack reads its "reason" entry.
                Map<String, Object> returnData = (HashMap)closedCallBackEvent.getReturnData();
                refuseBack(returnData);
                break;
            case "tblagent":
                // The agent form returns a Boolean. Only true refreshes the list and shows the
                // success message, while false leaves the list as it is.
                boolean result = (Boolean)closedCallBackEvent.getReturnData();
                if (result) {
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功","PayAcceptanceBillListPlugin_6","tmc-ifm-formplugin",new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    private void refuseBack(Map<String, Object> returnData){
        // The selection is read again at close time, so the bills being backed are the ones
        // selected now, not necessarily those checked in doRefuse.
        List<Long> selectIds = getSelectedIdList();
        String backDescr = (String)returnData.get("reason");
        QFilter filter = new QFilter("id", "in", selectIds);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "ifm_payacceptancebill",
                "id,billno,billstatus,reason,backdate,backuser,sourcebillid,bizstatus,sourcebilltype",
                filter.toArray()
        );
        // Each loaded bill gets the same reason, the current time and the current user id before
        // "backbill" runs on these objects.
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("reason", backDescr);
            dynamicObject.set("backdate", new Date());
            dynamicObject.set("backuser", RequestContext.get().getCurrUserId());
        }
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("backbill", "ifm_payacceptancebill", dynamicObjects, OperateOption.create());
        // The whole batch gets one success or error notification, and the list is refreshed in
        // either case.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。","PayAcceptanceBillListPlugin_3","tmc-ifm-formplugin",new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("退单失败。","PayAcceptanceBillListPlugin_4","tmc-ifm-formplugin",new Object[0]));
        }
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }

    /**
     * Runs after the server-side "refuse" operation succeeds. It checks each selected bill's
     * statuses before asking for a reason.
     */
    private void doRefuse(){
        List<Long> selectIds = getSelectedIdList();
        if (null == selectIds){
            return;
        }
        QFilter filter = new QFilter("id", "in", selectIds);
        QFilter[] filters = {filter};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ifm_payacceptancebill", "billstatus,bizstatus", filters);
        // The first failing bill stops the loop with a tip. The refused check comes first, so a
        // bill that is refused and also not saved shows the "already refused" message.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            String billStatus = dynamicObjects.get(i).getString("billstatus");
            String bizStatus = dynamicObjects.get(i).getString("bizstatus");
            if (bizStatus.equals(PayAcceptBizStatusEnum.REFUSED.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("已退单的单据无法再次退单。","PayAcceptanceBillEdit_2","tmc-ifm-formplugin",new Object[0]));
                return;
            }
            if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能退单。","PayAcceptanceBillEdit_3","tmc-ifm-formplugin",new Object[0]));
                return;
            }
        }
        // The reason is entered in this modal form, and its result comes back through
        // closedCallBack under "tblrefuse".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ifm_payacceptance_back");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "tblrefuse");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
    }
}
