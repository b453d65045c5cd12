/*
 * Keeps resource ids with their default texts for form plugins; loadKDString loads the text from
 * tmc-ifm-formplugin and passes the arguments on, for example a bill number into the %s.
 */
package kd.tmc.ifm.formplugin.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 界面插件的多语言文本
 */
public enum IfmFormResourceEnum {

    TransHandleBillList_2("TransHandleBillList_2", "单据%s修改日期失败。");

    private final String resourceId;
    private final String description;

    IfmFormResourceEnum(String resourceId, String description) {
        this.resourceId = resourceId;
        this.description = description;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(description, resourceId, "tmc-ifm-formplugin", args);
    }
}
