package kd.tmc.ifm.formplugin.transhandlebill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.resource.IfmFormResourceEnum;

public class TransHandleBillList extends AbstractTmcBillBaseList {

    private static final String CONFIRM_PAY_CALLBACK_ID = "confirm_pay_callback";

    private static final String OPTION_PAY_CONFIRMED = "pay_confirmed";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("bar_pay", itemKey)) {
            Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", selectedRowPks)
                    .and("paymentchannel", "=", PaymentChanEnum.BEI.getValue());
            boolean isExists = QueryServiceHelper.exists("ifm_transhandlebill", filter.toArray());
            if (!isExists) {
                this.getView().showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "TransHandleBillList_3", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRM_PAY_CALLBACK_ID.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption opOption = OperateOption.create();
                opOption.setVariableValue(OPTION_PAY_CONFIRMED, "true");
                this.getView().invokeOperation("confirmpay", opOption);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "tblrefuse")) {
            // 退单
            Set<Long> selectIds = this.getSelectedIds();
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            String backDescr = (String) returnData.get("reason");
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("ifm_transhandlebill");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("paidstatus", TransBillPaidStatusEnum.REFUSED.getValue());
                dynamicObject.set("reason", backDescr);
                dynamicObject.set("backdate", new Date());
                dynamicObject.set("backuser", RequestContext.get().getUserId());
            }
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("refusebill", "ifm_transhandlebill", dynamicObjects, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。", "TransactionBillListPlugin_2", "tmc-ifm-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("退单失败。", "TransactionBillListPlugin_3", "tmc-ifm-formplugin", new Object[0]));
            }
            this.refreshData();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case "confirmpay":
                if (op.getOption().containsVariable(OPTION_PAY_CONFIRMED)) {
                    return;
                }
                List<Long> selectIds = this.getSelectedIdList();
                DynamicObjectCollection transBills = QueryServiceHelper.query(
                        "ifm_transhandlebill",
                        String.join(",",
                                "transtype",
                                "agentpayeraccount.issetbankinterface"),
                        new QFilter[]{new QFilter("id", "in", selectIds)});
                for (int i = 0; i < transBills.size(); i++) {
                    String transType = transBills.get(i).getString("transtype");
                    if (TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)) {
                        boolean isSetBankInterface = (
                                transBills.get(i).getBoolean("agentpayeraccount.issetbankinterface"));
                        if (isSetBankInterface) {
                            this.getView().showConfirm(
                                    ResManager.loadKDString("选中的单据存在支付账户已经开通银企接口，确认付款将不会发送银行指令，而直接视为付款完成，是否确认？", "TransactionBillEdit_4", "tmc-ifm-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo,
                                    ConfirmTypes.Default,
                                    new ConfirmCallBackListener(CONFIRM_PAY_CALLBACK_ID, this));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        OperationResult operationResult = arg.getOperationResult();
        AbstractOperate op = (AbstractOperate) arg.getSource();
        String opKey = op.getOperateKey();
        if (operationResult != null && ("changedate".equals(opKey) || "confirmpay".equals(opKey) || operationResult.isSuccess())) {
            switch (opKey) {
                case "refuse":
                    afterDoRefuse();
                    break;
                case "confirmpay":
                case "cancelpay":
                    refreshData();
                    break;
                case "changedate":
                    changeDateOper(operationResult);
                    break;
                case "viewbankpaybill":
                    viewBankpayBill();
                    break;
                default:
            }
        }
    }

    private void viewBankpayBill() {
        List<Long> selectIds = this.getSelectedIdList();
        QFilter filter = new QFilter("srcbilltype", "=", "ifm_transhandlebill").and("sourcebillid", "in", selectIds);
        DynamicObjectCollection bankpayBills = QueryServiceHelper.query("bei_bankpaybill", "id", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(bankpayBills)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在关联的银行付款单。", "TransactionBillEdit_10", "tmc-ifm-formplugin", new Object[0]));
            return;
        }
        if (bankpayBills.size() == 1) {
            // 打开银行付款单单据界面
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(bankpayBills.get(0).get("id"));
            showParameter.setFormId("bei_bankpaybill");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else {
            // 打开已关联的银行付款单
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("bei_bankpaybill");
            Set<Long> bankPayIds = bankpayBills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bankPayIds));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.setCustomParam("istmctracebillop", "yes");
            this.getView().showForm(showParameter);
        }
    }

    private void afterDoRefuse() {
        List<Long> selectIds = this.getSelectedIdList();
        QFilter filter = new QFilter("id", "in", selectIds);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection bills = QueryServiceHelper.query("ifm_transhandlebill", String.join(",", "paidstatus", "billstatus", "matchflag", "billno"), filters);
        for (int i = 0; i < bills.size(); i++) {
            String paidStatus = bills.get(i).getString("paidstatus");
            String billStatus = bills.get(i).getString("billstatus");
            String matchFlag = bills.get(i).getString("matchflag");
            String billNo = bills.get(i).getString("billno");
            if (paidStatus.equals(TransBillPaidStatusEnum.REFUSED.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("%s：已退单的单据不能退单。", "TransactionBillEdit_2", "tmc-ifm-formplugin", new Object[]{billNo}));
                return;
            }
            if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("%s：只有暂存状态的单据才能退单。", "TransactionBillEdit_1", "tmc-ifm-formplugin", new Object[]{billNo}));
                return;
            }
            if (!MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)) {
                this.getView().showTipNotification(ResManager.loadKDString("%s:已匹配交易明细的单据不能退单。", "TransactionBillEdit_9", "tmc-ifm-formplugin", new Object[]{billNo}));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ifm_payacceptance_back");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "tblrefuse");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
    }

    private void afterDoPay(OperationResult operationResult) {
        List<Object> pks = operationResult.getSuccessPkIds();
        List<IOperateInfo> validateInfo = operationResult.getAllErrorOrValidateInfo();

        StringBuilder error = new StringBuilder();
        if (validateInfo.size() > 0 && pks.size() > 0) {
            operationResult.setShowMessage(false);
            for (IOperateInfo info : validateInfo) {
                error = error.append(info.getMessage()).append('\n');
            }
            getView().showErrorNotification(error.toString());
        }
    }

    private void changeDateOper(OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            operationResult.setShowMessage(false);
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Map<Object, String> billNos = operationResult.getBillNos();
            String billStrs = billNos.entrySet()
                    .stream()
                    .filter(o -> !successPkIds.contains(Long.parseLong(String.valueOf(o.getKey()))))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.joining("、"));
            this.getView().showTipNotification(IfmFormResourceEnum.TransHandleBillList_2.loadKDString(billStrs), 6000);
            return;
        }
        List<Long> selectIds = this.getSelectedIdList();
        if (null == selectIds) {
            return;
        }
        if (selectIds.size() > 1000) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的数据不能超过1000条。", "PayAcceptanceBillListPlugin_5", "tmc-ifm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ifm_changedate");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("ids", selectIds);
        CloseCallBack callBack = new CloseCallBack(this, "tblagent");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
    }

    protected Set<Long> getSelectedIds() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> ids = new HashSet<Long>(selectedRows.size());
        if (selectedRows.isEmpty()) {
            return null;
        }
        for (ListSelectedRow listSelectedRowValue : selectedRows) {
            ids.add((Long) listSelectedRowValue.getPrimaryKeyValue());
        }
        return ids;
    }

    protected void refreshData() {
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }
}
