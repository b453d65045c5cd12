/*
 * Filters the interest batch list and routes its actions. setFilter drops the main-org filter and
 * keeps only PREINT business-type records. It then picks loan ("preint") or deposit ("currentint")
 * interest type, either from the "viewparam" custom parameter or, when that is missing, from the
 * parent and grandparent pages. Last, it limits the list to authorized settlement centers.
 * beforeShowBill opens an existing record in the loan or deposit batch form according to its
 * stored interest type. beforeDoOperation refuses submit, unsubmit, audit and unaudit when more
 * than one record is selected.
 */
package kd.tmc.ifm.formplugin.preint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.ifm.enums.BillTypeEnum;

public class PreIntBillBatchList extends AbstractTmcListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // With no main-org filter, which rows are visible depends only on the biztype,
        // interest-type and settlement-center filters added below.
        e.setMainOrgQFilter(null); // 取消主组织过滤条件
        // 计息单据 过滤条件
        e.getQFilters().add(new QFilter("biztype", "=", BillTypeEnum.PREINT.getValue()));
        // The interest-type filter must be added before the center filter, because
        // addBankCenterFilter skips its own filter if any filter already in the list uses the
        // center field.
        addViewParamFilter(e);
        addBankCenterFilter(e);
    }

    private void addViewParamFilter(SetFilterEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获得列表打开模式
        String viewParam = (String)parameter.getCustomParams().get("viewparam");
        QFilter qfilter;
        // Only the exact value "ifm#loanpreint" selects loan interest. Any other value, including
        // null, starts as deposit ("currentint") and may be overridden by the parent-page checks
        // below.
        if (StringUtils.equals(viewParam, "ifm#loanpreint")) {
            qfilter = new QFilter("interesttype", "=", "preint");
        } else {
            qfilter = new QFilter("interesttype", "=", "currentint");
        }
        // The parent view is fetched without its plugins and is null when the list has no parent
        // page, in which case the default filter above is kept.
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // The page-chain fallback runs only when no viewparam was passed, so an explicit viewparam
        // always wins.
        if(viewParam == null && parentView != null){
            FormShowParameter paParameter = parentView.getFormShowParameter();
            if(paParameter != null && "ifm_loanbill".equals(paParameter.getParentFormId())){
                qfilter = new QFilter("interesttype", "=", "preint"); //如果是从贷款单预计利息分摊批量页面新增或查看,打开该列表因为没有viewParam,所以需要根据其父页面的父页面进来标志显示贷款预计利息分摊批次界面
            }else{
                // When the parent's parent form is not the loan bill, the code climbs one more
                // level to the grandparent and checks its list bill form id instead.
                parentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
                if(parentView != null && parentView.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter lsp = (ListShowParameter) parentView.getFormShowParameter();
                    if ("ifm_loanbill".equals(lsp.getBillFormId())){
                        qfilter = new QFilter("interesttype", "=", "preint");    //如果是贷款单过来的，则始终显示贷款预计利息计息批次
                    }
                }
            }
        }
        e.getQFilters().add(qfilter);
    }

	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		ListView source = (ListView) e.getSource();
		BillShowParameter billShowParameter = e.getParameter();
		// Forms whose id starts with "ifm_" may be redirected to the loan or deposit batch form.
		// Any other form id is replaced with the list's own bill form id.
		if (billShowParameter.getFormId().startsWith("ifm_")) {
			// 预计单据 区分 贷款预计单据 、存款预计单据
			if(OperationStatus.EDIT == e.getParameter().getStatus() || OperationStatus.VIEW == e.getParameter().getStatus()){
				// Only EDIT and VIEW carry an existing primary key to look up, so ADDNEW keeps its
				// original form id.
				Long id = (Long) e.getParameter().getPkId();
				// Only the interesttype field is loaded, which is enough to choose the target
				// form.
				DynamicObject preBill = TmcDataServiceHelper.loadSingle(id, "ifm_intbill_batch_pre", "interesttype");
				// "preint" opens the loan batch form (_l). Every other value, including empty,
				// opens the deposit form (_c).
				if("preint".equals(preBill.getString("interesttype"))){
					e.getParameter().setFormId("ifm_preintbill_batch_l");
				}else{
					e.getParameter().setFormId("ifm_preintbill_batch_c");
				}
			}
		} else {
			// 业务单据，使用列表对应的单据主数据类型
			billShowParameter.setFormId(source.getBillFormId());
		}
	}
	// 单独处理 提交、审核、操作
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		List<String> singleOps = Arrays.asList("submit", "unsubmit", "audit", "unaudit");
		// Collecting primary keys into a set counts distinct records rather than rows, so several
		// selected rows of one record still count as one.
		Set<Object> selectedPks = args.getListSelectedData().stream()
				.map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toSet());
		// Example: two rows of the same bill give a set size of 1 and the audit proceeds, while
		// two different bills give size 2 and the operation is cancelled. An already-cancelled
		// operation is not re-notified.
		if (!args.isCancel() && singleOps.contains(operate.getOperateKey()) && selectedPks.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("不支持批量操作。", "IntBillBatchList_0", "tmc-ifm-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}
	/** 取授权的结算中心字段编码 */
	protected String getBankCenterField() {
	    // This value serves both as the property matched in the duplicate check and as the field
	    // of the "in" filter, so an override changes both together.
	    return "settlecenter.id";
	}
	private void addBankCenterFilter(SetFilterEvent e) {
	    // 获取已授权结算中心
	    Set<Long> bankIds = getAuthorizedBankCenterIds();
	    /**  判断是否有重复，重复则不做处理 */
	    List<QFilter> filters = e.getQFilters();
	    // The match is an exact string comparison of the filter's property against the center
	    // field path.
	    for(QFilter fi :filters){
	        if(fi.getProperty().equals(getBankCenterField())){
	            return;
	        }
	    }
	    // When no centers are returned (no app id, or none authorized), the empty "in" shows no rows.
	    QFilter filter = new QFilter(getBankCenterField(), "in", bankIds);
	    e.getQFilters().add(filter);
	}

	/**
	 * 获取已授权的结算中心
	 */
	private Set<Long> getAuthorizedBankCenterIds() {
	    // The app id comes from the list's show parameter. Without it the permission lookup is
	    // skipped and an empty set is returned.
	    String appId = this.getView().getFormShowParameter().getAppId();
	    if(EmptyUtil.isNoEmpty(appId)){
	        return SettleCenterHelper.hasPermissionSettleCenter(appId, this.getDataEntityName(), getPermissionItem());
	    } else {
	        return Collections.emptySet();
	    }
	}
}
