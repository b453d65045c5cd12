package kd.tmc.ifm.formplugin.common;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 汇率编辑界面插件基类
 */
public class ExchangeRateEdit extends AbstractFormPlugin {
}
