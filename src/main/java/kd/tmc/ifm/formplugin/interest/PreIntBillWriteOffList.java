/*
 * Confirms accrual write-off or reverse write-off of current-interest bills in a modal. On
 * creation it loads the bills named by the intBillIds param and finds their accrual bills through
 * SettleIntWriteOffHelper. It fills the entrys grid, sets the totals, and caches the accrual ids
 * in the page cache. The user can edit actualinstamt only in write-off mode, and every change
 * recomputes afterchargeinstamt. Pressing btnok validates the amount, returns intBillIds,
 * preIntBillIds and writeoffamt to the opener, and closes the form.
 */
package kd.tmc.ifm.formplugin.interest;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * @description: 预提单冲销列表页面
 */
public class PreIntBillWriteOffList extends AbstractBasePlugIn {

	@Override
	public void initialize() {
		super.initialize();
		// click only receives btnok events once this listener is registered.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		loadPreIntBill();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (StringUtils.equals(propName, "actualinstamt")) {
			setAfterChargeAmt();
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Only btnok is handled. A failed validation keeps the form open and returns nothing.
		if (StringUtils.equals(key, "btnok") && validate()) {
			// 返回数据
			Map<String, Object> returnDataMap = new HashMap<>();
			List intBillIds = (List) this.getView().getFormShowParameter().getCustomParams().get("intBillIds");
			// Serialised to JSON; the opener parses it back with JSON.parseObject.
			returnDataMap.put("intBillIds", JSON.toJSONString(intBillIds));
			// Already JSON, written by cachePreInt. It is null when no accrual bills were found.
			returnDataMap.put("preIntBillIds", this.getPageCache().get("preIntBillIds"));
			BigDecimal intBillActAmt = (BigDecimal) this.getModel().getValue("actualinstamt");
			BigDecimal actPreIntAmt = (BigDecimal) this.getModel().getValue("actpreinstamt");
			// The write-off amount is the smaller of the entered amount and the accrued
			// not-written-off total. For example, 120 entered against 100 accrued returns 100.
			BigDecimal writeOffAmt = intBillActAmt.compareTo(actPreIntAmt) > 0 ? actPreIntAmt : intBillActAmt;
			returnDataMap.put("writeoffamt", writeOffAmt);
			// 返回到父页面
			this.getView().returnDataToParent(returnDataMap);
			this.getView().close();
		}
	}
	
	private void loadPreIntBill() {
		// 由结息单id找到预提单id
		String operateType = (String) this.getView().getFormShowParameter().getCustomParams().get("operateType");
		List intBillIds = (List) this.getView().getFormShowParameter().getCustomParams().get("intBillIds");
		DynamicObject[] interestBills = TmcDataServiceHelper.load(
			"ifm_currentintbill",
			"batchnoid,currency,actualinstamt,intobject,currency,biztype", 
			new QFilter[] {new QFilter("id", QCP.in, intBillIds)});
		// When none of the ids match, the grid, totals and cache all stay unset.
		if (EmptyUtil.isEmpty(interestBills)) {
			return;
		}

		// 获取预提单
		DynamicObject[] preIntBills = getPreIntBills(operateType, interestBills);
		// 填充分录
		batchInsertEntry(preIntBills);
		// 设置预提信息
		setPreIntInfo(preIntBills, interestBills, operateType);
		// 缓存预提单
		cachePreInt(preIntBills);
	}

	private DynamicObject[] getPreIntBills(String operateType, DynamicObject[] interestBills) {
		DynamicObject[] preIntBills;
		// Any operateType other than prewriteoff, including null, takes the reverse write-off
		// branch.
		if (StringUtils.equals(operateType, "prewriteoff")) {// 冲销
			preIntBills = SettleIntWriteOffHelper.getPreIntBills(interestBills, null);
		} else {// 反冲销
			preIntBills = SettleIntWriteOffHelper.getWriteOffPreIntBills(interestBills);
		}
		return preIntBills;
	}

	private void batchInsertEntry(DynamicObject[] preIntBills) {
		// Builds one map per accrual bill, keyed by entry field names, and fills them into entrys
		// in a single batch call.
		List<Map<String, Object>> billList = new ArrayList<>(preIntBills.length);
		for (DynamicObject preIntBill : preIntBills) {
			Map<String, Object> billMap = new HashMap<>(preIntBills.length);
			billMap.put("id", preIntBill.getPkValue());
			billMap.put("billno", preIntBill.getString("billno"));
			// 银行账号
			DynamicObject intObject = preIntBill.getDynamicObject("intobject");
			if (EmptyUtil.isNoEmpty(intObject)) {
				// The bank account number comes from the interest object's own intobject
				// reference. It is left unset when either level is empty.
				DynamicObject bankAcct = intObject.getDynamicObject("intobject");
				if (EmptyUtil.isNoEmpty(bankAcct)) {
					billMap.put("bankacct", bankAcct.getString("bankaccountnumber"));
				}
			}
			// 结算中心
			billMap.put("settlecenter", preIntBill.getDynamicObject("settlecenter").getString("name"));
			// 币种
			billMap.put("currency", preIntBill.getDynamicObject("currency"));
			// 预提日期
			billMap.put("preintdate", preIntBill.getDate("interestday"));
			// 实际结息金额
			billMap.put("actualamt", preIntBill.getBigDecimal("actualinstamt"));
			// 未冲销金额
			billMap.put("nowriteoffamt", preIntBill.getBigDecimal("nowriteoffamt"));
			billList.add(billMap);
		}
		TmcViewInputHelper.batchFillEntity("entrys", (AbstractFormDataModel) this.getModel(), billList);
	}

	private void setPreIntInfo(DynamicObject[] preIntBills, DynamicObject[] interestBills, String operateType) {
		// actualinstamt is editable only for write-off. In reverse mode it stays fixed at the
		// recorded write-off amount.
		boolean isWriteOff = StringUtils.equals(operateType, "prewriteoff");
		this.getView().setEnable(isWriteOff, "actualinstamt");
		// 预提未冲销的总金额
		BigDecimal noWriteOffAmt = SettleIntWriteOffHelper.getTotalPreIntBillAmt(preIntBills);
		this.getModel().setValue("actpreinstamt", noWriteOffAmt);
		BigDecimal intBillActAmt;
		if (isWriteOff) {// 冲销，取结息单实际结息金额合计与未冲销金额中的较小者
			intBillActAmt = Arrays.stream(interestBills).map(v -> v.getBigDecimal("actualinstamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The write-off default is the smaller of the bills' summed actual amounts and the
			// accrued total. For example, bills of 30 and 50 sum to 80, which against 60 accrued
			// gives 60.
			intBillActAmt = noWriteOffAmt.compareTo(intBillActAmt) > 0 ? intBillActAmt : noWriteOffAmt;
		} else {// 反冲销，实际结息金额默认取已冲销金额
			DynamicObject[] writeOffRelations = SettleIntWriteOffHelper.getWriteOffRelations(interestBills);
			// The reverse default sums the amount field across the bills' write-off relation
			// records.
			intBillActAmt = Arrays.stream(writeOffRelations).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		this.getModel().setValue("actualinstamt", intBillActAmt);
		// Runs after both totals are set, so the remainder is computed from the new pair.
		setAfterChargeAmt();
		
		// Currency is taken from the first bill; loadPreIntBill has already returned when there
		// were none, so index 0 exists.
		DynamicObject currency = interestBills[0].getDynamicObject("currency");
		this.getModel().setValue("instcurrency", currency);
	}
	
	private void cachePreInt(DynamicObject[] preIntBills) {
		// preIntBillIds is cached only when at least one accrual bill was found.
		if (EmptyUtil.isNoEmpty(preIntBills)) {
			List<Object> preIntBillIds = Arrays.stream(preIntBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			this.getPageCache().put("preIntBillIds", JSON.toJSONString(preIntBillIds));
		}
	}
	
	private void setAfterChargeAmt() {
		BigDecimal actInstAmt = (BigDecimal) this.getModel().getValue("actualinstamt");
		BigDecimal actPreInstAmt = (BigDecimal) this.getModel().getValue("actpreinstamt");
		BigDecimal afterChargeInstAmt;
		// The remainder is accrued minus actual, floored at zero. For example, 100 accrued with 30
		// entered gives 70, and with 130 entered gives 0.
		if (actPreInstAmt.compareTo(actInstAmt) < 0) {
			afterChargeInstAmt = Constants.ZERO;
		} else {
			afterChargeInstAmt = actPreInstAmt.subtract(actInstAmt);
		}
		this.getModel().setValue("afterchargeinstamt", afterChargeInstAmt);
	}
	
	private boolean validate() {
		BigDecimal intBillActAmt = (BigDecimal) this.getModel().getValue("actualinstamt");
		// A null or zero amount blocks the return with a tip.
		if (null == intBillActAmt || intBillActAmt.compareTo(BigDecimal.ZERO) == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("本单冲销金额为零，不能提交。", "PreIntBillWriteOffList_0", "tmc-ifm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

}
