/*
 * Fills a new batch interest bill from the wizard result passed as the navparam custom parameter,
 * then lets the subclass load the detail entries.
 */
package kd.tmc.ifm.formplugin.interest;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量结息单基础插件：新增时按结息向导的结果带出利息来源、结息日期与分录
 */
public abstract class AbstractIntBillBatchEdit extends AbstractFormPlugin {

    /**
     * 按结息向导的结果填充分录
     */
    public abstract void loadIntDetail();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject navParam = (JSONObject) this.getView().getFormShowParameter().getCustomParam("navparam");
        // Without navparam the interest source and business date stay as created, but
        // loadIntDetail still runs.
        if (navParam != null) {
            this.getModel().setValue("intsource", navParam.getString("intsource"));
            // endintdate is read from the wizard map as a date and becomes the business date.
            this.getModel().setValue("bizdate", navParam.getDate("endintdate"));
        }
        this.loadIntDetail();
    }
}
