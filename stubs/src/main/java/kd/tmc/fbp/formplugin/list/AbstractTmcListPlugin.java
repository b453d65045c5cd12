// Replacement of the suite's common library: the base of the suite's list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The bill entity the list shows. */
    public String getDataEntityName() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    /** The permission item of viewing the list. */
    public String getPermissionItem() {
        return "47150e89000000ac";
    }
}
