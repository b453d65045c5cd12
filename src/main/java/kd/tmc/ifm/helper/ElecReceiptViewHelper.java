/*
 * Opens the electronic receipt list for the given receipt numbers in a new main tab, or shows a
 * tip when there are none.
 */
package kd.tmc.ifm.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单查看
 */
public class ElecReceiptViewHelper {

    /**
     * 在新页签中打开这些回单号的电子回单，没有回单时提示
     */
    public static void openElecView(List<String> receiptNos, IFormView view) {
        // An empty list stops here, so no list opens with an empty in filter.
        if (EmptyUtil.isEmpty(receiptNos)) {
            view.showTipNotification(ResManager.loadKDString("没有可查看的电子回单。", "ElecReceiptViewHelper_0", "tmc-ifm-formplugin"));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        // bos_list hosts the list and ifm_elecreceipt supplies its rows, filtered to the given
        // receipt numbers.
        param.setFormId("bos_list");
        param.setBillFormId("ifm_elecreceipt");
        param.getListFilterParameter().getQFilters().add(new QFilter("receiptno", "in", receiptNos));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
