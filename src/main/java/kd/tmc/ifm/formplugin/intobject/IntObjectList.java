/*
 * List plugin for internal interest objects. The "trackinner" operation opens the inner account of
 * the first selected record as a read-only form in a new main tab. It also tells the shared base
 * list its business type and batch entity.
 */
package kd.tmc.ifm.formplugin.intobject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

public class IntObjectList extends AbstractIntObjectList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "trackinner":
                // getSelectedId comes from the base list. With nothing selected the operation ends
                // silently.
                Long selectedId = getSelectedId();
                if (EmptyUtil.isEmpty(selectedId)) {
                    return;
                }
                trackInnerAccountBase(args);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the first selected row of billlistap and reloads its intobjects. If that collection is
     * empty, it shows a tip and opens nothing. Otherwise it shows the ifm_inneracct form for the
     * first entry's basedata key in VIEW status.
     */
    private void trackInnerAccountBase(AfterDoOperationEventArgs args) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,intobjects",
                new QFilter[] {new QFilter("id", "=", id)});
        DynamicObjectCollection intObjects = intObject.getDynamicObjectCollection("intobjects");
        if (EmptyUtil.isEmpty(intObjects)) {
            this.getView().showTipNotification(ResManager.loadKDString("计息对象值为空，请检查。", "ExtIntObjectList_2", "tmc-ifm-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(intObjects.get(0).getDynamicObject("fbasedataid").getPkValue());
        showParameter.setFormId("ifm_inneracct");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public String getBizType() {
        return IntObjectTypeEnum.INTERNAL.getValue();
    }

    @Override
    public String getBatchEntityName() {
        return "ifm_intobjectbatch";
    }
}
