/*
 * List plugin for third-party interest objects, built on AbstractIntObjectList. It supplies the
 * batch entity and business type to the base class and reports the outcome of a batch creation. It
 * also adds a trackinner operation that opens the bank account linked to the selected record. The
 * edit form's batchsave returns partsave or allsave, and closedCallBack turns that value into a
 * notice.
 */
package kd.tmc.ifm.formplugin.extintobject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.formplugin.intobject.AbstractIntObjectList;

/**
* desc: 第三方计息对象维护列表插件
**/
public class ExtIntBeaObjectList extends AbstractIntObjectList {

    /**
     * 获取批量新增的实体标识
     * @return 实体
     */
    @Override
    public String getBatchEntityName(){
        return "ifm_bankacctintbatch";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // 批量新增单据的回调事件
        if(StringUtils.equals(actionId, "batchnew") && EmptyUtil.isNoEmpty(returnData)){
            String saveFlag = returnData.toString();
            if(StringUtils.equals(saveFlag, "partsave")){
                this.getView().showSuccessNotification(ResManager.loadKDString("已存在部分计息对象，未重复部分已保存启用。", "ExtIntObjectList_0", "tmc-ifm-formplugin", new Object[0]));
            }else{
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExtIntObjectList_1", "tmc-ifm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("trackinner".equals(operateKey)) {
            // trackinner does nothing unless a selected id is available.
            Long selectedId = this.getSelectedId();
            if (EmptyUtil.isEmpty(selectedId)) {
                return;
            }
            this.trackInnerAccountBase();
        }
    }

    private void trackInnerAccountBase(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only the first selected row is followed, and only the first entry of its intobjects is
        // opened.
        Long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_bankacctintobject", "id,intobjects",
                new QFilter[]{new QFilter("id", "=", id)});
        DynamicObjectCollection intObjects = intObject.getDynamicObjectCollection("intobjects");
        if(EmptyUtil.isEmpty(intObjects)) {
            this.getView().showTipNotification(ResManager.loadKDString("计息对象值为空，请检查。", "ExtIntObjectList_2", "tmc-ifm-formplugin", new Object[0]));
            return;
        }
        //调转至银行账户界面
        BaseShowParameter showParameter = new BaseShowParameter();
        // The linked account opens read-only as a bd_accountbanks form in a new main tab.
        showParameter.setPkId(intObjects.get(0).getDynamicObject("fbasedataid").getPkValue());
        showParameter.setFormId("bd_accountbanks");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public String getBizType(){
        // Identifies this list to the base class as the bank-account interest object type.
        return IntObjectTypeEnum.BANKACCT.getValue();
    }
}
