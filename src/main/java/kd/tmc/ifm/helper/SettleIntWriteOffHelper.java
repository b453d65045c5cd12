/*
 * Finds the accrual bills that settled-interest bills can write off, together with the write-off
 * relations already recorded and the total still open. It works from the interest bills' intobject
 * and currency pairs and from the ifm_writeoff_relation rows that link an interest bill to an
 * accrual bill.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.BillTypeEnum;

/**
 * 结息单冲销预提工具
 */
public class SettleIntWriteOffHelper {

    /**
     * 结息单可冲销的预提单：已审核，计息对象与币种相同，未冲销金额大于零，按预提日期排序
     */
    public static DynamicObject[] getPreIntBills(DynamicObject[] interestBills, QFilter filter) {
        // Each interest bill adds an (intobject AND currency) alternative, and these are ORed
        // together. Because of the reduce(...).get(), an empty array throws
        // NoSuchElementException, so at least one bill is required.
        QFilter preIntFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("biztype", "=", BillTypeEnum.PREINT.getValue())
                .and(Arrays.stream(interestBills).map(b -> new QFilter("intobject", "=", b.getLong("intobject"))
                        .and("currency", "=", b.getLong("currency"))).reduce(QFilter::or).get())
                .and("nowriteoffamt", ">", BigDecimal.ZERO);
        // An extra caller filter can only narrow the result further.
        if (filter != null) {
            preIntFilter.and(filter);
        }
        DynamicObject[] preIntBills = TmcDataServiceHelper.load("ifm_currentintbill", null, preIntFilter.toArray());
        // Sorting by interestday ascending, with null dates first, puts the oldest accruals first.
        Arrays.sort(preIntBills, Comparator.comparing(b -> b.getDate("interestday"), Comparator.nullsFirst(Comparator.naturalOrder())));
        return preIntBills;
    }

    /**
     * 结息单的冲销关系
     */
    public static DynamicObject[] getWriteOffRelations(DynamicObject[] interestBills) {
        // Reads only the two bill ids and the amount of each relation row.
        return TmcDataServiceHelper.load("ifm_writeoff_relation", "intbillid,preintbillid,amount",
                new QFilter("intbillid", "in", Arrays.stream(interestBills).map(DynamicObject::getPkValue).toArray()).toArray());
    }

    /**
     * 结息单已冲销的预提单
     */
    public static DynamicObject[] getWriteOffPreIntBills(DynamicObject[] interestBills) {
        // Goes through the relations, so an accrual bill linked to several of the given interest
        // bills is loaded once.
        return TmcDataServiceHelper.load("ifm_currentintbill", null, new QFilter("id", "in",
                Arrays.stream(getWriteOffRelations(interestBills)).map(r -> r.getLong("preintbillid")).toArray()).toArray());
    }

    /**
     * 预提单未冲销金额合计
     */
    public static BigDecimal getTotalPreIntBillAmt(DynamicObject[] preIntBills) {
        // An empty array gives zero.
        return Arrays.stream(preIntBills).map(b -> b.getBigDecimal("nowriteoffamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
