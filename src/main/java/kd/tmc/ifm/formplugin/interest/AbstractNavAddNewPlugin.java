/*
 * Drives the interest settlement wizard: it fills organization, currency, interest source and end
 * date from the caller, limits the interest object picker to settleable objects, and on the next
 * operation calculates interest, validates and hands the result to the parent. The subclass
 * supplies the calculation and the last interest date field. The two steps share the page cache:
 * beforeDoOperation stores the calculation as JSON under calcIntResult, and afterDoOperation reads
 * it back only when the operation succeeded. Both the entity queried and the object type follow
 * the interest source: inner account uses ifm_intobject and internal, any other source
 * ifm_extintobject and external.
 */
package kd.tmc.ifm.formplugin.interest;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.enums.IntSourceEnum;

/**
 * 结息向导：按组织、币种与结息日期选取计息对象，计算利息并校验，下一步时返回父界面
 */
public abstract class AbstractNavAddNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 计算利息：计息对象id - 利息
     */
    protected abstract Map<Object, IntBillInfo> calcInterest();

    /**
     * 计息对象的上次结息日字段
     */
    protected abstract String getIntDateField();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit intObject = this.getControl("intobject");
        // Registering here lets beforeF7Select add the settleable object filter whenever the
        // intobject picker opens.
        intObject.addBeforeF7SelectListener(this);
    }

    /**
     * 父界面传入的利息来源、结息日期、组织与币种
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<?, ?> params = (Map<?, ?>) this.getView().getFormShowParameter().getCustomParam("initParams");
        if (params == null) {
            // Opened without initParams, the wizard keeps its default values.
            return;
        }
        this.getModel().setValue("intsource", params.get("intsource"));
        this.getModel().setValue("endintdate", params.get("bizdate"));
        // orgs and currencys go into the multi-select company and currency fields that
        // getBaseDataIds reads.
        this.getModel().setValue("company", params.get("orgs"));
        this.getModel().setValue("currency", params.get("currencys"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("intobject".equals(evt.getProperty().getName())) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(this.getIntObjectFilter());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("next".equals(((FormOperate) args.getSource()).getOperateKey())) {
            // Interest is computed before validation because validate also rejects an empty
            // result.
            Map<Object, IntBillInfo> calcInterests = this.calcInterest();
            this.validate(args, calcInterests);
            if (!args.isCancel()) {
                // Cached only when validation passed; afterDoOperation forwards this key to the
                // parent.
                this.getPageCache().put("calcIntResult", JSON.toJSONString(calcInterests));
            }
        }
    }

    /**
     * 下一步：返回利息来源、计息对象及其利息、结息日期，关闭向导
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Returns data only when next succeeded, so a cancelled operation leaves the wizard open.
        if ("next".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Map<String, Object> navParam = new HashMap<>(8);
            navParam.put("intsource", this.getModel().getValue("intsource"));
            navParam.put("objecttype", this.getObjectType());
            // Object ids are sent as a JSON array; getIntObjects runs its query again here, so an
            // empty selection sends every object that currently matches the filter.
            navParam.put("intObjects", JSON.toJSONString(this.getIntObjects().stream().map(DynamicObject::getPkValue).collect(Collectors.toList())));
            navParam.put("calcIntResult", this.getPageCache().get("calcIntResult"));
            // The end date goes as an eight-digit yyyyMMdd string.
            navParam.put("endintdate", DateUtils.formatString((Date) this.getModel().getValue("endintdate"), "yyyyMMdd"));
            // This class only reads endBalances from the page cache and never writes it.
            navParam.put("endBalances", this.getPageCache().get("endBalances"));
            this.getView().returnDataToParent(navParam);
            this.getView().close();
        }
    }

    /**
     * 校验：须有计息对象，且有利息
     */
    protected void validate(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {
        // The empty-object check comes first, so with no objects the user sees that message even
        // if interest is also empty.
        if (EmptyUtil.isEmpty(this.getIntObjects())) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有符合要求的计息对象。", "NavAddNewPlugin_0", "tmc-ifm-formplugin"));
            args.setCancel(true);
        } else if (EmptyUtil.isEmpty(calcInterests)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选计息对象没有需要结算的利息。", "NavAddNewPlugin_1", "tmc-ifm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 计息对象：所选的，未选时为全部可结息的
     */
    protected List<DynamicObject> getIntObjects() {
        List<Object> ids = this.getModel().getDataEntity().getDynamicObjectCollection("intobject").stream()
                .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // With no selection all settleable objects are loaded; with some selected, only those ids
        // are loaded and the filter is not applied to them.
        QFilter filter = ids.isEmpty() ? this.getIntObjectFilter() : new QFilter("id", "in", ids);
        // loadFromCache returns a map keyed by id, and its values are copied into a new list.
        return new ArrayList<>(TmcDataServiceHelper.loadFromCache(this.getObjectType(), filter.toArray()).values());
    }

    /**
     * 可结息的计息对象：已启用，内部账户或科目的，属所选组织、币种，上次结息日早于结息日期，且不在父界面已有的
     */
    private QFilter getIntObjectFilter() {
        // An inner account source selects internal objects; any other or null source selects
        // external ones.
        String bizType = IntSourceEnum.isInnerAcct((String) this.getModel().getValue("intsource"))
                ? IntObjectTypeEnum.INTERNAL.getValue() : IntObjectTypeEnum.EXTERNAL.getValue();
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and("biztype", "=", bizType);
        List<Object> companyIds = this.getBaseDataIds("company");
        // An empty organization or currency selection adds no condition, so all of them are
        // allowed.
        if (!companyIds.isEmpty()) {
            filter.and("org", "in", companyIds);
        }
        List<Object> currencyIds = this.getBaseDataIds("currency");
        if (!currencyIds.isEmpty()) {
            filter.and("currency", "in", currencyIds);
        }
        Object endIntDate = this.getModel().getValue("endintdate");
        if (endIntDate != null) {
            // Strictly earlier: an object whose last interest date equals the end date is left
            // out.
            filter.and(this.getIntDateField(), "<", endIntDate);
        }
        Object loanIds = this.getView().getFormShowParameter().getCustomParam("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            // loanIds name objects the parent already holds; they are excluded so they are not
            // picked twice.
            filter.and("id", "not in", loanIds);
        }
        return filter;
    }

    private List<Object> getBaseDataIds(String key) {
        // Multi-select basedata rows hold the referenced object in fbasedataid, and this collects
        // its primary key.
        return ((DynamicObjectCollection) this.getModel().getValue(key)).stream()
                .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    /**
     * 计息对象实体：内部账户为ifm_intobject，科目为ifm_extintobject
     */
    private String getObjectType() {
        return IntSourceEnum.isInnerAcct((String) this.getModel().getValue("intsource")) ? "ifm_intobject" : "ifm_extintobject";
    }
}
