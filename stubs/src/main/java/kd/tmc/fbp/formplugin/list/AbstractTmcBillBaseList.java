// Replacement of the suite's common library: the base of the suite's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {

    /** The key of the list's current row; null when none. */
    public Long getSelectedId() {
        ListSelectedRow row = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo();
        return row == null ? null : (Long) row.getPrimaryKeyValue();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /** The distinct keys of the list's selected rows; null when none is selected. */
    public List<Long> getSelectedIdList() {
        List<Long> ids = getSelectedRows().stream()
                .map(r -> (Long) r.getPrimaryKeyValue()).distinct().collect(Collectors.toList());
        return ids.isEmpty() ? null : ids;
    }
}
