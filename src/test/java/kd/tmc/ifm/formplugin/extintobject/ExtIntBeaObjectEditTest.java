/*
 * Exercises the new-object form "ifm_bankacctintobject": its defaults, how a change to org,
 * accounting org, accounts or currency resets or fills the other fields, and which F7 lists it
 * narrows or refuses to open. It also covers how enable, disable, save and batchsave lock the
 * form, toggle the save bar and set return data. Each test seeds intobjects.json as user 1 in org
 * 2. newObject opens a blank ADDNEW form. keys turns the listed field values into comparable keys
 * through IntObjectEditTest.key.
 */
package kd.tmc.ifm.formplugin.extintobject;

import static kd.tmc.ifm.formplugin.intobject.IntObjectEditTest.key;
import static kd.tmc.ifm.formplugin.product.ProductEditTest.f7Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class ExtIntBeaObjectEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("intobjects.json");
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(2);
    }

    /**
     * Opens a fresh ADDNEW form with no primary key, so each call starts from the defaults.
     */
    static Driver newObject() {
        return Driver.open("ifm_bankacctintobject", OperationStatus.ADDNEW, null, "ifm");
    }

    /**
     * Returns one key per field, in the order the field names are given, so a missing value shows
     * up as null at its position.
     */
    static List<Object> keys(IDataModel model, String... fields) {
        return Arrays.stream(fields).map(f -> key(model.getValue(f))).collect(Collectors.toList());
    }

    @Test
    public void aNewObjectTakesTheCurrentOrgWhenUsableAndItsBaseCurrency() {
        // User 1 gets org 2, no accounting org and org 2's currency 32. User 2, for whom the
        // current org is not usable, gets all three empty.
        assertEquals(Arrays.asList(2L, null, 32L), keys(newObject().getView().getModel(), "org", "accountorg", "currency"));
        RequestContext.get().setUserId("2");
        assertEquals(Arrays.asList(null, null, null), keys(newObject().getView().getModel(), "org", "accountorg", "currency"));
    }

    @Test
    public void changingTheOrgClearsItsDependantsAndFillsASingleAccountingOrg() {
        Driver object = newObject();
        IDataModel model = object.getView().getModel();
        // Each row is {org to set, expected accounting org, expected currency}. For example, org 1
        // fills accounting org 1 and currency 31, and org 2 leaves the accounting org empty but
        // sets currency 32. Account 55 is chosen before every change so that clearing the accounts
        // and intobject can be observed.
        Object[][] orgs = {{1L, 1L, 31L}, {5L, 5L, null}, {2L, null, 32L}};
        for (Object[] org : orgs) {
            object.setValue("intobjects", new Object[] {55L});
            object.setValue("org", org[0]);
            assertEquals(Arrays.asList(org[1], null, org[2]), keys(model, "accountorg", "intobject", "currency"));
            assertEquals(0, ((List<?>) model.getValue("intobjects")).size());
        }
        // Changing the accounting org, not only the org, also clears the chosen account.
        object.setValue("accountorg", 3L);
        object.setValue("intobjects", new Object[] {55L});
        object.setValue("accountorg", 4L);
        assertNull(model.getValue("intobject"));
    }

    @Test
    public void choosingAnAccountSetsTheObjectCurrencyAndName() {
        Driver object = newObject();
        IDataModel model = object.getView().getModel();
        // Choosing account 55 copies it to intobject and intinneracct and sets currency 31. The
        // name is built from the account plus the currency, "6222CNY", and changing the currency
        // to 32 rebuilds it as "6222USD".
        object.setValue("intobjects", new Object[] {55L});
        assertEquals(Arrays.asList(55L, 55L, 31L), keys(model, "intobject", "intinneracct", "currency"));
        assertEquals("6222CNY", model.getValue("name"));
        object.setValue("currency", 32L);
        assertEquals("6222USD", model.getValue("name"));
        // Clearing the accounts empties intobject and intinneracct but keeps the currency already
        // set.
        object.setValue("intobjects", null);
        assertEquals(Arrays.asList(null, null, 32L), keys(model, "intobject", "intinneracct", "currency"));
    }

    @Test
    public void theAccountListNeedsTheAccountingOrgAndLeavesOutAccountsWithObjects() {
        Driver object = newObject();
        // With no accounting org the account F7 does not open, and only this refused attempt posts
        // the tip checked below.
        assertNull(object.openF7("intobjects"));
        object.setValue("accountorg", 1L);
        // Account 55 is the only one offered for accounting org 1, and the account picker is
        // single-select.
        assertEquals(Arrays.asList(55L), f7Rows(object.openF7("intobject")));
        assertEquals(false, object.openF7("intobjects").isMultiSelect());
        assertEquals(Arrays.asList("tip:请先选择核算组织。"), object.getView().getNotifications());
    }

    @Test
    public void theRateListNeedsCurrencyAndStartDate() {
        Driver object = newObject();
        // The rate F7 stays closed while either currency or start date is missing. Once both are
        // set it offers rates 61 and 62.
        object.setValue("currency", null);
        assertNull(object.openF7("referrate"));
        object.setValue("currency", 31L);
        assertNull(object.openF7("referrate"));
        object.setValue("startintdate", DateUtils.getCurrentDate());
        assertEquals(Arrays.asList(61L, 62L), f7Rows(object.openF7("referrate")));
        assertEquals("tip:请先选择币种。", object.getView().getNotifications().get(0));
    }

    @Test
    public void theOrgAccountingOrgAndCurrencyListsAreNarrowed() {
        // User 2 may pick only org 1. The accounting-org list is empty until org 2 is set, and
        // then offers 3 and 4. The currency list follows the chosen account: 55 offers 31 and 32,
        // while 56 offers none.
        RequestContext.get().setUserId("2");
        Driver object = newObject();
        assertEquals(Arrays.asList(1L), f7Rows(object.openF7("org")));
        assertEquals(0, f7Rows(object.openF7("accountorg")).size());
        object.setValue("org", 2L);
        assertEquals(Arrays.asList(3L, 4L), f7Rows(object.openF7("accountorg")));
        object.setValue("intobjects", new Object[] {55L});
        assertEquals(Arrays.asList(31L, 32L), f7Rows(object.openF7("currency")));
        object.setValue("intobjects", new Object[] {56L});
        assertEquals(0, f7Rows(object.openF7("currency")).size());
    }

    @Test
    public void operationsLockShowAndReturnAsTheyEnd() {
        Driver object = newObject();
        IDataModel model = object.getView().getModel();
        // Enabling sets status "C", locks org and hides the save bar. Disabling returns status "A"
        // and undoes both.
        object.operate("enable");
        assertEquals(Arrays.asList("C", false, false), Arrays.asList(model.getValue("status"), object.getView().isEnable("org"), object.getView().isVisible("bar_save")));
        object.operate("disable");
        assertEquals(Arrays.asList("A", true, true), Arrays.asList(model.getValue("status"), object.getView().isEnable("org"), object.getView().isVisible("bar_save")));
        // Save hides the save bar only once the enable field is "1". batchsave reports "allsave"
        // as the form's return data.
        object.operate("save");
        assertEquals(true, object.getView().isVisible("bar_save"));
        object.setValue("enable", "1");
        object.operate("save");
        assertEquals(false, object.getView().isVisible("bar_save"));
        object.operate("batchsave");
        assertEquals("allsave", object.getView().getReturnData());
    }
}
