/*
 * Opens the pre-interest batch list through hand-built list parameters. It checks which batch rows
 * appear for a view param, a parent page, a preset centre filter or a missing app id, which form a
 * stored batch opens in, and that status operations refuse several bills at once. The parent-page
 * cases need live page ids, so page and Driver.openList open pages first and their ids are passed
 * as the list's parent.
 */
package kd.tmc.ifm.formplugin.preint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;

public class PreIntBillBatchListTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("lists.json");
        RequestContext.get().setUserId("2");
    }

    /**
     * Builds a bos_list parameter for ifm_intbill_batch_pre in app ifm, passing viewParam and the
     * parent page id through as given, null included.
     */
    private static ListShowParameter list(String viewParam, String parentPageId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ifm_intbill_batch_pre");
        parameter.setAppId("ifm");
        parameter.setCustomParam("viewparam", viewParam);
        parameter.setParentPageId(parentPageId);
        return parameter;
    }

    private static List<Object> rows(ListShowParameter parameter) {
        return Driver.openList(parameter).getRowKeys();
    }

    /** A form page opened from a page of the given form. */
    private static String page(String parentFormId, String parentPageId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ifm_rectransbill");
        parameter.setParentFormId(parentFormId);
        parameter.setParentPageId(parentPageId);
        // Opening the page is what produces the page id that the list cases pass as parent.
        return Driver.open(parameter).getView().getPageId();
    }

    @Test
    public void theListShowsPreInterestBatchesOfOneInterestTypeAtAuthorizedCentres() {
        // Without a view param the list shows 101 and 105; the view param ifm#loanpreint switches
        // it to 102.
        assertEquals(Arrays.asList(101L, 105L), rows(list(null, null)));
        assertEquals(Arrays.asList(102L), rows(list("ifm#loanpreint", null)));
    }

    @Test
    public void withoutAViewParamTheParentPagesChooseLoanInterest() {
        // A loan bill page, or a page opened from a list of ifm_loanbill, leads to 102. A
        // deduction list or deduction page keeps 101 and 105, and an explicit ifm#currentint wins
        // over a loan parent.
        assertEquals(Arrays.asList(102L), rows(list(null, page("ifm_loanbill", null))));
        String loanList = Driver.openList("ifm_loanbill", "ifm").getView().getPageId();
        assertEquals(Arrays.asList(102L), rows(list(null, page("bos_list", loanList))));
        String otherList = Driver.openList("ifm_deduction", "ifm").getView().getPageId();
        assertEquals(Arrays.asList(101L, 105L), rows(list(null, page("bos_list", otherList))));
        assertEquals(Arrays.asList(101L, 105L), rows(list(null, page("bos_list", page("ifm_deduction", null)))));
        assertEquals(Arrays.asList(101L, 105L), rows(list("ifm#currentint", page("ifm_loanbill", null))));
    }

    @Test
    public void aCentreFilterAlreadyThereLeavesTheCentresOpenAndNoAppShowsNone() {
        ListShowParameter parameter = list(null, null);
        // With a centre filter already present, row 104 appears although the default list leaves
        // it out, so no centre restriction is added on top. Clearing the app id empties the list.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("settlecenter.id", "=", 12L));
        assertEquals(Arrays.asList(104L), rows(parameter));
        ListShowParameter noApp = list(null, null);
        noApp.setAppId(null);
        assertEquals(Arrays.asList(), rows(noApp));
    }

    @Test
    public void aStoredBatchOpensInTheFormOfItsInterestType() {
        Driver list = Driver.openList(list(null, null));
        // Batch 102 opens in the _l form and 101 in the _c form, each with its own billno. A new
        // batch, or a different bill form id, keeps ifm_intbill_batch_pre.
        Driver loan = list.openShown(list.showBill("ifm_intbill_batch_pre", OperationStatus.EDIT, 102L));
        Driver deposit = list.openShown(list.showBill("ifm_intbill_batch_pre", OperationStatus.VIEW, 101L));
        assertEquals(Arrays.asList("ifm_preintbill_batch_l", "YJ-2", "ifm_preintbill_batch_c", "YJ-1"), Arrays.asList(loan.getView().getFormShowParameter().getFormId(),
                loan.getView().getModel().getValue("billno"), deposit.getView().getFormShowParameter().getFormId(), deposit.getView().getModel().getValue("billno")));
        assertEquals("ifm_intbill_batch_pre", list.showBill("ifm_intbill_batch_pre", OperationStatus.ADDNEW, null).getFormId());
        assertEquals("ifm_intbill_batch_pre", list.showBill("cas_recbill", OperationStatus.EDIT, 102L).getFormId());
    }

    @Test
    public void statusOperationsTakeOneBillAtATime() {
        Driver list = Driver.openList(list(null, null));
        // Two distinct keys get the no-batch tip and 101 stays A. Selecting 101 twice counts as
        // one bill, so audit runs and the status becomes C.
        list.select(101L, 105L);
        list.operate("audit");
        assertEquals(Arrays.asList("tip:不支持批量操作。"), list.getView().getNotifications());
        assertEquals("A", Store.find("ifm_intbill_batch_pre", 101L).getString("billstatus"));
        list.select(101L, 101L);
        list.operate("audit");
        assertEquals("C", Store.find("ifm_intbill_batch_pre", 101L).getString("billstatus"));
    }
}
