/*
 * Restricts the interest bill list to one business type by appending the subclass's filter after
 * the base list filters are set.
 */
package kd.tmc.ifm.formplugin.interest;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 结息单列表基础插件：按业务类型过滤
 */
public abstract class AbstractCurrentIntBillList extends AbstractTmcBillBaseList {

    /**
     * 业务类型过滤条件
     */
    abstract public QFilter getBizTypeFilter();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Appended after super so the base filters stay and this one narrows them further.
        e.getQFilters().add(getBizTypeFilter());
    }
}
