// Stand-in of the host platform: the view of an open form; it records what a person would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageSeq;

    protected final FormShowParameter showParameter;
    protected final MainEntityType type;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Map<String, Boolean> visibles = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    /** A view of the form the parameter names, with the plug-ins its metadata names. */
    public FormView(FormShowParameter showParameter) {
        this(showParameter, showParameter.getFormId(), false);
    }

    /** A view on the entity's schema, with the plug-ins of its form, or of its list. */
    protected FormView(FormShowParameter showParameter, String entity, boolean list) {
        this.showParameter = showParameter;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId("page" + (++pageSeq));
        }
        PAGES.put(showParameter.getPageId(), this);
        type = EntityMetadataCache.getDataEntityType(entity);
        model = new AbstractFormDataModel(type);
        for (String className : list ? type.getListPlugins() : type.getPlugins()) {
            try {
                addPlugin((AbstractFormPlugin) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addDataModelChangeListener(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Runs the events of opening in the host's order: new data without a stored key, else the stored data. */
    public void open() {
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pk == null || showParameter.getStatus() == OperationStatus.ADDNEW) {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(e));
            bindData(e);
        } else {
            loadData(pk);
        }
    }

    /** Loads the stored data, then afterLoadData and the binding events. */
    private void loadData(Object pk) {
        EventObject e = new EventObject(this);
        model.load(pk);
        plugins.forEach(p -> p.afterLoadData(e));
        bindData(e);
    }

    private void bindData(EventObject e) {
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    /** The control of that key, the same one each time; null when the form has none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control newControl(String key) {
        String kind = type.getControls().get(key);
        if (kind != null) {
            return "toolbar".equals(kind) ? new Toolbar() : "label".equals(kind) ? new Label() : "image".equals(kind) ? new Image() : new Control();
        }
        DynamicProperty prop = type.getProperty(key);
        for (DynamicProperty entry : type.getProperties().values()) {
            if (prop == null && "entry".equals(entry.getType())) {
                prop = entry.getItemType().getProperty(key);
            }
        }
        if (prop == null) {
            return null;
        }
        switch (prop.getType()) {
            case "entry":
                return new EntryGrid();
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit();
            case "text":
                if (prop instanceof ComboProp) {
                    ComboEdit combo = new ComboEdit();
                    ((ComboProp) prop).getComboItems().forEach(i -> combo.getComboItems().add(new ComboItem(i.getName(), i.getValue())));
                    return combo;
                }
                return new TextEdit();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public IFormView getParentView() {
        return PAGES.get(showParameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** A shown form whose parameter names no app runs in the app of this form. */
    @Override
    public void showForm(FormShowParameter parameter) {
        // Unlike the platform, which opens the form on the client, this stub opens nothing: it
        // only links the parameter to this page and records it in shownForms.
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(showParameter.getFormId());
        if (parameter.getAppId() == null) {
            parameter.setAppId(showParameter.getAppId());
        }
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // This stub ignores the delay, while the platform keeps the tip on screen for that time.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    /** A confirm box is shown; its answer goes to the listener's plug-in. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // This stub shows no box and ignores the options and types. It only records the text and
        // keeps the listener until answerConfirm is called. The platform shows the box and calls
        // back when the person answers.
        notifications.add("confirm:" + message);
        confirm = listener;
    }

    /** Answers the confirm box shown last. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** What the form notified, each as "tip:", "success:", "error:" or "confirm:" and the text. */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // The state is only recorded here, for isEnable to read. The platform also sends it to the
        // client.
        for (String key : keys) {
            enables.put(key, enable);
        }
    }

    public boolean isEnable(String key) {
        return enables.getOrDefault(key, Boolean.TRUE);
    }

    /** Enables or locks the cells of a row; the row keeps that state. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + row, enable);
        }
    }

    public boolean isEnable(String key, int row) {
        return enables.getOrDefault(key + "#" + row, isEnable(key));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visibles.getOrDefault(key, Boolean.TRUE);
    }

    /**
     * An empty body in this stub. The platform sends the changed values of the form to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * An empty body in this stub. The platform refreshes the control of that key on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form; the opener's plug-in named in the CloseCallBack gets the returned data. */
    @Override
    public void close() {
        closed = true;
        PAGES.remove(getPageId());
        closedCallBack(showParameter, returnData);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Tells the plug-in of the parameter's CloseCallBack that the form it showed closed with that data. */
    public static void closedCallBack(FormShowParameter parameter, Object returnData) {
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) callBack.getPlugin();
            plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), callBack.getActionId(), returnData));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a cancel stops it), the operation, then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = newBeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult();
        }
        OperationResult result = perform(operateKey, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    protected BeforeDoOperationEventArgs newBeforeDoOperationEventArgs(FormOperate operate) {
        return new BeforeDoOperationEventArgs(operate, new ListSelectedRowCollection());
    }

    /**
     * save and the status operations store the form's data; refresh reloads it; a deleteentry operation drops the
     * rows selected in the grids, a donothing one just succeeds; others go to the operation service.
     */
    protected OperationResult perform(String operateKey, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        String kind = type.getOperations().get(operateKey);
        if (kind != null) {
            for (Control control : controls.values()) {
                if ("deleteentry".equals(kind) && control instanceof EntryGrid) {
                    int[] rows = ((EntryGrid) control).getSelectRows();
                    for (int i = rows.length - 1; i >= 0; i--) {
                        model.getEntryEntity(control.getKey()).remove(rows[i]);
                    }
                    ((EntryGrid) control).setSelectRows(new int[0]);
                }
            }
            return succeeded();
        }
        if ("save".equals(operateKey) || Operations.applyStatus(data, operateKey)) {
            Store.save(data);
            model.setDataChanged(false);
            OperationResult result = new OperationResult();
            Operations.success(result, data);
            return result;
        }
        if ("refresh".equals(operateKey)) {
            loadData(data.getPkValue());
            return succeeded();
        }
        return Operations.execute(type.getName(), operateKey, new Object[] {data.getPkValue()}, option);
    }

    protected static OperationResult succeeded() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        // The properties are only merged into a map here, for getControlMetadata to read. The
        // platform applies them to the control on the client.
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(props);
    }

    /** The metadata of the control changed by the plug-ins, such as its "text"; empty when unchanged. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }
}
