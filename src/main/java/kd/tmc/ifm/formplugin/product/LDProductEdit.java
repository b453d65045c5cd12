/*
 * Edit-form plugin for a product record with a reference rate and a clearing center. The
 * reference-rate lookup is limited to the chosen currency. The center lookup is limited to
 * authorized organizations of clearinghouse type. A new record gets the current organization's
 * clearinghouse as its default center. The rate type decides which price fields are mandatory,
 * both on load and whenever it changes. After binding, the service category is locked when the
 * product, or for non-loan products an investment variety with the same number, is referenced
 * elsewhere.
 */
package kd.tmc.ifm.formplugin.product;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.ServiceCategoryEnum;

public class LDProductEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Property path of the financial-org type, used in both the center lookup filter and the
     * default-center query.
     */
    public static final String FINORGTYPE_TYPE = "finorgtype.type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 基准利率
        BasedataEdit rateproductEdit = this.getControl("referrate");
        // This one plugin instance listens to both lookups, and beforeF7Select tells them apart by
        // property name.
        rateproductEdit.addBeforeF7SelectListener(this);
        // 资金清算中心
        BasedataEdit ceter = this.getControl("center");
        ceter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Mandatory marks are set before binding, so they reflect the rate type of the loaded or
        // defaulted record.
        super.beforeBindData(e);
        // 根据利率类型决定字段必录
        setFields();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The reference check runs after binding because it reads the bound status, number and
        // service category.
        checkReference();
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Lookups on any other property get no extra filter.
        switch (key) {
            // 基准利率
            case "referrate":
                setRateProductFilter(evt);
                break;
            case "center":
                setCenterFilter(evt);
                break;
            default:
                break;
        }
    }

    public void setRateProductFilter(BeforeF7SelectEvent evt) {
        // 判断 币种是否为空
        if (getModel().getValue("currency") == null) {
            // Without a currency there is nothing to filter the rates by, so the lookup is
            // cancelled instead of opening unfiltered.
            getView().showTipNotification(ResManager.loadKDString("请先选择“币种”。", "ProductEdit_1", "tmc-ifm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showPara = (ListShowParameter) evt.getFormShowParameter();
        // 获取过滤条件集合
        List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        // 添加过滤条件
        qFilters.add(new QFilter("currency", "=", currency.getLong("id")));
    }

    private void setCenterFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showPara = (ListShowParameter) evt.getFormShowParameter();
        // 获取过滤条件集合
        List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
        // 授权组织
        List<Long> orgIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(), "ifm",
            "ifm_ldproduct", "47150e89000000ac");
        // A null org list adds no org restriction, leaving only the clearinghouse-type filter.
        if (orgIdList != null) {
            qFilters.add(new QFilter("org", "in", orgIdList));
        }
        // 是否资金清算中心
        qFilters.add(new QFilter(FINORGTYPE_TYPE, "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 取维护人的授权结算中心，如果取不到，则不设置默认值
        this.setDefaultCenter();
    }
    
    /**
     * 设置资金清算中心默认值
     */
    private void setDefaultCenter() {
        // A null authorized list is treated as unrestricted, so the default is attempted for any
        // current organization.
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedOrgId("ifm", "ifm_ldproduct");
        long orgId = RequestContext.get().getOrgId();
        // 维护人具有维护权限、或维护人的业务组织正好是某个资金清算中心
        if (orgIdList == null || new HashSet<Long>(orgIdList).contains(orgId)) {
            QFilter clearinghouseFilter = new QFilter(FINORGTYPE_TYPE, "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter[] qFilters = new QFilter[] {clearinghouseFilter, orgFilter};
            // Looks up a clearinghouse-type financial org owned by the current organization. If
            // none exists, the center field stays empty.
            DynamicObject clearinghouse = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,number,name", qFilters);
            if (clearinghouse != null) {
                getModel().setValue("center", clearinghouse);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // 业务类型、币种 ， 清空基准利率
        if ("servicecategory".equals(propName) || "currency".equals(propName)) {
            // The reference-rate lookup depends on currency, so a changed currency or service
            // category would otherwise leave a rate that no longer fits.
            getModel().setValue("referrate", null);
        }
        // 利率类型，设置必录字段
        if ("ratetype".equals(propName)) {
        // 根据利率类型 决定字段必录
            setFields();
        }
    }
    /**
     * 根据利率类型动态设置字段必录
     */
    private void setFields() {
        String rateType = (String)getModel().getValue("ratetype");
        // The two calls are complementary. For a FLOAT rate type, referrate, ratesignbp and
        // ratefloatpoints become mandatory and productprice does not. For any other value,
        // including null, only productprice is mandatory.
        TmcViewInputHelper.registerMustInput(getView(), !InterestTypeEnum.FLOAT.getValue().equals(rateType), new String[] { "productprice"});
        TmcViewInputHelper.registerMustInput(getView(), InterestTypeEnum.FLOAT.getValue().equals(rateType), new String[] { "referrate", "ratesignbp", "ratefloatpoints" });
    }
    private void checkReference() {
        BillShowParameter billShowParameter = (BillShowParameter)getView().getFormShowParameter();
        OperationStatus opStatus = billShowParameter.getStatus();
        // New records cannot be referenced yet, so servicecategory stays editable.
        if(opStatus == OperationStatus.ADDNEW){
            return;
        }
        DynamicObject product = getModel().getDataEntity();
        // If the product itself is unreferenced, a non-loan product also counts as referenced when
        // a cim_investvarieties record with the same number is referenced.
        boolean refrenced = BaseDataRefrenceHelper.isRefrenced(product.getDataEntityType().getName(), product.getPkValue());
        if(!refrenced){
            String serviceCategory = (String)getModel().getValue("servicecategory");
            // 如果为贷款的产品,不需要判断投资品种是否被引用
            if(!StringUtils.equals(serviceCategory, ServiceCategoryEnum.LOAN.getValue())){
                String number = (String)getModel().getValue("number");
                DynamicObject investVarieties = TmcDataServiceHelper.loadSingle("cim_investvarieties", "id",
                    new QFilter("number", "=", number).toArray());
                if(EmptyUtil.isNoEmpty(investVarieties)){
                    refrenced = BaseDataRefrenceHelper.isRefrenced(investVarieties.getDataEntityType().getName(), investVarieties.getPkValue());
                }
            }
        }
        // The service category is editable only when neither the product nor its matching
        // investment variety is referenced.
        this.getView().setEnable(!refrenced, "servicecategory");
    }
}
