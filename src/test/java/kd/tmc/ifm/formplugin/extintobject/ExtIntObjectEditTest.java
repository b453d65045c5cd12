/*
 * Exercises the external interest object forms "ifm_extintobject" and its batch variant
 * "ifm_extintobjectbatch". The entry holds one row per pair of chosen account and its accounting
 * item, formatted as glaccount/asstactitem/detailid. The tests follow how org, accounting org and
 * account changes rebuild those rows and the object name. They also follow how the related-item
 * switch, row selection and the detail picker feed detail ids and names into the rows and the
 * name. Batch save asks for confirmation when a selected row has no details, and it drops details
 * that stored objects already hold. Each test seeds intobjects.json as user 1 in org 1.
 */
package kd.tmc.ifm.formplugin.extintobject;

import static kd.tmc.ifm.formplugin.extintobject.ExtIntBeaObjectEditTest.keys;
import static kd.tmc.ifm.formplugin.product.ProductEditTest.f7Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Driver;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class ExtIntObjectEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("intobjects.json");
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(1);
    }

    /**
     * Opens an ADDNEW form and sets the accounts at once. With no accounts it sets an empty array,
     * which still triggers the account change handling.
     */
    static Driver newObject(String formId, Object... accounts) {
        Driver object = Driver.open(formId, OperationStatus.ADDNEW, null, "ifm");
        object.setValue("intobjects", accounts);
        return object;
    }

    /**
     * Formats each entry row as glaccount pk/asstactitem pk/detailid. For example, "85/96/101;102"
     * is account 85, item 96 and details 101 and 102, and an empty detailid leaves a trailing
     * slash.
     */
    static List<String> rows(Driver object) {
        return object.getView().getModel().getEntryEntity("entry").stream().map(r -> r.getDynamicObject("glaccount").getPkValue()
                + "/" + r.getDynamicObject("asstactitem").getPkValue() + "/" + r.getString("detailid")).collect(Collectors.toList());
    }

    /**
     * The row is focused first so that the select value lands on that row rather than on whichever
     * row was current.
     */
    static void select(Driver object, int row, boolean select) {
        object.focusRow("entry", row);
        object.setValue("select", select);
    }

    @Test
    public void aNewObjectTakesTheOrgAndAnOrgChangeClearsItsDependants() {
        Driver object = newObject("ifm_extintobject", 85L);
        // Org 1 yields accounting org 1 and currency 31. Switching to org 2 clears the accounting
        // org, sets currency 32 and empties the entry.
        assertEquals(Arrays.asList(1L, 1L, 31L), keys(object.getView().getModel(), "org", "accountorg", "currency"));
        object.setValue("org", 2L);
        assertEquals(Arrays.asList(2L, null, 32L), keys(object.getView().getModel(), "org", "accountorg", "currency"));
        assertEquals(Arrays.asList(), rows(object));
    }

    @Test
    public void theAccountListTakesUseRecordsAndTheAccountBookOfTheAccountingOrg() {
        Driver object = newObject("ifm_extintobject");
        // The default accounting org 1 offers accounts 85 and 86, and accounting org 3 offers 85,
        // 87 and 88. With none, the picker is refused with a tip. The batch form's account picker
        // is single-select.
        assertEquals(Arrays.asList(85L, 86L), f7Rows(object.openF7("intobjects")));
        object.setValue("accountorg", 3L);
        assertEquals(Arrays.asList(85L, 87L, 88L), f7Rows(object.openF7("intobjects")));
        object.setValue("accountorg", null);
        assertNull(object.openF7("intobjects"));
        assertEquals(Arrays.asList("tip:请先选择核算组织。"), object.getView().getNotifications());
        assertFalse(newObject("ifm_extintobjectbatch").openF7("intobjects").isMultiSelect());
    }

    @Test
    public void theRateListNeedsCurrencyAndStartDateAndIsEffectiveByThen() {
        Driver object = newObject("ifm_extintobject");
        // Without a start date the rate picker is refused. With a fixed start date, only rate 61,
        // effective by then, is offered. Clearing the currency refuses it again, giving two tips
        // in order.
        assertNull(object.openF7("referrate"));
        object.setValue("startintdate", DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd"));
        assertEquals(Arrays.asList(61L), f7Rows(object.openF7("referrate")));
        object.setValue("currency", null);
        assertNull(object.openF7("referrate"));
        assertEquals(Arrays.asList("tip:请先填写：startintdate。", "tip:请先选择币种。"), object.getView().getNotifications());
    }

    @Test
    public void changingTheAccountsRebuildsTheRowsAndTheName() {
        // Account 85 has items 95 and 96 and account 86 only item 95, so three rows result. The
        // name joins the two account names with "/". Row 2's detail cell is locked while related
        // items are off.
        Driver object = newObject("ifm_extintobject", 85L, 86L);
        assertEquals(Arrays.asList("85/95/", "85/96/", "86/95/"), rows(object));
        assertEquals(Arrays.asList("银行存款/应收账款", false), Arrays.asList(object.getView().getModel().getValue("name"), object.getView().isEnable("detail", 2)));
        // Dropping account 85 removes its two rows, and changing the accounting org clears every
        // row.
        object.setValue("intobjects", new Object[] {86L});
        assertEquals(Arrays.asList("86/95/"), rows(object));
        object.setValue("accountorg", 3L);
        assertEquals(Arrays.asList(), rows(object));
    }

    @Test
    public void relatedItemsShowTheRowsAndPutTheSelectedDetailsInTheName() {
        Driver object = newObject("ifm_extintobject", 85L, 86L);
        IDataModel model = object.getView().getModel();
        // Turning related items on shows the entry. Details typed on selected rows of one account
        // are joined with "_" after that account's name.
        object.setValue("relateitem", true);
        select(object, 0, true);
        object.setValue("detail", "甲");
        select(object, 1, true);
        object.setValue("detail", "乙");
        assertEquals(Arrays.asList("银行存款甲_乙/应收账款", true, true), Arrays.asList(model.getValue("name"), object.getView().isVisible("entry"), object.getView().isEnable("detailid", 1)));
        // Deselecting row 1 locks its detail cell, clears its detail and removes it from the name.
        // Turning related items off hides the entry and removes every row.
        select(object, 1, false);
        assertEquals(Arrays.asList("银行存款甲/应收账款", false, null), Arrays.asList(model.getValue("name"), object.getView().isEnable("detail", 1), model.getValue("detail", 1)));
        object.setValue("relateitem", false);
        assertEquals(Arrays.asList("银行存款/应收账款", false, 0), Arrays.asList(model.getValue("name"), object.getView().isVisible("entry"), rows(object).size()));
        // On the batch form the selected detail does not reach the name, which stays the bare
        // account name.
        Driver batch = newObject("ifm_extintobjectbatch", 85L);
        batch.setValue("relateitem", true);
        select(batch, 0, true);
        batch.setValue("detail", "甲");
        assertEquals("银行存款", batch.getView().getModel().getValue("name"));
    }

    @Test
    public void theDetailListOfARowFillsItsIdsAndNames() {
        Driver object = newObject("ifm_extintobject", 85L);
        object.setValue("relateitem", true);
        // Row 1 is account 85 with item 96. Its detail click opens the single-select
        // test_asstdetail list with no preselection, offering 101 and 102.
        select(object, 1, true);
        object.click("detail");
        ListShowParameter list = (ListShowParameter) object.getLastShown();
        assertEquals(Arrays.asList("test_asstdetail", false, null), Arrays.asList(list.getBillFormId(), list.isMultiSelect(), list.getSelectedRows()));
        assertEquals(Arrays.asList(101L, 102L), f7Rows(list));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        // Closing with an empty selection changes nothing. Closing with 101 and 102 stores
        // "101;102" as detailid and the names joined by "、" in detail and in the object name.
        object.closeShown(list, chosen);
        chosen.add(new ListSelectedRow(101L));
        chosen.add(new ListSelectedRow(102L));
        object.closeShown(list, chosen);
        assertEquals(Arrays.asList("85/95/", "85/96/101;102"), rows(object));
        assertEquals(Arrays.asList("甲、乙", "银行存款甲、乙"), Arrays.asList(object.getView().getModel().getValue("detail"), object.getView().getModel().getValue("name")));
        // Reopening preselects the stored ids. Clearing detail resets detailid to "0", after which
        // no rows are preselected.
        object.click("detail");
        assertEquals(Arrays.asList(101L, 102L), Arrays.asList(((ListShowParameter) object.getLastShown()).getSelectedRows()));
        object.setValue("detail", "");
        assertEquals("0", object.getView().getModel().getValue("detailid"));
        object.click("detail");
        assertNull(((ListShowParameter) object.getLastShown()).getSelectedRows());
        // With no accounting org the click opens nothing, so the shown count stays at the three
        // earlier lists and a tip asks for the field.
        object.setValue("accountorg", null);
        object.click("detail");
        assertEquals(Arrays.asList(3, "tip:请先填写：accountorg。"), Arrays.asList(object.getShownForms().size(), object.getView().getNotifications().get(0)));
    }

    @Test
    public void batchSaveAsksFirstWhenASelectedRowHasNoDetails() {
        Driver object = newObject("ifm_extintobject");
        // With no rows, the toolbar batch save runs the operation at once: one log entry and
        // "allsave".
        object.clickItem("toolbarap", "btn_batchsave");
        assertEquals(Arrays.asList(1, "allsave"), Arrays.asList(Operations.getLog().size(), object.getView().getReturnData()));
        object.setValue("intobjects", new Object[] {85L});
        // Both rows of account 85 are selected with no details, so batch save first asks for
        // confirmation. No leaves the log at one entry, and Yes adds the second.
        select(object, 0, true);
        select(object, 1, true);
        object.clickItem("toolbarap", "btn_batchsave");
        object.answerConfirm(MessageBoxResult.No);
        assertEquals(Arrays.asList(1, "confirm:核算项目类型为【客户】，【供应商】的明细范围未维护，会将该组织核算项目为【客户】，【供应商】下的所有明细项进行创建计息对象，是否确认？"),
                Arrays.asList(Operations.getLog().size(), object.getView().getNotifications().get(0)));
        object.clickItem("toolbarap", "btn_batchsave");
        object.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, Operations.getLog().size());
    }

    @Test
    public void batchSaveDropsDetailsThatStoredObjectsHoldAndSaysWhetherAllWereNew() {
        Driver object = newObject("ifm_extintobject", 85L);
        object.setValue("relateitem", true);
        select(object, 0, true);
        // With no detail on item 95, batch save passes legalResult {95:[102]}: the item's detail
        // held by a stored object is dropped, leaving 102, and the result is "partsave".
        object.operate("batchsave");
        assertEquals(Arrays.asList("ifm_extintobject batchsave [0] {legalResult={95:[102]}}", "partsave"),
                Arrays.asList(Operations.getLog().get(0), object.getView().getReturnData()));
        // Detail 101 alone is already held, so the save fails with an error and logs nothing.
        object.setValue("detailid", "101");
        object.operate("batchsave");
        assertEquals(Arrays.asList(1, "error:保存失败，计息对象均已存在，请确认。"), Arrays.asList(Operations.getLog().size(), object.getView().getNotifications().get(0)));
        // Detail 102, which is new, gives "allsave". Clearing the detail and confirming with Yes
        // repeats the first partial save as log entry 2.
        object.setValue("detailid", "102");
        object.setValue("detail", "乙");
        object.operate("batchsave");
        assertEquals("allsave", object.getView().getReturnData());
        object.setValue("detail", "");
        object.clickItem("toolbarap", "btn_batchsave");
        object.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("ifm_extintobject batchsave [0] {legalResult={95:[102]}}", "partsave"),
                Arrays.asList(Operations.getLog().get(2), object.getView().getReturnData()));
    }

    @Test
    public void savingAndOpeningLockAnEnabledObjectAndEnablingRefreshes() {
        Driver object = newObject("ifm_extintobject", 86L);
        // Saving a new object locks it, hiding the save bar and disabling the content panel.
        // Disable unlocks and enable locks again.
        object.operate("save");
        assertEquals(Arrays.asList(false, false), Arrays.asList(object.getView().isVisible("bar_save"), object.getView().isEnable("conentpanel")));
        object.operate("disable");
        assertEquals(Arrays.asList(true, true), Arrays.asList(object.getView().isVisible("bar_save"), object.getView().isEnable("org")));
        object.operate("enable");
        assertEquals(Arrays.asList(false, false), Arrays.asList(object.getView().isVisible("bar_save"), object.getView().isEnable("org")));
        // Stored object 75 opens locked with the entry shown. Object 76 opens editable with the
        // entry hidden, but still holds its row 86/95/.
        Driver enabled = Driver.open("ifm_extintobject", OperationStatus.EDIT, 75L, "ifm");
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(enabled.getView().isVisible("bar_save"), enabled.getView().isEnable("org"), enabled.getView().isVisible("entry")));
        Driver disabled = Driver.open("ifm_extintobject", OperationStatus.EDIT, 76L, "ifm");
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(disabled.getView().isVisible("bar_save"), disabled.getView().isEnable("org"), disabled.getView().isVisible("entry")));
        assertEquals(Arrays.asList("86/95/"), rows(disabled));
    }
}
