// Stand-in of the host platform: the view of an open list of a bill entity; its rows come from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Operations;
import kd.bos.standin.Query;

public class ListView extends FormView {

    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    /** A list of the parameter's bill form, with the list plug-ins and the filter columns its schema names. */
    public ListView(ListShowParameter showParameter) {
        super(showParameter, showParameter.getBillFormId(), true);
        for (String field : type.getFilterColumns()) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            DynamicProperty prop = type.getProperty(field);
            if (prop instanceof ComboProp) {
                ((ComboProp) prop).getComboItems().forEach(i -> column.getComboItems().add(new ComboItem(i.getName(), i.getValue())));
            }
            filterColumns.add(column);
        }
    }

    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    public List<AbstractListPlugin> getListPlugins() {
        return plugins.stream().filter(p -> p instanceof AbstractListPlugin).map(p -> (AbstractListPlugin) p).collect(Collectors.toList());
    }

    /** Runs the events of opening: initialize, registerListener, filterContainerInit, then the query. */
    @Override
    public void open() {
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        getListPlugins().forEach(p -> p.filterContainerInit(args));
        refresh();
    }

    /**
     * Queries the bill entity again: the list parameter's filters, those the plug-ins add in setFilter, and the
     * main-org filter (the user's orgs on an entity with an org) unless a plug-in dropped it.
     */
    public void refresh() {
        ListFilterParameter listFilter = ((ListShowParameter) showParameter).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
        if (listFilter.getFilter() != null) {
            filters.add(listFilter.getFilter());
        }
        List<Long> orgIds = type.getProperty("org") == null ? null : PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), showParameter.getAppId(), getBillFormId(), "47150e89000000ac");
        SetFilterEvent event = new SetFilterEvent(this, filters, orgIds == null ? null : new QFilter("org", "in", orgIds));
        getListPlugins().forEach(p -> p.setFilter(event));
        if (event.getMainOrgQFilter() != null) {
            filters.add(event.getMainOrgQFilter());
        }
        rows = Query.load(getBillFormId(), filters.toArray(new QFilter[0]));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** Selects rows by their bills' keys, a key once per row; the first becomes the current row. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentRow() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.newControl(key);
    }

    @Override
    protected BeforeDoOperationEventArgs newBeforeDoOperationEventArgs(FormOperate operate) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(selectedRows);
        return new BeforeDoOperationEventArgs(operate, selected);
    }

    /** refresh re-runs the query; other operations act on the selected bills. */
    @Override
    protected OperationResult perform(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return succeeded();
        }
        Object[] pks = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
        return Operations.execute(getBillFormId(), operateKey, pks, option);
    }
}
