/*
 * Backs the modal refusal reason dialog that the pay acceptance and transaction handling bills
 * and their lists open on refuse. Clicking btnok sends the reason to the caller as a map under
 * "reason" and closes; closing it any other way returns nothing, so the caller changes nothing.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 退单原因
 *
 */
public class PayAcceptanceBackEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The callers cast the returned data to a HashMap and read its "reason" entry.
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("reason", this.getModel().getValue("reason"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

}
