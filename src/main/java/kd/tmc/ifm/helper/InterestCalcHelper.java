/*
 * Computes interest bills for an account or an interest object from its balances and a reference
 * rate's history. The public entry points differ only in where the movements come from:
 * inner-account transaction details, general-ledger vouchers, or the bank journal versus
 * bank-enterprise transaction details. getMoves turns the source rows into (date, increase minus
 * decrease) pairs. toBalanceList folds these by day into an opening balance plus a running balance
 * after each later change. calcInt then splits the period at each rate change and balance change,
 * and newDetail prices each piece using getBalance and getRate. All members are static and share
 * no state.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.IntSourceEnum;

/**
 * 计息工具
 */
public class InterestCalcHelper {

    /**
     * 查询账户对应的计息对象，无则返回null
     */
    public static DynamicObject queryIntObject(DynamicObject bankAcct) {
        if (bankAcct == null) {
            return null;
        }
        // Matches on the account's primary key and reads only id, intobject and intinneracct.
        return BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,intobject,intinneracct",
                new QFilter("intobject", "=", bankAcct.getPkValue()).toArray());
    }

    /**
     * 内部账户计息：交易明细的余额，账户计息对象的利率
     */
    public static IntBillInfo callInt(DynamicObject bankAcct, DynamicObject currency, Date beginDate, Date endDate, boolean isCalOverInt) {
        // There is only an upper date bound, because every movement up to the begin date is needed
        // to sum the opening balance.
        QFilter filter = new QFilter("accountbank", "=", bankAcct.getPkValue()).and("currency", "=", currency.getPkValue())
                .and("bizdate", "<=", endDate);
        // For inner-account transaction details, credits count as increases and debits as
        // decreases.
        List<PlanCallResult> balances = toBalanceList(getMoves("ifm_transdetail", "bizdate", "creditamount", "debitamount", filter),
                beginDate, endDate);
        DynamicObject intObject = queryIntObject(bankAcct);
        // Without an interest object the rate is null, so calcInt returns a bill with no details
        // and a zero amount. Segmenting is always on here, so each balance change gets its own
        // detail.
        return calcInt(beginDate, endDate, balances, intObject == null ? null : intObject.getDynamicObject("referrate"), isCalOverInt, true);
    }

    /**
     * 科目余额：开始日前一日的余额（结转入开始日的余额），及其后每次变动后的余额
     */
    public static List<PlanCallResult> getBalanceList(DynamicObject intObject, Date beginDate, Date endDate) {
        // The accounts are the base-data entries of the intobjects multi-select collection.
        List<Object> accountIds = intObject.getDynamicObjectCollection("intobjects").stream()
                .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        QFilter filter = new QFilter("org", "=", intObject.getDynamicObject("accountorg").getPkValue())
                .and("entries.account", "in", accountIds).and("entries.currency", "=", intObject.getDynamicObject("currency").getPkValue())
                .and("bookeddate", "<=", endDate);
        // The opening balance is taken on the day before beginDate. For example, a begin date of
        // the 10th gives a first entry on the 9th that holds every movement through the 9th, and
        // callAccountInt then starts interest on the 10th. Debits count as increases here.
        return toBalanceList(getMoves("gl_voucher", "bookeddate", "entries.debitori", "entries.creditori", filter),
                DateUtils.getNextDay(beginDate, -1), endDate);
    }

    /**
     * 科目计息：余额表首个余额的次日起，各余额之间逐段计息，至结息日
     */
    public static IntBillInfo callAccountInt(DynamicObject intObject, Date endDate, boolean isCalOverInt, boolean isPreInt, List<PlanCallResult> balanceList) {
        // An empty list gives null rather than a zero bill; lists built by toBalanceList always
        // have at least one entry.
        if (balanceList.isEmpty()) {
            return null;
        }
        return calcInt(DateUtils.getNextDay(balanceList.get(0).getBizDate(), 1), endDate, balanceList, intObject.getDynamicObject("referrate"), isCalOverInt, true);
    }

    /**
     * 银行账户计息：按数据来源取余额；不分段时每个利率一条明细，本金取日均余额
     */
    public static IntBillInfo callBankInt(DynamicObject intObject, Date beginDate, Date endDate, boolean isCalOverInt, boolean isPreInt,
            String intSource, boolean isSegmForPrincChg) {
        // Rows are matched by the account held in the object's intobject field and by the object's
        // currency.
        QFilter filter = new QFilter("accountbank", "=", intObject.getDynamicObject("intobject").getPkValue())
                .and("currency", "=", intObject.getDynamicObject("currency").getPkValue()).and("bizdate", "<=", endDate);
        // 银行日记账借方为存入，银企交易明细贷方为存入
        List<PlanCallResult> moves = IntSourceEnum.BANKJOURNAL.getValue().equals(intSource)
                ? getMoves("cas_bankjournal", "bizdate", "debitamount", "creditamount", filter)
                : getMoves("bei_transdetail", "bizdate", "creditamount", "debitamount", filter);
        // When isSegmForPrincChg is false, each rate period becomes one detail whose principal is
        // the day-weighted average balance.
        return calcInt(beginDate, endDate, toBalanceList(moves, beginDate, endDate), intObject.getDynamicObject("referrate"),
                isCalOverInt, isSegmForPrincChg);
    }

    /**
     * 来源的发生额：日期，增加额减减少额
     */
    private static List<PlanCallResult> getMoves(String entity, String dateField, String plusField, String minusField, QFilter filter) {
        // Each source row becomes one pair, with the principal set to the plus field minus the
        // minus field.
        return QueryServiceHelper.query(entity, String.join(",", dateField, plusField, minusField), filter.toArray()).stream()
                .map(r -> new PlanCallResult(r.getDate(dateField), r.getBigDecimal(plusField).subtract(r.getBigDecimal(minusField))))
                .collect(Collectors.toList());
    }

    /**
     * 发生额按日轧差为余额：开始日的余额，及其后至结束日每次变动后的余额
     */
    private static List<PlanCallResult> toBalanceList(List<PlanCallResult> moves, Date beginDate, Date endDate) {
        // A TreeMap keeps the days sorted so that headMap and subMap can split the movements at
        // the begin date.
        TreeMap<Date, BigDecimal> dayMoves = new TreeMap<>();
        // Movements whose truncated dates are equal are summed into one net change for that key.
        moves.forEach(m -> dayMoves.merge(DateUtils.truncate(m.getBizDate()), m.getPrinciple(), BigDecimal::add));
        // The opening balance is the sum of every net change up to and including the begin day.
        // For example, +100 on an earlier day and -30 on the begin day give 70.
        BigDecimal balance = dayMoves.headMap(beginDate, true).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        List<PlanCallResult> balances = new ArrayList<>();
        // The first entry always sits on the begin date, even when there are no movements, in
        // which case it is zero.
        balances.add(new PlanCallResult(beginDate, balance));
        // When begin is not before end, only the opening entry is returned.
        if (beginDate.before(endDate)) {
            // Each day after begin, up to and including end, appends the running balance. For
            // example, an opening of 70 and +50 on the next day add an entry of 120.
            for (Map.Entry<Date, BigDecimal> dayMove : dayMoves.subMap(beginDate, false, endDate, true).entrySet()) {
                balance = balance.add(dayMove.getValue());
                balances.add(new PlanCallResult(dayMove.getKey(), balance));
            }
        }
        return balances;
    }

    /**
     * 逐段计息，每段一个本金、一个利率：本金×利率/100×天数(含首尾)/360，两位小数四舍五入，合计为利息，结息日为结束日。
     * 无利率、无余额，或透支而不计透支息的段不计息；不分段时每个利率一条明细，本金取日均余额
     */
    private static IntBillInfo calcInt(Date beginDate, Date endDate, List<PlanCallResult> balances, DynamicObject referRate,
            boolean isCalOverInt, boolean isSegm) {
        List<IntBillDetailInfo> details = new ArrayList<>();
        // A missing rate or an inverted period gives a bill with no details, a zero amount and the
        // usual dates.
        if (referRate != null && !beginDate.after(endDate)) {
            // Rate periods start at beginDate and at every effective date strictly after it and on
            // or before endDate.
            TreeSet<Date> rateDates = new TreeSet<>(Collections.singleton(beginDate));
            referRate.getDynamicObjectCollection("hist_entry").stream().map(h -> h.getDate("e_effectivedate"))
                    .filter(d -> d != null && d.after(beginDate) && !d.after(endDate)).forEach(rateDates::add);
            for (Date rateBegin : rateDates) {
                // Each period ends the day before the next one starts, and the last ends at
                // endDate. For example, a begin date of the 1st, a rate change on the 11th and an
                // end date of the 30th give the periods 1–10 and 11–30.
                Date rateEnd = rateDates.higher(rateBegin) == null ? endDate : DateUtils.getNextDay(rateDates.higher(rateBegin), -1);
                // If no rate is effective yet on the period start, or the rate is null, the whole
                // period earns nothing.
                BigDecimal rate = getRate(referRate, rateBegin);
                if (rate == null) {
                    continue;
                }
                // Within a rate period, each balance date after its start and not after its end
                // opens a new piece; the period start always opens the first piece.
                TreeSet<Date> balanceDates = new TreeSet<>(Collections.singleton(rateBegin));
                balances.stream().map(PlanCallResult::getBizDate).filter(d -> d.after(rateBegin) && !d.after(rateEnd)).forEach(balanceDates::add);
                List<IntBillDetailInfo> parts = new ArrayList<>();
                for (Date partBegin : balanceDates) {
                    Date partEnd = balanceDates.higher(partBegin) == null ? rateEnd : DateUtils.getNextDay(balanceDates.higher(partBegin), -1);
                    // The principal is the last balance on or before the piece start, and zero if
                    // no balance has been recorded by then.
                    BigDecimal principle = getBalance(balances, partBegin);
                    // A negative balance is priced as zero unless overdraft interest is on; such
                    // zero pieces still count days in the average below.
                    parts.add(newDetail(partBegin, partEnd, principle.signum() < 0 && !isCalOverInt ? BigDecimal.ZERO : principle, rate));
                }
                if (!isSegm) {
                    // The average principal is the sum of principal × days divided by the period's
                    // inclusive days, rounded HALF_UP to 2 places. For example, 10 days at 1000
                    // and 20 days at 4000 give (10000 + 80000) / 30 = 3000.00.
                    BigDecimal principleDays = parts.stream().map(p -> p.getPrinciple().multiply(BigDecimal.valueOf(p.getDays())))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    int days = TermHelper.getDiffDays(rateBegin, rateEnd) + 1;
                    parts = Collections.singletonList(newDetail(rateBegin, rateEnd,
                            principleDays.divide(BigDecimal.valueOf(days), 2, RoundingMode.HALF_UP), rate));
                }
                // Only pieces with a zero principal are dropped; a nonzero principal at a zero
                // rate is still kept as a detail.
                parts.stream().filter(p -> p.getPrinciple().signum() != 0).forEach(details::add);
            }
        }
        IntBillInfo intBill = new IntBillInfo();
        intBill.setBeginDate(beginDate);
        intBill.setEndDate(endDate);
        // The business date of the bill is the end of the interest period.
        intBill.setBizDate(endDate);
        intBill.setDetails(details);
        // The total is the sum of the already rounded detail amounts, not the rounding of an
        // unrounded sum.
        intBill.setAmount(details.stream().map(IntBillDetailInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
        return intBill;
    }

    /**
     * Builds one priced detail. The amount is principal × rate × days / 36000, rounded HALF_UP to
     * 2 places, which reads the rate as a percentage over a 360-day year. For example, 36000 at
     * rate 3 for 30 days gives 90.00.
     */
    private static IntBillDetailInfo newDetail(Date beginDate, Date endDate, BigDecimal principle, BigDecimal rate) {
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(beginDate);
        detail.setEndDate(endDate);
        detail.setPrinciple(principle);
        detail.setRate(rate);
        // The day count includes both ends, so a detail that starts and ends on the same day
        // counts 1 day.
        detail.setDays(TermHelper.getDiffDays(beginDate, endDate) + 1);
        detail.setAmount(principle.multiply(rate).multiply(BigDecimal.valueOf(detail.getDays()))
                .divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP));
        return detail;
    }

    /**
     * 某日的余额：该日及以前最后一次变动后的余额
     */
    private static BigDecimal getBalance(List<PlanCallResult> balances, Date date) {
        // This depends on the list being in ascending date order, as toBalanceList builds it: the
        // reduce keeps the last qualifying entry in list order.
        return balances.stream().filter(b -> !b.getBizDate().after(date)).reduce((first, second) -> second)
                .map(PlanCallResult::getPrinciple).orElse(BigDecimal.ZERO);
    }

    /**
     * 某日的利率：该日及以前最后生效的利率，无则返回null
     */
    private static BigDecimal getRate(DynamicObject referRate, Date date) {
        // Entries without an effective date are ignored. A null e_rate on the latest entry makes
        // the Optional empty, so the result is null as well.
        return referRate.getDynamicObjectCollection("hist_entry").stream()
                .filter(h -> h.getDate("e_effectivedate") != null && !h.getDate("e_effectivedate").after(date))
                .max((left, right) -> left.getDate("e_effectivedate").compareTo(right.getDate("e_effectivedate")))
                .map(h -> h.getBigDecimal("e_rate")).orElse(null);
    }
}
