/*
 * Backs the modal settings form for large fund monitoring, opened by the monitoring widget. It
 * offers the same business type choices as the widget, without type "1", and locks saving when
 * opened read-only. A successful save sends "ok" to the caller and closes, which prompts the
 * caller to reload its list.
 */
package kd.tmc.ifm.formplugin.home;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 大额资金监控设置
 *
 */
public class LargeFundSetupEdit extends AbstractFormPlugin {

    /**
     * 内转业务类型
     */
    private static final String BIZTYPE_INNER_TRANSFER = "1";
    @Override
    public void beforeBindData(EventObject e) {
        // 移除内转业务类型选项
        MainEntityType transdetail = EntityMetadataCache.getDataEntityType("ifm_transdetail");
        ComboProp prop = (ComboProp) transdetail.getProperties().get("biztype");
        List<ComboItem> items = prop.getComboItems().stream()
                .filter(i -> !i.getValue().equals(BIZTYPE_INNER_TRANSFER))
                .map(v -> new ComboItem(v.getName(), v.getValue()))
                .collect(Collectors.toList());
        ((ComboEdit) this.getControl("biztype")).setComboItems(items);
        // The caller opens this form in VIEW status when the user lacks the setup permission, so
        // disabling save keeps it read-only.
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            // 状态为“查看”界面不可保存
            this.getView().setEnable(false, "save");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String opKey = eventArgs.getOperateKey();
        OperationResult result = eventArgs.getOperationResult();
        // Only a successful save replies to the parent. The "ok" value is what the parent's close
        // callback checks before it refreshes.
        if ("save".equals(opKey) && result != null && result.isSuccess()) {
            this.getView().returnDataToParent("ok");
            this.getView().close();
        }
    }

}
