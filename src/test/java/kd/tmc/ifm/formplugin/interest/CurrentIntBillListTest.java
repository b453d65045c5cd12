/*
 * Tests the current-interest bill lists and the write-off operations started from them, using the
 * writeoff.json seed. openList opens a list for a bill form with an optional isquerydefault
 * parameter. The write-off operations show the ifm_interestbill_writeoff form, and closing it with
 * data runs writeoff or unwriteoff, which the tests read back from the Operations log.
 * auditPendingBatch sets batch 201 to status C, which makes bill 102 show in the list and changes
 * the row counts the tests expect.
 */
package kd.tmc.ifm.formplugin.interest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Driver;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class CurrentIntBillListTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("writeoff.json");
        RequestContext.get().setUserId("1");
    }

    static Driver openList(String billFormId, Object isQueryDefault) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        // The value is passed through unchanged, null included; only "no" is shown to blank the
        // first filter's default.
        parameter.setCustomParam("isquerydefault", isQueryDefault);
        return Driver.openList(parameter);
    }

    @Test
    public void eachListShowsItsSourcesAndHidesSubmittedBillsOfPendingBatches() {
        // The plain list shows 101 and 104, while 102 stays hidden until its batch 201 is audited;
        // the bank list shows only 103.
        assertEquals(Arrays.asList(101L, 104L), openList("ifm_currentintbill", null).getRowKeys());
        assertEquals(Arrays.asList(103L), openList("ifm_currentintbill_bank", null).getRowKeys());
        auditPendingBatch();
        assertEquals(Arrays.asList(101L, 102L, 104L), openList("ifm_currentintbill", null).getRowKeys());
    }

    @Test
    public void theInterestDayFilterLosesItsDefaultOnlyWhenAsked() {
        // "no" blanks the first filter column's default to an empty string, while a null parameter
        // leaves that default null.
        assertEquals("", ((ListView) openList("ifm_currentintbill", "no").getView()).getFilterColumns().get(0).getDefaultValue());
        assertNull(((ListView) openList("ifm_currentintbill", null).getView()).getFilterColumns().get(0).getDefaultValue());
    }

    @Test
    public void writeOffOperationsNeedASelectedBill() {
        Driver list = openList("ifm_currentintbill", null);
        for (String operation : new String[] {"prewriteoff", "preunwriteoff", "redwriteoff", "unredwriteoff"}) {
            // With no row selected, none of the four operations may log anything or open a form.
            list.operate(operation);
        }
        assertEquals(Arrays.asList(0, 0), Arrays.asList(Operations.getLog().size(), list.getShownForms().size()));
    }

    @Test
    public void writeOffOpensTheAccrualFormAndTellsOfAnEarlierOpenBill() {
        Driver list = openList("ifm_currentintbill", null);
        list.select(101L);
        list.operate("prewriteoff");
        FormShowParameter shown = list.getLastShown();
        // The accrual form opens modally in ADDNEW, with the selected ids, the operation name as
        // operateType, and that same name as the close callback's action id.
        assertEquals(Arrays.asList("ifm_interestbill_writeoff", ShowType.Modal, OperationStatus.ADDNEW, Arrays.asList(101L), "prewriteoff", "prewriteoff"),
                Arrays.asList(shown.getFormId(), shown.getOpenStyle().getShowType(), shown.getStatus(), shown.getCustomParam("intBillIds"),
                        shown.getCustomParam("operateType"), shown.getCloseCallBack().getActionId()));
        list.operate("preunwriteoff");
        list.select(104L);
        // For 104 the list only tips that an earlier bill is not yet written off, so the second
        // shown form is still the preunwriteoff one.
        list.operate("prewriteoff");
        assertEquals(Arrays.asList("tip:存在前序未冲销的结息单。"), list.getView().getNotifications());
        assertEquals("preunwriteoff", list.getShownForms().get(1).getCustomParam("operateType"));
    }

    /** The bill of the pending batch shows once the batch is audited. */
    static void auditPendingBatch() {
        // Sets billstatus C on batch 201 and saves it directly to the store, without running any
        // form operation.
        DynamicObject batch = Store.find("ifm_intbill_batch_current", 201L);
        batch.set("billstatus", "C");
        Store.save(batch);
    }

    @Test
    public void closingTheAccrualFormWithDataWritesOffOrUndoesAndRequeries() {
        Driver list = openList("ifm_currentintbill", null);
        list.select(101L);
        list.operate("prewriteoff");
        // Closing with null data and then with an empty map are both expected to run nothing; only
        // the OK on the reopened form returns usable data.
        list.closeShown(list.getLastShown(), null);
        list.closeShown(list.getLastShown(), new HashMap<>());
        list.openShown(list.getLastShown()).click("btnok");
        // OK returns bill 101, the accruals 112 and 111 and the amount 30, and the list passes all
        // three on to writeoff as the param_writeoff JSON.
        assertEquals("ifm_currentintbill writeoff [101] {param_writeoff={\"writeoffamt\":30,\"preIntBillIds\":\"[112,111]\",\"intBillIds\":\"[101]\"}}",
                Operations.getLog().get(1));
        list.operate("preunwriteoff");
        auditPendingBatch();
        // Closing the preunwriteoff form with intBillIds runs unwriteoff for 101 with no options.
        // Because the audit ran first, the requeried list shows three rows, and the later
        // notifications report the write-off and then the reversal.
        list.closeShown(list.getLastShown(), Collections.singletonMap("intBillIds", "[101]"));
        assertEquals(Arrays.asList("ifm_currentintbill unwriteoff [101] {}", 3, "success:冲销完成，预提单状态已被冲销。", "success:反冲销成功。"),
                Arrays.asList(Operations.getLog().get(3), list.getRowKeys().size(), list.getView().getNotifications().get(1), list.getView().getNotifications().get(2)));
    }

    @Test
    public void redWriteOffsRequeryTheList() {
        Driver list = openList("ifm_currentintbill", null);
        list.select(101L);
        auditPendingBatch();
        // redwriteoff opens no form and requeries at once, so the list shows the three rows made
        // visible by the audit.
        list.operate("redwriteoff");
        assertEquals(3, list.getRowKeys().size());
    }
}
