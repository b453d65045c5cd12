package kd.tmc.ifm.formplugin.intobject;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 计息对象维护基础插件
 */
public abstract class IntObjectBaseEdit extends AbstractBasePlugIn {

    /**
     * 启用后锁定的字段
     */
    protected static final String[] ENABLE_KEYS = {"org", "accountorg", "intobjects", "intinneracct", "currency", "referrate", "startintdate"};

    /**
     * 启用后隐藏的按钮
     */
    protected static final String[] VISIBLE_KEYS = {"bar_save"};
}
