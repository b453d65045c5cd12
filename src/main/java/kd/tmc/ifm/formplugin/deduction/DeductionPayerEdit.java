/*
 * Backs the modal payer dialog that the deduction bill opens from its payer label. A new form
 * takes each custom parameter the bill passes into the field of that name. Clicking btnok sends
 * the fields the bill reads back, basedata as their keys, to the caller as a map and closes;
 * closing it any other way returns nothing.
 */
package kd.tmc.ifm.formplugin.deduction;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 支出信息
 *
 */
public class DeductionPayerEdit extends AbstractFormPlugin {

    /**
     * The fields the bill's setPayerInfo reads; scorg is shown but not returned.
     */
    protected String[] getReturnFields() {
        return new String[] {"paybankaccount", "paybank", "openorg"};
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Basedata params come as keys or as objects; the model takes either.
        this.getView().getFormShowParameter().getCustomParams().forEach((key, value) -> this.getModel().setValue(key, value));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>();
            for (String field : getReturnFields()) {
                Object value = this.getModel().getValue(field);
                returnData.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

}
