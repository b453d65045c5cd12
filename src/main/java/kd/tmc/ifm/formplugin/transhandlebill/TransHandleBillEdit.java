package kd.tmc.ifm.formplugin.transhandlebill;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.formplugin.common.ExchangeRateEdit;
import kd.tmc.ifm.helper.BankAccountBalanceHelper;
import kd.tmc.ifm.helper.TransBillHelper;

public class TransHandleBillEdit extends ExchangeRateEdit {

	private static final String CONFIRM_PAY_CALLBACK_ID = "confirm_pay_callback";
	private static final String OPTION_PAY_CONFIRMED = "pay_confirmed";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		setFinOrgF7Filter();
		setFinAccF7Filter();
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if(StringUtils.equals(itemKey, "bar_pay")) {
			String payChanel = (String) this.getModel().getValue("paymentchannel");
			if(!PaymentChanEnum.BEI.getValue().equals(payChanel)) {
				this.getView().showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。","TransHandleBillEdit_0", "tmc-ifm-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		if(args.isCancel()) {
			return;
		}
		FormOperate op = (FormOperate) args.getSource();
		String opKey = op.getOperateKey();

		switch (opKey) {
			case "confirmpay":
				String transType = (String) this.getModel().getValue("transtype");
				if (!op.getOption().containsVariable(OPTION_PAY_CONFIRMED) &&
						(TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType))) {
					// 支付账户已开通银企接口时需二次确认
					DynamicObject agentAcc = (DynamicObject) this.getModel().getValue("agentpayeraccount");
					if (agentAcc != null && agentAcc.getBoolean("issetbankinterface")) {
						this.getView().showConfirm(ResManager.loadKDString("支付账户已经开通银企接口，确认付款将不会发送银行指令，而直接视为付款完成，是否确认？",
										"TransactionBillEdit_5", "tmc-ifm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
								new ConfirmCallBackListener(CONFIRM_PAY_CALLBACK_ID, this));
						args.setCancel(true);
					}
				}
				break;
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs arg)
	{
		super.afterDoOperation(arg);
		AbstractOperate op = (AbstractOperate) arg.getSource();
		String key = op.getOperateKey();
		switch (key) {
			case "refuse":
				if (!arg.getOperationResult().isSuccess()) {
					return;
				}
				String billStatus = (String) this.getModel().getValue("billstatus");
				String paidStatus = (String) this.getModel().getValue("paidstatus");
				if (paidStatus.equals(TransBillPaidStatusEnum.REFUSED.getValue())) {
					this.getView().showTipNotification(ResManager.loadKDString("已退单的单据无法再次退单。", "PayAcceptanceBillEdit_2", "tmc-ifm-formplugin", new Object[0]));
					return;
				}
				if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
					this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能退单。", "PayAcceptanceBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
					return;
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("ifm_payacceptance_back");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				CloseCallBack callBack = new CloseCallBack(this, "bar_refuse");
				formShowParameter.setCloseCallBack(callBack);
				this.getView().showForm(formShowParameter);
				break;
			case "viewbankpaybill":
				viewBankpayBill();
				break;
			case "confirmpay":
			case "pay":
				if (arg.getOperationResult() != null && arg.getOperationResult().isSuccess()) {
					this.getView().invokeOperation("refresh");
				}
				break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		setPayerInfo4Lb();
		setPayeeInfo4Lb();

		//代付、扣款或联动付款时 显示代付面板和银企付款
		String transType = (String) this.getModel().getValue("transtype");
		boolean isNeePay = TransTypeEnum.isAgentPay(transType)||TransTypeEnum.isBankDeduction(transType)||TransTypeEnum.isLinkagePAY(transType);
		this.getView().setVisible(isNeePay, "flexpanelap");
		this.getView().setVisible(isNeePay, "bar_pay");

		((Label) this.getControl("recaccbanknametext")).setText((String) this.getModel().getValue("recaccbankname"));
		((Label) this.getControl("recbanknumbertext")).setText((String) this.getModel().getValue("recbanknumber"));

		controlByPayaccount();
		setAgentFlexname(transType);
		this.setBankBalance();
	}

	private void controlByPayaccount(){
		DynamicObject account = (DynamicObject) this.getModel().getValue("agentpayeraccount");
		String paymentChannel = (String) this.getModel().getValue("paymentchannel");
		boolean isBeiPay = false;
		if (EmptyUtil.isNoEmpty(account)){
			boolean isBankInteFace = account.getBoolean("issetbankinterface");
			boolean isBei = PaymentChanEnum.BEI.getValue().equals(paymentChannel);
			isBeiPay = isBankInteFace && isBei;
		}
		this.getView().setVisible(isBeiPay, "recaccbanknamelb","recbanknumberlb");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CONFIRM_PAY_CALLBACK_ID.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			OperateOption opOption = OperateOption.create();
			opOption.setVariableValue(OPTION_PAY_CONFIRMED, "true");
			this.getView().invokeOperation("confirmpay", opOption);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (StringUtils.equals(closedCallBackEvent.getActionId(), "bar_refuse")) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			Map<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();

			String reason = (String) returnData.get("reason");
			this.getModel().setValue("paidstatus", TransBillPaidStatusEnum.REFUSED.getValue());
			this.getModel().setValue("reason", reason);
			this.getModel().setValue("backdate", new Date());
			this.getModel().setValue("backuser", RequestContext.get().getUserId());

			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			OperationResult operationResult = TmcOperateServiceHelper.execOperate("refusebill","ifm_transhandlebill",
					new DynamicObject[]{dataEntity}, OperateOption.create());
			if (operationResult.isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("退单成功。", "TransactionBillEdit_3", "tmc-ifm-formplugin", new Object[0]));
				this.getView().updateView();
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("退单失败。", "TransactionBillEdit_0", "tmc-ifm-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();

		if (fieldKey.equals("agentpayeraccount")) {
			DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
			if (newValue != null) {
				DynamicObject bankObject = newValue.getDynamicObject("bank");
				Long bankId = ((Long) bankObject.getPkValue());
				QFilter qFilter = new QFilter("id", "=", bankId);
				bankObject = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,bank_cate", qFilter.toArray());
				DynamicObject bankCateObject = bankObject.getDynamicObject("bank_cate");

				this.getModel().beginInit();
				this.getModel().setValue("agentfinorg", bankObject);
				this.getModel().setValue("agentfinorgcat", bankCateObject);
				this.getModel().endInit();
				this.getView().updateView("agentfinorg");
				this.getView().updateView("agentfinorgcat");
			}
			//显示银企账号
			controlByPayaccount();
		}

		if (fieldKey.equals("agentfinorgcat")) {
			DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
			DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
			long oldId = oldValue == null ? 0L : (Long) oldValue.getPkValue();
			long newId = newValue == null ? 0L : (Long) newValue.getPkValue();
			if (oldId != newId) {
				this.getModel().setValue("agentfinorg", null);
				this.getModel().setValue("agentpayeraccount", null);
			}
		}

		if (fieldKey.equals("agentfinorg")) {
			DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
			DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
			long oldId = oldValue == null ? 0L : (Long) oldValue.getPkValue();
			long newId = newValue == null ? 0L : (Long) newValue.getPkValue();
			if (oldId != newId) {
				this.getModel().setValue("agentpayeraccount", null);
			}
		}

		switch (fieldKey) {
			case "agentpayeraccount":
				this.setBankBalance();
				break;
		}
	}

	private void viewBankpayBill() {
		DynamicObjectCollection bankpayBills = null;
		long billId = (Long) this.getModel().getValue("id");
		if (billId > 0L) {
			QFilter filter = (new QFilter("srcbilltype", "=", "ifm_transhandlebill")).and(new QFilter("sourcebillid", "=", billId));
			bankpayBills = QueryServiceHelper.query("bei_bankpaybill", "id", new QFilter[]{filter});
		}

		if (bankpayBills != null && bankpayBills.size() > 0) {
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(bankpayBills.get(0).get("id"));
			showParameter.setFormId("bei_bankpaybill");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("不存在关联的银行付款单。", "TransactionBillEdit_10", "tmc-ifm-formplugin", new Object[0]));
		}
	}

	/**
	 * 付款人信息
	 */
	private void setPayerInfo4Lb(){

		String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
		Image orgPic = this.getControl("orgpic");
		orgPic.setUrl(defaultUrl);
		DynamicObject payerAcctBankObject = (DynamicObject) this.getModel().getValue("payeracctbank");
		DynamicObject currencyObject = (DynamicObject) this.getModel().getValue("currency");
		if (payerAcctBankObject != null && currencyObject != null) {
			Long acctBankId = (Long) payerAcctBankObject.getPkValue();
			Long currencyId = (Long) currencyObject.getPkValue();

			String labCurrencySign = currencyObject.getString("sign");
			int currencyAmtprecision = currencyObject.getInt("amtprecision");
			FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
			fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
			fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
			Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);

			BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), acctBankId, currencyId);
			//余额
			if (balance != null && balance.getAmount() != null) {
				((Label) this.getControl("balancev")).setText(currencyFormat.format(balance.getAmount()));
			}
		}
	}

	private void setPayeeInfo4Lb(){
		Image payeePic = this.getControl("payeepic");
		String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
		payeePic.setUrl(defaultUrl);
	}

	private void setFinOrgF7Filter() {
		BasedataEdit finOrg = this.getControl("agentfinorg");
		finOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject bankCateObject = (DynamicObject) this.getModel().getValue("agentfinorgcat");
			if (bankCateObject != null) {
				ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				showPara.getListFilterParameter().getQFilters().add(new QFilter("bank_cate.id", "=", bankCateObject.get("id")));
			}
		});
	}

	private void setFinAccF7Filter() {

		BasedataEdit finAcc = this.getControl("agentpayeraccount");
		finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			QFilter accFilter = new QFilter("acctclassify", "!=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
			DynamicObject bankCateObject = (DynamicObject) this.getModel().getValue("agentfinorgcat");
			if (bankCateObject != null) {
				accFilter.and(new QFilter("bank.bank_cate.id", "=", bankCateObject.get("id")));
			}
			DynamicObject finOrg = (DynamicObject) this.getModel().getValue("agentfinorg");
			if (finOrg != null) {
				accFilter.and(new QFilter("bank.id", "=", finOrg.get("id")));
			}

			//排除BC-9999类别的账户，并按币别过滤
			DynamicObjectCollection bc9999Accounts = QueryServiceHelper.query("am_accountbank", "id",
					new QFilter[]{new QFilter("bank.bank_cate.number", "=", "BC-9999")});
			List<Object> accountIds = (List) bc9999Accounts.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(accountIds)) {
				accFilter.and(new QFilter("id", "not in", accountIds));
			}
			DynamicObject currencyObject = (DynamicObject) this.getModel().getValue("currency");
			accFilter.and(new QFilter("currency.fbasedataid.id", "in", currencyObject == null ? "" : currencyObject.getPkValue()));

			ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showPara.getListFilterParameter().setFilter(accFilter);
		});
	}

	/** 联动银行付款 更新panel名称
	 * @param transType
	 * */
	private void setAgentFlexname(Object transType){
		if(TransTypeEnum.isLinkagePAY(transType)){
			Map<String, Object> props = new HashMap<>(1);
			String flexCon =ResManager.loadKDString("结算中心银行账户信息", "PayAcceptanceBillEdit_1", "tmc-ifm-formplugin", new Object[0]);
			props.put("text", new LocaleString(flexCon));
			this.getView().updateControlMetadata("flexpanelap", props);
		}
	}

	private String getMessage(OperationResult operationResult){
		if (operationResult == null) {
			return "";
		}
		List<IOperateInfo> errorInfos = TransBillHelper.getErrorInfos(operationResult);
		String  message  = operationResult.getMessage();
		if (errorInfos.size() > 0) {
			message  = errorInfos.get(0).getMessage();
		}
		return  message;
	}

	/**
	 * 设置银行账户余额
	 */
	private void setBankBalance() {
		DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("agentpayeraccount");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (EmptyUtil.isNoEmpty(bankAccount) && EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(currency)) {
			String labCurrencySign = currency.getString("sign");
			int currencyAmtprecision = currency.getInt("amtprecision");
			FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
			fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
			fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
			Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
			BigDecimal bankBalance = BankAccountBalanceHelper.getBankBalance(bankAccount.getLong("id"), org.getLong("id"), currency.getLong("id"));
			if (bankBalance != null) {
				((Label) this.getControl("curbalancev")).setText(currencyFormat.format(bankBalance));
				return;
			}
		}
		((Label) this.getControl("curbalancev")).setText("");
	}
}
