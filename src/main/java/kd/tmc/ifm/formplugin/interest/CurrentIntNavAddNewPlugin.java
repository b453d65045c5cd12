/*
 * Computes current-account interest for the wizard's interest objects up to the endintdate field.
 * It blocks the wizard when those objects already sit in an unaudited current-interest batch bill.
 * calcInterest returns a map from interest object id to its computed IntBillInfo, and validate
 * uses the map's keys as the objects to check. Objects with no computed amount are left out, so
 * they are never checked. For sources other than inner accounts, it also stores each object's
 * balance just before the end date in the page cache under endBalances.
 */
package kd.tmc.ifm.formplugin.interest;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntSourceEnum;
import kd.tmc.ifm.helper.IntObjectsHelper;
import kd.tmc.ifm.helper.InterestCalcHelper;

/**
 * @description: 活期结息向导：计算活期利息并校验
 */
public class CurrentIntNavAddNewPlugin extends AbstractNavAddNewPlugin {

    @Override
    protected Map<Object, IntBillInfo> calcInterest() {
        // Empty input returns an empty map, skipping both branches and leaving endBalances
        // unwritten.
        List<DynamicObject> intObjects = getIntObjects();
        Map<Object, IntBillInfo> currentInt = new HashMap<>(16);
        if (EmptyUtil.isEmpty(intObjects)) {
            return currentInt;
        }
        Date endIntDate = (Date) getModel().getValue("endintdate");
        String intSource = (String)getModel().getValue("intsource");
        if(StringUtils.equals(IntSourceEnum.INNERACCT.getValue(), intSource)){
            // 内部账户与其他来源分别进行计息获取金额
            Map<Long, DynamicObject> intObjectBankDates = IntObjectsHelper.getIntObjectBankDate(intObjects);
            Object[] bankAcctIds = intObjectBankDates.keySet().toArray();
            DynamicObject[] bankAccts = TmcDataServiceHelper.load(bankAcctIds, EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            for (DynamicObject bankAcct : bankAccts) {
                // Currency comes from the first row of the account's currency collection. The
                // interest period runs from the day after the object's lastintdate to endIntDate,
                // and the object's iscaloverint flag is passed through.
                DynamicObject currency = bankAcct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid");
                DynamicObject intObject = intObjectBankDates.get(bankAcct.getPkValue());
                Date lastIntDate = intObject.getDate("lastintdate");
                IntBillInfo callInt = InterestCalcHelper.callInt(bankAcct, currency, DateUtils.getNextDay(lastIntDate, 1), endIntDate, intObject.getBoolean("iscaloverint"));
                // Only results with a non-empty amount are kept, so objects with nothing to accrue
                // drop out of the map.
                if (EmptyUtil.isNoEmpty(callInt) && EmptyUtil.isNoEmpty(callInt.getAmount())) {
                    currentInt.put(intObject.getPkValue(), callInt);
                }
            }
        }else{
            Map<Long, BigDecimal> intEndBalanceMap = new HashMap<>(intObjects.size());
            for (DynamicObject intObject : intObjects) {
                // Uses the same period rule as the inner-account branch. The balance list is
                // fetched once, passed into the calculation, and reused below for the end balance.
                Date beginDate = DateUtils.getNextDay(intObject.getDate("lastintdate"), 1);
                List<PlanCallResult> balanceList = InterestCalcHelper.getBalanceList(intObject, beginDate, endIntDate);
                IntBillInfo callInt = InterestCalcHelper.callAccountInt(intObject, endIntDate, intObject.getBoolean("iscaloverint"), false,balanceList);
                if (EmptyUtil.isNoEmpty(callInt) && EmptyUtil.isNoEmpty(callInt.getAmount())) {
                    currentInt.put(intObject.getPkValue(), callInt);
                    // Keeps balance rows dated strictly before endIntDate, sorted ascending, and
                    // takes the last row's principal. For example, rows on day 3, day 10 and the
                    // end day leave days 3 and 10, so day 10's principal is stored.
                    balanceList = balanceList.stream()
                            .filter(o -> o.getBizDate().before(endIntDate))
                            .sorted(Comparator.comparing(PlanCallResult::getBizDate))
                            .collect(Collectors.toList());
                    // 存储利息对象及截止日期时的计息余额数据
                    intEndBalanceMap.put(intObject.getLong("id"), balanceList.get(balanceList.size() - 1).getPrinciple());
                }
            }
            // Stored as a JSON map from object id to balance. It is written even when empty, which
            // replaces any earlier value.
            getPageCache().put("endBalances", JSON.toJSONString(intEndBalanceMap));
        }
        return currentInt;
    }

    @Override
    protected String getIntDateField() {
        // Tells the parent wizard to read each object's interest date from lastintdate.
        return "lastintdate";
    }

    @Override
    protected void validate(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> calcInterests) {
        // Parent checks run first; if they already cancelled, the batch query is skipped.
        super.validate(args, calcInterests);
        if (args.isCancel()) {
            return;
        }
        // The batch check applies only when the wizard was opened with a currentInt custom param.
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // 为活期结息参数时
        if (param.containsKey("currentInt")) {
            Set<Object> intObjectIds = calcInterests.keySet();
            // Loads, keyed by id, every batch bill whose entries reference any object computed in
            // this run.
            Map<Object, DynamicObject> waiteHandleBillMap = TmcDataServiceHelper.loadFromCache("ifm_intbill_batch_current",
                            // 计息对象
                    new QFilter[]{new QFilter("entry.intobject", QCP.in, intObjectIds),
                            // 非已审核的批量结息单
                            new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()),
                            // 业务类型为活期结息
                            new QFilter("biztype", QCP.equals, "currentint")});
            if (waiteHandleBillMap.size() > 0) {
                StringJoiner intObjectNumbers = new StringJoiner(",");
                // A batch bill may hold other objects, so only entries whose object belongs to
                // this run are named. An object found in two batch bills is listed twice.
                for (Map.Entry<Object, DynamicObject> entry : waiteHandleBillMap.entrySet()) {
                    DynamicObject waiteHandleBill = entry.getValue();
                    DynamicObjectCollection rows = waiteHandleBill.getDynamicObjectCollection("entry");
                    rows.stream().map(v -> v.getDynamicObject("intobject")).filter(v -> intObjectIds.contains(v.getPkValue()))
                            .forEach(v -> intObjectNumbers.add(v.getString("number")));
                }
                // Shows the collected object numbers joined by commas and cancels the operation.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在%s正在处理的结息操作，请先完成后再操作。", "NavAddNewPlugin_2", "tmc-ifm-formplugin", new Object[0]), intObjectNumbers.toString()));
                args.setCancel(true);
            }
        }
    }
}
