/*
 * Limits an interest object list to the subclass's business type and, after the batchnew
 * operation, opens the subclass's batch entity as a modal add-new form.
 */
package kd.tmc.ifm.formplugin.intobject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 计息对象列表基础插件：按业务类型过滤，批量新增
 */
public abstract class AbstractIntObjectList extends AbstractTmcBillBaseList {

    /**
     * 计息对象业务类型
     */
    public abstract String getBizType();

    /**
     * 批量新增的实体标识
     */
    public abstract String getBatchEntityName();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after the base filters, so every row shown has the subclass's biztype.
        e.getQFilters().add(new QFilter("biztype", "=", getBizType()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 批量新增
        if ("batchnew".equals(args.getOperateKey())) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(getBatchEntityName());
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback key batchnew identifies this form when it closes, so a
            // closedCallBack handler can match it.
            showParameter.setCloseCallBack(new CloseCallBack(this, "batchnew"));
            this.getView().showForm(showParameter);
        }
    }
}
