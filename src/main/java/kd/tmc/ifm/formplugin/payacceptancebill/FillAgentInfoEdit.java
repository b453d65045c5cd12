/*
 * Backs the page that the pay acceptance bill list opens in a new tab to fill the agent payment
 * information of the bills that passed its checks, passed as the custom parameter "ids".
 * Clicking btnok writes the chosen bank category, institution and account onto those bills,
 * saves and submits them, and on success sends true to the list, which refreshes, and closes.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 填写代付信息
 *
 */
public class FillAgentInfoEdit extends AbstractFormPlugin {

    private static final String[] AGENT_FIELDS = {"agentfinorgcat", "agentfinorg", "agentpayeraccount"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("ifm_payacceptancebill"));
        for (DynamicObject bill : bills) {
            for (String field : AGENT_FIELDS) {
                bill.set(field, this.getModel().getValue(field));
            }
        }
        // The bills are stored as changed, then submitted; the list refreshes only after a success.
        OperationResult result = TmcOperateServiceHelper.execOperate("submit", "ifm_payacceptancebill", bills, OperateOption.create());
        if (result.isSuccess()) {
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

}
