// Replacement of the suite's common library: an org's accounting data.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** The base currency of the org's account book; null without one. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "basecurrency", new QFilter("org", "=", orgId).toArray());
        return book == null ? null : book.getDynamicObject("basecurrency");
    }
}
