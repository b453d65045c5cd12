/*
 * Drives the plain and the bank-account interest-object lists through Driver on records reseeded
 * before each test. It checks which rows each list shows, what the tracking operation opens, and
 * what the batch-new operation opens and reports when that form closes. Each test opens its own
 * lists, so the notifications and the last shown parameter read in a test belong to that list
 * alone.
 */
package kd.tmc.ifm.formplugin.intobject;

import static kd.tmc.ifm.formplugin.product.ProductEditTest.f7Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;

public class IntObjectListTest {

    @BeforeEach
    public void seed() {
        // Clearing before seeding keeps rows written by an earlier test out of the next test's
        // store.
        Store.clear();
        Store.seed("intobjects.json");
        // Setting the user here undoes the switch to user "3" that the batch test makes.
        RequestContext.get().setUserId("1");
    }

    @Test
    public void eachListShowsOnlyItsKindOfObject() {
        // Keys 71 and 72 appear only in the plain list and 73 and 74 only in the bank-account
        // list, so neither list shows the other kind's records.
        assertEquals(Arrays.asList(71L, 72L), Driver.openList("ifm_intobject", "ifm").getRowKeys());
        assertEquals(Arrays.asList(73L, 74L), Driver.openList("ifm_bankacctintobject", "ifm").getRowKeys());
    }

    @Test
    public void trackingOpensTheFirstAccountOfTheSelectedObjectReadOnlyInANewTab() {
        Driver list = Driver.openList("ifm_intobject", "ifm");
        // With nothing selected the operation opens no form, so the last shown parameter stays
        // null.
        list.operate("trackinner");
        assertNull(list.getLastShown());
        list.select(72L);
        list.operate("trackinner");
        // Object 72 alone yields only the empty-value tip and opens nothing.
        assertEquals(Arrays.asList("tip:计息对象值为空，请检查。"), list.getView().getNotifications());
        // With 71 and 72 both selected, the account that opens comes from 71, the first selected
        // row.
        list.select(71L, 72L);
        list.operate("trackinner");
        BillShowParameter shown = (BillShowParameter) list.getLastShown();
        // The account opens as pk 51 of ifm_inneracct, read-only in VIEW status, in a new main
        // tab.
        assertEquals(Arrays.asList("ifm_inneracct", 51L, OperationStatus.VIEW, ShowType.MainNewTabPage),
                Arrays.asList(shown.getFormId(), shown.getPkId(), shown.getStatus(), shown.getOpenStyle().getShowType()));
        Driver bankList = Driver.openList("ifm_bankacctintobject", "ifm");
        bankList.select(73L);
        bankList.operate("trackinner");
        // The same operation on the bank-account list opens bd_accountbanks instead, so the target
        // form follows the list's kind.
        assertEquals(Arrays.asList("bd_accountbanks", 56L), Arrays.asList(bankList.getLastShown().getFormId(), ((BillShowParameter) bankList.getLastShown()).getPkId()));
    }

    @Test
    public void batchNewOpensTheBatchFormModallyAndItsOutcomeIsTold() {
        RequestContext.get().setUserId("3");
        Driver list = Driver.openList("ifm_intobject", "ifm");
        list.operate("batchnew");
        assertEquals(Arrays.asList("ifm_intobjectbatch", OperationStatus.ADDNEW, ShowType.Modal),
                Arrays.asList(list.getLastShown().getFormId(), list.getLastShown().getStatus(), list.getLastShown().getOpenStyle().getShowType()));
        Driver internal = list.openShown(list.getLastShown());
        // The opened batch form starts with biztype "internal", and its intobjects F7 offers keys
        // 51 and 54 under the filters the form set.
        assertEquals(Arrays.asList("internal", Arrays.asList(51L, 54L)), Arrays.asList(internal.getView().getModel().getValue("biztype"), f7Rows(internal.openF7("intobjects"))));
        Driver bankList = Driver.openList("ifm_bankacctintobject", "ifm");
        bankList.operate("batchnew");
        FormShowParameter batch = bankList.getLastShown();
        assertEquals("ifm_bankacctintbatch", batch.getFormId());
        // Closing with null return data adds no notification. The "partsave" close then adds the
        // partly-saved message and the "allsave" close adds the plain success message, in that
        // order.
        bankList.closeShown(batch, null);
        bankList.closeShown(batch, "partsave");
        bankList.closeShown(batch, "allsave");
        assertEquals(Arrays.asList("success:已存在部分计息对象，未重复部分已保存启用。", "success:保存成功。"), bankList.getView().getNotifications());
    }
}
