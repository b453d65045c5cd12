// Stand-in of the host platform: the grid of a list, with its selected and current rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(((ListView) getView()).getSelectedRows());
        return rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) getView()).getCurrentRow();
    }

    public void refreshData() {
        ((ListView) getView()).refresh();
    }

    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }
}
