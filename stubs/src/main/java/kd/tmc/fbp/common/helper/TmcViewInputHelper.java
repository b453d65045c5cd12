// Replacement of the suite's common library: filling and marking a form's fields.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    /** Replaces the entry's rows with one row per map, the map's keys being the fields. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /** Adds one row per map to the entry, after removing its rows when clear is true. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows, boolean clear) {
        if (clear) {
            model.deleteEntryData(entryKey);
        }
        TableValueSetter setter = new TableValueSetter();
        List<String> fields = new ArrayList<>();
        rows.forEach(row -> row.keySet().stream().filter(k -> !fields.contains(k)).forEach(fields::add));
        fields.forEach(setter::addField);
        rows.forEach(row -> setter.addRow(fields.stream().map(row::get).toArray()));
        model.batchCreateNewEntryRow(entryKey, setter);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            ((FieldEdit) view.getControl(key)).setMustInput(mustInput);
        }
    }

    /** False, with a tip naming the fields, when any of the fields is empty. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        String empty = Stream.of(keys).filter(k -> EmptyUtil.isEmpty(model.getValue(k))).collect(Collectors.joining("、"));
        if (empty.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请先填写：%s。", "TmcViewInputHelper_0", "tmc-fbp-common", empty));
        return false;
    }

    /** Empties the fields without telling the plug-ins. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        model.beginInit();
        for (String key : keys) {
            model.setValue(key, null);
        }
        model.endInit();
    }

    /** Sets a field without telling the plug-ins. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
    }

    /** Sets a field of a row without telling the plug-ins. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
    }

    /** Sets a field leaving the model's changed flag as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    /** Offers only these values in the combo, in this order, with their captions from the form's schema. */
    public static void resetComboItems(List<String> values, String key, IFormView view) {
        ComboProp prop = (ComboProp) view.getModel().getDataEntityType().getProperty(key);
        List<ComboItem> items = new ArrayList<>();
        for (String value : values) {
            prop.getComboItems().stream().filter(i -> i.getValue().equals(value)).forEach(i -> items.add(new ComboItem(i.getName(), value)));
        }
        ((ComboEdit) view.getControl(key)).setComboItems(items);
    }

    /** Sets the fields, the map's keys, telling no plug-in of the changes. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        model.beginInit();
        values.forEach(model::setValue);
        model.endInit();
        values.keySet().forEach(view::updateView);
    }
}
