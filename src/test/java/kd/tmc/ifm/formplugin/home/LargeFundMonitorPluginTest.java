/*
 * Checks the large-fund monitor "ifm_largefundmonitor", whose grid lists "ifm_transdetail" records
 * that pass the period, business-type and amount rules of the saved "ifm_largefund_setup" record,
 * or the defaults when none is saved. Helpers save detail and setting records before the monitor
 * opens, because the grid loads on open, on refresh and after the setup closes with "ok". The
 * tests cover the grid's filtering, ordering and row cap, and the setup and bill-number forms the
 * monitor opens. Each test seeds forms.json as user 1.
 */
package kd.tmc.ifm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class LargeFundMonitorPluginTest {

    /**
     * Computed once when the class loads. Every relative date in these tests is offset from it, so
     * a run crossing midnight could shift them.
     */
    static final Date TODAY = DateUtils.getCurrentDate();

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("forms.json");
        RequestContext.get().setUserId("1");
    }

    /**
     * Builds and saves one transaction detail with every field the monitor filters on.
     */
    static void detail(String billNo, Date bizDate, String bizType, long debit, long credit, long bank, long account, String source) {
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("ifm_transdetail"));
        detail.set("billno", billNo);
        detail.set("bizdate", bizDate);
        detail.set("biztype", bizType);
        detail.set("debitamount", debit);
        detail.set("creditamount", credit);
        detail.set("bank", bank);
        detail.set("accountbank", account);
        detail.set("sourcebilltype", source);
        Store.save(detail);
    }

    /**
     * Shorthand for a type "2" payment at bank 11 and account 21 from ifm_transhandlebill, dated
     * daysAgo days before TODAY. For example, daysAgo 40 places it outside the default last-month
     * period.
     */
    static void detail(String billNo, int daysAgo, long debit) {
        detail(billNo, DateUtils.getNextDay(TODAY, -daysAgo), "2", debit, 0, 11, 21, "ifm_transhandlebill");
    }

    /**
     * Saves a setup record and returns it so a test can compare its primary key.
     */
    static DynamicObject setting(String period, String bizType, long payThreshold, long recThreshold) {
        DynamicObject setting = new DynamicObject(EntityMetadataCache.getDataEntityType("ifm_largefund_setup"));
        setting.set("period", period);
        setting.set("biztype", bizType);
        setting.set("paythreshold", payThreshold);
        setting.set("recthreshold", recThreshold);
        Store.save(setting);
        return setting;
    }

    static Driver openMonitor() {
        return Driver.open("ifm_largefundmonitor", OperationStatus.ADDNEW, null, "ifm");
    }

    /**
     * Returns the grid's bill numbers in displayed order.
     */
    static List<String> billNos(Driver monitor) {
        return monitor.getView().getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    public void openingShowsLargeInnerAccountPaymentsOfTheLastMonthAtAuthorizedCentres() {
        RequestContext.get().setUserId("2");
        // With no saved setting, only T2 (one day ago, 1500000) and T1 (three days ago) remain,
        // newest first. SMALL at 1000000 is below the amount, and OLD is older than a month. The
        // other records are dropped for type 1, account 22, banks 14 and 12, a bd_accountbanks
        // source, or being a receipt.
        detail("T1", 3, 2000000);
        detail("T2", 1, 1500000);
        detail("SMALL", 1, 1000000);
        detail("OLD", 40, 2000000);
        Date yesterday = DateUtils.getNextDay(TODAY, -1);
        detail("TRANSFER", yesterday, "1", 2000000, 0, 11, 21, "");
        detail("BANKACCT", yesterday, "2", 2000000, 0, 11, 22, "");
        detail("UNSTARTED", yesterday, "2", 2000000, 0, 14, 21, "");
        detail("OTHERCENTRE", yesterday, "2", 2000000, 0, 12, 21, "");
        detail("ACCOUNTS", yesterday, "2", 2000000, 0, 11, 21, "bd_accountbanks");
        detail("RECEIPT", yesterday, "2", 0, 5000000, 11, 21, "");
        Driver monitor = openMonitor();
        assertEquals(Arrays.asList("T2", "T1"), billNos(monitor));
        DynamicObject row = monitor.getView().getModel().getEntryRowEntity("entryentity", 0);
        // compareTo is used because equals on BigDecimal also compares scale.
        assertEquals(0, new BigDecimal(1500000).compareTo(row.getBigDecimal("debitamount")));
        assertEquals(11L, row.getDynamicObject("bank").getPkValue());
    }

    @Test
    public void savedSettingsChooseTheTypesAndEitherThreshold() {
        // The type list "2,,3" admits types 2 and 3, with its empty item ignored. Amounts must
        // exceed the threshold: 101 passes 100 and 501 passes 500, but 500 does not.
        setting("lastonemonth", "2,,3", 100, 500);
        Date yesterday = DateUtils.getNextDay(TODAY, -1);
        detail("PAY", yesterday, "3", 101, 0, 11, 21, "");
        detail("REC", yesterday, "2", 0, 501, 11, 21, "");
        detail("SMALLREC", yesterday, "2", 0, 500, 11, 21, "");
        detail("OTHERTYPE", yesterday, "4", 101, 0, 11, 21, "");
        assertEquals(Arrays.asList("PAY", "REC"), billNos(openMonitor()));
        // All setup rows are deleted so the monitor can only find the setting saved next.
        Store.rows("ifm_largefund_setup").forEach(s -> Store.delete("ifm_largefund_setup", s.getPkValue()));
        // An empty type list admits every type, so OTHERTYPE appears. With this receipt threshold
        // of 0, neither receipt is shown.
        setting("lastonemonth", "", 100, 0);
        assertEquals(Arrays.asList("PAY", "OTHERTYPE"), billNos(openMonitor()));
    }

    @Test
    public void eachPeriodHasItsOwnStart() {
        Date monthStart = DateUtils.getFirstDayOfMonth(TODAY);
        Date quarterStart = DateUtils.getFirstSeasonDate(TODAY);
        detail("MONTHSTART", monthStart, "2", 100, 0, 11, 21, "");
        detail("BEFOREMONTH", DateUtils.getNextDay(monthStart, -1), "2", 100, 0, 11, 21, "");
        detail("QUARTERSTART", quarterStart, "2", 100, 0, 11, 21, "");
        detail("BEFOREQUARTER", DateUtils.getNextDay(quarterStart, -1), "2", 100, 0, 11, 21, "");
        detail("TWOMONTHS", DateUtils.getLastMonth(TODAY, 2), "2", 100, 0, 11, 21, "");
        // Each row is {period, bill that must show, bill that must not}, where "-" skips that
        // check. thismonth starts on the month's first day and thisquarter on the quarter's first
        // day. lastthreemonth reaches two months back, which lastonemonth does not.
        String[][] shownAndNot = {{"thismonth", "MONTHSTART", "BEFOREMONTH"}, {"thisquarter", "QUARTERSTART", "BEFOREQUARTER"},
                {"lastthreemonth", "TWOMONTHS", "-"}, {"lastonemonth", "-", "TWOMONTHS"}};
        for (String[] period : shownAndNot) {
            Store.rows("ifm_largefund_setup").forEach(s -> Store.delete("ifm_largefund_setup", s.getPkValue()));
            setting(period[0], "", 0, 0);
            List<String> shown = billNos(openMonitor());
            // The period name is the assertion message, so a failure names the period that broke.
            assertEquals(Arrays.asList(true, false), Arrays.asList(shown.contains(period[1]) || "-".equals(period[1]), shown.contains(period[2])), period[0]);
        }
    }

    @Test
    public void aClearedPeriodFallsBackToTheLastMonth() {
        // Setting and then clearing the period saves the setup without one. The monitor then falls
        // back to last month, showing the bill from one day ago and hiding the one from 40 days
        // ago.
        Driver setup = Driver.open("ifm_largefund_setup", OperationStatus.ADDNEW, null, "ifm");
        setup.setValue("period", "thismonth");
        setup.setValue("period", null);
        setup.operate("save");
        detail("T1", 1, 100);
        detail("OLD", 40, 100);
        assertEquals(Arrays.asList("T1"), billNos(openMonitor()));
    }

    @Test
    public void theGridHoldsAtMostAHundredRows() {
        // 101 qualifying payments are saved, but the grid stops at 100.
        for (int i = 0; i < 101; i++) {
            detail("T" + i, 1, 2000000);
        }
        assertEquals(100, billNos(openMonitor()).size());
    }

    @Test
    public void theBizTypeComboLeavesOutInnerTransfers() {
        // The type combo offers 2, 3 and 4, without type 1.
        ComboEdit combo = openMonitor().getView().getControl("biztype");
        assertEquals(Arrays.asList("2", "3", "4"), combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
    }

    @Test
    public void refreshReloadsTheGrid() {
        Driver monitor = openMonitor();
        // NEW is saved after the monitor opened, so it appears only after the refresh reloads the
        // grid and posts a success notice.
        detail("NEW", 1, 2000000);
        monitor.click("btn_refresh");
        assertEquals(Arrays.asList("NEW"), billNos(monitor));
        assertEquals(Arrays.asList("success:刷新成功"), monitor.getView().getNotifications());
    }

    @Test
    public void theSetupOpensModallyOnTheStoredSettingsEditableOnlyWithPermission() {
        DynamicObject setting = setting("lastonemonth", "", 0, 0);
        Driver monitor = openMonitor();
        // Setup opens modally on the stored setting's primary key, in EDIT for user 1 and in VIEW
        // for user 2.
        monitor.click("btn_setup");
        BillShowParameter shown = (BillShowParameter) monitor.getLastShown();
        assertEquals("ifm_largefund_setup", shown.getFormId());
        assertEquals(setting.getPkValue(), shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        RequestContext.get().setUserId("2");
        monitor.click("btn_setup");
        assertEquals(OperationStatus.VIEW, monitor.getLastShown().getStatus());
    }

    @Test
    public void closingTheSetupWithOkReloadsTheGrid() {
        Driver monitor = openMonitor();
        monitor.click("btn_setup");
        FormShowParameter setup = monitor.getLastShown();
        detail("NEW", 1, 2000000);
        // Closing the setup without "ok" leaves the grid as loaded, so NEW is missing. Closing
        // with "ok" reloads it.
        monitor.closeShown(setup, null);
        assertEquals(0, billNos(monitor).size());
        monitor.closeShown(setup, "ok");
        assertEquals(Arrays.asList("NEW"), billNos(monitor));
    }

    @Test
    public void clickingABillNumberOpensTheDetailReadOnlyInANewTab() {
        detail("T1", 1, 2000000);
        Driver monitor = openMonitor();
        // The bill-number link on row 0 opens that stored detail read-only in a new main tab.
        monitor.clickHyperLink("billno", 0);
        BillShowParameter shown = (BillShowParameter) monitor.getLastShown();
        assertEquals("ifm_transdetail", shown.getFormId());
        assertEquals(Store.rows("ifm_transdetail").get(0).getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}
