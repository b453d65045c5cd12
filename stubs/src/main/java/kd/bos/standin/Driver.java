// Stand-in of the host platform: acts on an open form as a person would.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Driver {

    private final FormView view;

    private Driver(FormView view) {
        this.view = view;
    }

    /** Opens the form the parameter names and runs its opening events. */
    public static Driver open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        view.open();
        return new Driver(view);
    }

    /** Opens a form in that status, on the stored object of that key when there is one. */
    public static Driver open(String formId, OperationStatus status, Object pkId, String appId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        parameter.setAppId(appId);
        return open(parameter);
    }

    /** Opens a list: its filter panel is built, then its rows are queried. */
    public static Driver openList(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        view.open();
        return new Driver(view);
    }

    public static Driver openList(String billFormId, String appId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setAppId(appId);
        return openList(parameter);
    }

    private ListView list() {
        return (ListView) view;
    }

    /** The keys of the list's rows. */
    public List<Object> getRowKeys() {
        return list().getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    public void select(Object... pks) {
        list().select(pks);
    }

    /** Applies a column of the list's filter panel; the filters the plug-ins add for it. */
    public List<QFilter> applyFilterColumn(String fieldName) {
        FilterColumn column = list().getFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().get();
        SetFilterEvent event = new SetFilterEvent(column, new ArrayList<>(), null);
        list().getListPlugins().forEach(p -> p.filterColumnSetFilter(event));
        return event.getQFilters();
    }

    /** Opens an F7 list from the filter panel; the filters the plug-ins add for it. */
    public List<QFilter> openFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, fieldName);
        list().getListPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
        return event.getQfilters();
    }

    /** Opens a bill from the list: beforeShowBill may change the parameter, then the bill is shown. */
    public BillShowParameter showBill(String formId, OperationStatus status, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, parameter);
        list().getListPlugins().forEach(p -> p.beforeShowBill(event));
        view.showForm(parameter);
        return parameter;
    }

    public FormView getView() {
        return view;
    }

    public void setValue(String key, Object value) {
        view.getModel().setValue(key, value);
    }

    public void click(String key) {
        Control control = view.getControl(key);
        new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(new EventObject(control)));
    }

    /**
     * Clicks an item of a toolbar: the listeners' beforeItemClick may cancel it; else itemClick, then the operation
     * the schema binds to the item, on the form or on the list's selected rows.
     */
    public void clickItem(String toolbarKey, String itemKey) {
        Toolbar toolbar = view.getControl(toolbarKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey)));
        String operateKey = view.getModel().getDataEntityType().getItems().get(itemKey);
        if (operateKey != null) {
            view.invokeOperation(operateKey);
        }
    }

    /** Answers the confirm box the form showed last. */
    public void answerConfirm(MessageBoxResult result) {
        view.answerConfirm(result);
    }

    /** Focuses a row of an entry: fields of the entry are then set on it. */
    public void focusRow(String entryKey, int row) {
        view.getModel().setEntryCurrentRowIndex(entryKey, row);
    }

    /** Clicks a row of an entry's grid: it becomes the current row, then the grid's listeners are told. */
    public void clickRow(String entryKey, int row) {
        focusRow(entryKey, row);
        EntryGrid grid = view.getControl(entryKey);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(new RowClickEvent(grid, row)));
    }

    /** Selects rows of an entry's grid. */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) view.getControl(entryKey)).setSelectRows(rows);
    }

    /** Sets a field of an entry row: the row becomes the current row first, as a person's edit focuses it. */
    public void setValue(String key, Object value, int row) {
        focusRow(view.getModel().getEntryOf(key).getName(), row);
        view.getModel().setValue(key, value, row);
    }

    /** Views the basedata of a field, of the current row in an entry: unless a listener cancels, its form opens read-only. */
    public void viewDetail(String key) {
        BasedataEdit edit = view.getControl(key);
        Object pkId = ((DynamicObject) view.getModel().getValue(key)).getPkValue();
        BeforeF7ViewDetailEvent evt = new BeforeF7ViewDetailEvent(edit, pkId);
        new ArrayList<>(edit.getBeforeF7ViewDetailListeners()).forEach(l -> l.accept(evt));
        if (!evt.isCancel()) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(property(key).getRefEntity());
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
            view.showForm(parameter);
        }
    }

    private DynamicProperty property(String key) {
        DynamicProperty entry = view.getModel().getEntryOf(key);
        return (entry == null ? view.getModel().getDataEntityType() : entry.getItemType()).getProperty(key);
    }

    public OperationResult operate(String operateKey) {
        return view.invokeOperation(operateKey);
    }

    /** Opens the F7 list of a basedata field: its listeners run; the list's parameter, or null when cancelled. */
    public ListShowParameter openF7(String key) {
        BasedataEdit edit = view.getControl(key);
        DynamicProperty entry = view.getModel().getEntryOf(key);
        DynamicProperty prop = property(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(prop.getRefEntity());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, parameter,
                entry == null ? 0 : view.getModel().getEntryCurrentRowIndex(entry.getName()));
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(evt);
        }
        return evt.isCancel() ? null : parameter;
    }

    /** Clicks the hyperlink of a field in a row of its entry's grid. */
    public void clickHyperLink(String key, int row) {
        EntryGrid grid = view.getControl(view.getModel().getEntryOf(key).getName());
        new ArrayList<>(grid.getHyperLinkClickListeners()).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(grid, key, row)));
    }

    /** The forms this form showed, the last one last. */
    public List<FormShowParameter> getShownForms() {
        return view.getShownForms();
    }

    public FormShowParameter getLastShown() {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Opens a form this form showed, as the host would. */
    public Driver openShown(FormShowParameter shown) {
        return open(shown);
    }

    /** Closes a form this form showed, without opening it, returning that data to this form. */
    public void closeShown(FormShowParameter shown, Object returnData) {
        FormView.closedCallBack(shown, returnData);
    }

    /** Closes the form; unless a plug-in's beforeClosed turns the check off, changed data asks to confirm and it stays open. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(view);
        view.getPlugins().forEach(p -> p.beforeClosed(event));
        if (event.isCheckDataChange() && view.getModel().getDataChanged()) {
            view.getNotifications().add("confirm:内容已修改，是否不保存直接关闭？");
            return;
        }
        view.close();
    }

    /** Sorts the list by a column, as "bizdate desc". */
    public void sortList(String sortInfo) {
        ((BillList) view.getControl("billlistap")).getEntryState().setSortInfo(sortInfo);
    }
}
