// Replacement of the suite's common library: filling and marking a form's fields.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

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
}
