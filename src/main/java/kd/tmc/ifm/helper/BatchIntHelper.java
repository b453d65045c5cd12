/*
 * Rebuilds a form's interest detail entry from the JSON stored in an entry's intdetail_tag field.
 */
package kd.tmc.ifm.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量结息工具
 */
public class BatchIntHelper {

    /**
     * 将分录的计息明细逐段带到计息明细分录
     */
    public static void loanIntDetailInfo(DynamicObject entry, AbstractFormPlugin plugin, IDataModel model) {
        // Cleared first, so an entry with no detail text leaves the grid empty rather than showing
        // the previous entry's rows.
        model.deleteEntryData("intdetailentry");
        String intDetail = entry.getString("intdetail_tag");
        if (EmptyUtil.isEmpty(intDetail)) {
            return;
        }
        TableValueSetter setter = new TableValueSetter();
        // The field order must match the order of values passed to addRow below.
        for (String field : new String[] {"detailbegindate", "detailenddate", "detailprinciple", "detailrate", "detaildays", "detailamount"}) {
            setter.addField(field);
        }
        for (IntBillDetailInfo detail : JSON.parseObject(intDetail, IntBillInfo.class).getDetails()) {
            setter.addRow(detail.getBeginDate(), detail.getEndDate(), detail.getPrinciple(), detail.getRate(), detail.getDays(), detail.getAmount());
        }
        // Rows are created in one batch and the view is refreshed so the grid shows them.
        model.batchCreateNewEntryRow("intdetailentry", setter);
        plugin.getView().updateView("intdetailentry");
    }
}
