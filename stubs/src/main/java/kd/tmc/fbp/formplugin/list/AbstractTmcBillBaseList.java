// Replacement of the suite's common library: the base of the suite's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {

    /** The key of the list's current row; null when none. */
    public Long getSelectedId() {
        ListSelectedRow row = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo();
        return row == null ? null : (Long) row.getPrimaryKeyValue();
    }
}
