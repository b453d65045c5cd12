/*
 * Edit-form plugin for a deposit or loan product. The service category selects the category combo
 * items and the default category. The category in turn sets the product term code. The
 * reference-rate lookup is filtered by currency and term, and the rate is cleared whenever one of
 * its inputs changes. For floating-rate products the displayed price is rebuilt from the rate
 * number, direction and points. Whether a product has been referenced decides if it opens
 * read-only, unless it comes from a change page, which only locks the currency.
 */
package kd.tmc.ifm.formplugin.product;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.FloatDirectionEnum;
import kd.tmc.ifm.enums.ItemCategoryEnum;
import kd.tmc.ifm.enums.ServiceCategoryEnum;

public class ProductEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Product-term codes written by setProductTermByCategory, one per group of categories.
	 */
	private static final String CURRENT_CODE = "-";
	private static final String DAY_7_CODE = "week";
	private static final String MONTH_3_CODE = "season";
	private static final String YEAR_1_CODE = "oneYear";
	private static final String YEAR_5_CODE = "fiveYear";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 基准利率
		BasedataEdit referrateF7 = this.getControl("referrate");
		referrateF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String propName = args.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
		switch (propName) {
		case "referrate":
			// When currency or term is missing, a tip is shown and the lookup does not open.
			if (!checkMustInput()) {
				args.setCancel(true);
				return;
			}
			// 币种
			Object currency = getModel().getValue("currency");
			// 期限
			Object productterm = getModel().getValue("productterm");
			// The cast is reached only after checkMustInput has confirmed that currency is
			// non-empty. The rate must match both the currency key and the term code.
			QFilter filter = new QFilter("currency", "=", ((DynamicObject) currency).getPkValue()).and("term","=",productterm);
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
			break;
		}

	}

	public void afterLoadData(EventObject e) {

		Object pageType = this.getView().getFormShowParameter().getCustomParam("pageType");
		// A "change" page only locks the currency. Otherwise, a referenced product is switched to
		// VIEW status.
		boolean isFromChange = Objects.equals(pageType, "change");
		if (isFromChange) {
			// 币种
			this.getView().setEnable(false, "currency");
		} else {
			boolean isRef = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntityType().getName(), this.getModel().getDataEntity().getPkValue());
			if (isRef) {
				// Only the show parameter's status is changed here.
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
			}
		}
	}
	/**
	 * 必录校验
	 */
	private boolean checkMustInput() {
		Object currency = getModel().getValue("currency");
		Object productterm = getModel().getValue("productterm");
		if (EmptyUtil.isEmpty(currency)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“币种”。", "ProductEdit_1", "tmc-ifm-formplugin", new Object[0]));
			return false;
		}
		if (EmptyUtil.isEmpty(productterm)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“产品期限”。", "ProductEdit_0", "tmc-ifm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// 业务类型、分类、期限、币种 ， 清空基准利率
		if ("servicecategory".equals(propName) || "category".equals(propName)
				|| "productterm".equals(propName) || "currency".equals(propName)) {
			// updateView is needed so the cleared rate also disappears from the screen.
			this.getModel().setValue("referrate", null);
			this.getView().updateView("referrate");
		}
		// Only the first change-set entry's new value is used by the branches below.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("servicecategory".equals(propName)) {// 业务类型改变时，改变分类枚举项
			fillComboItems(newValue);
			if (Objects.equals(ServiceCategoryEnum.DEPOSIT.getValue(),
					this.getModel().getValue("servicecategory")))
				setPriceNumMustInput();
		} else if ("floatrate".equals(propName)) {// 是否浮动利率
			// Toggling the floating flag resets both price values, so a price from the old mode is
			// not kept.
			this.getModel().setValue("price_num", 0);
			this.getModel().setValue("price", null);
			DynamicObject product = this.getModel().getDataEntity();
			if (!product.getBoolean("floatrate")) {
				setPriceNumMustInput();
			} else {
				setReferateMustInput();
			}
		} else if ("category".equals(propName)) {// 分类改变，根据分类设置产品期限
			setProductTermByCategory(newValue);
		}
		// Runs after every property change, but setListPrice itself rebuilds the price only for
		// rate-related properties.
		DynamicObject product = this.getModel().getDataEntity();
		if (product.getBoolean("floatrate")) {
			setListPrice(propName);
		}
	}

	/**
	 * 必录基准利率
	 */
	private void setReferateMustInput() {
		FieldEdit fieldEdit = this.getView().getControl("referrate");
		fieldEdit.setMustInput(true);
	}

	/**
	 * 产品价格--->必录(存款产品)
	 */
	private void setPriceNumMustInput() {
		FieldEdit fieldEdit = this.getView().getControl("price_num");
		fieldEdit.setMustInput(true);
	}

	/**
	 * 设置产品期限
	 */
	private void setProductTermByCategory(Object newValue) {
		// 当产品分类为活期/协定存款时,期限默认为'-',其余为7天/3个月/1年/5年
		if (Objects.equals(newValue, ItemCategoryEnum.CURRENT.getValue())
				|| Objects.equals(newValue, ItemCategoryEnum.AGREEMENT.getValue())) {
			// Current and agreement deposits map to "-", notice to week, regular to season, short
			// to oneYear, and medium-long or long to fiveYear. Any other category leaves the term
			// unchanged.
			this.getModel().setValue("productterm", CURRENT_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.NOTICE.getValue())) {
			this.getModel().setValue("productterm", DAY_7_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.REGULAR.getValue())) {
			this.getModel().setValue("productterm", MONTH_3_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.SHORT.getValue())) {
			this.getModel().setValue("productterm", YEAR_1_CODE);
		} else if (Objects.equals(newValue, ItemCategoryEnum.MEDIUM_LONG.getValue())
				|| Objects.equals(newValue, ItemCategoryEnum.LONG.getValue())) {
			this.getModel().setValue("productterm", YEAR_5_CODE);
		}

	}

	/**
	 * 设置标价
	 */
	private void setListPrice(String propName) {
		DynamicObject product = this.getModel().getDataEntity();
		// Only these five properties trigger a rebuild of the price.
		if (Objects.equals(propName, "referrate") || Objects.equals(propName, "floatdirection")
				|| Objects.equals(propName, "floatrate") || Objects.equals(propName, "floatpoints")
				|| Objects.equals(propName, "productterm")) {
			DynamicObject referRate = product.getDynamicObject("referrate");
			String floatDirection = product.getString("floatdirection");
			// 基准利率、浮动方向不为空时，设置产品标价：基准利率编号+浮动方向+浮动点数+bp
			if (referRate != null && EmptyUtil.isNotEmpty(floatDirection)) {
				String listPrice;
				long floatPoints = product.getLong("floatpoints");
				if (floatPoints > 0) {
					String symbol = FloatDirectionEnum.UP.getValue()
							.equals(this.getModel().getValue("floatdirection")) ? "+" : "-";
					listPrice = referRate.getString("number") + symbol + floatPoints + "bp";
				}else {
					listPrice = referRate.getString("number");
				}
				this.getModel().setValue("price", listPrice);
			}
		}
	}

	// 填充枚举值
	private void fillComboItems(Object newValue) {
		ComboEdit combo = this.getControl("category");
		// Items are replaced only for deposit or loan. Any other category leaves the current combo
		// items untouched.
		if (Objects.equals(newValue, ServiceCategoryEnum.DEPOSIT.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToDepositComboItems());
		} else if (Objects.equals(newValue, ServiceCategoryEnum.LOAN.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToLoanComboItems());
		}
		// 设置默认值 ： 存款默认是活期、贷款默认是短期
		Object serviceCategory = this.getModel().getValue("servicecategory");
		if (Objects.equals(serviceCategory, ServiceCategoryEnum.DEPOSIT.getValue())) {
			this.getModel().setValue("category", ItemCategoryEnum.CURRENT.getValue());
		} else if (Objects.equals(serviceCategory, ServiceCategoryEnum.LOAN.getValue())) {
			this.getModel().setValue("category", ItemCategoryEnum.SHORT.getValue());
		}
	}

	/**
	 * A new record gets combo items and a default category from its initial service category.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 单据初始化填充枚举值
		fillComboItems(this.getModel().getValue("servicecategory"));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 业务类型
		Object serviceCategory = this.getModel().getValue("servicecategory");
		ComboEdit combo = this.getControl("category");
		// Only the combo items are rebuilt here, so the bound category value is not reset as
		// fillComboItems would do.
		if (Objects.equals(serviceCategory, ServiceCategoryEnum.DEPOSIT.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToDepositComboItems());
		} else if (Objects.equals(serviceCategory, ServiceCategoryEnum.LOAN.getValue())) {
			combo.setComboItems(ItemCategoryEnum.transToLoanComboItems());
		}
	}

	/**
	 * 将表头字段值填充到新增的分录行，不改变数据变更标识
	 * 
	 * @param newEntryRow 新增的分录行
	 */
	private void fillEntry(int newEntryRow) {
		// The data-changed flag is saved first and restored at the end, so copying header values
		// into the entry row does not mark the form as modified.
		boolean isDataChange = this.getModel().getDataChanged();
		IDataModel model = this.getModel();
		String serviceCategory = model.getDataEntity().getString("servicecategory");
		// Deposit rows copy limit, unit and numeric price. Other rows copy the floating-rate
		// fields and copy the numeric price only when the rate is not floating.
		if (Objects.equals(serviceCategory, ServiceCategoryEnum.DEPOSIT.getValue())) {
			model.setValue("e_initdepositlimit",
					model.getValue("initdepositlimit"), newEntryRow);
			model.setValue("e_convertunit", model.getValue("convertunit"),
					newEntryRow);
			model.setValue("e_price_num",
					model.getValue("price_num"), newEntryRow);
		} else {
			model.setValue("e_floatrate", model.getValue("floatrate"), newEntryRow);
			model.setValue("e_floatdirection", model.getValue("floatdirection"), newEntryRow);
			model.setValue("e_floatpoints", model.getValue("floatpoints"), newEntryRow);
			model.setValue("e_referrate", model.getValue("referrate"), newEntryRow);
			if (!model.getDataEntity().getBoolean("floatrate")) {
				model.setValue("e_price_num",
						model.getValue("price_num"), newEntryRow);
			}
		}
		// These fields are copied whatever the service category.
		model.setValue("e_interestratedays", model.getValue("interestratedays"), newEntryRow);
		model.setValue("e_price", model.getValue("price"), newEntryRow);
		model.setValue("e_effectivedate", model.getValue("effectivedate"), newEntryRow);
		model.setValue("e_comment", model.getValue("comment"), newEntryRow);
		this.getModel().setDataChanged(isDataChange);

	}

}
