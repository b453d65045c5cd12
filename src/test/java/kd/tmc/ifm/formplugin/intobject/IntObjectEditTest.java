/*
 * Tests the interest object form ifm_intobject, opened new with an optional innerAccountId or
 * opened stored in EDIT. Filling from an inner account, or from the chosen intobjects, sets the
 * object, the settlement account, the org, the currency, the name and the dates. The F7 lists for
 * accounts, settlement accounts and rates depend on fields entered earlier, so the tests set
 * values in the order the form needs. Each test starts from intobjects.json with user 1 and org 2.
 */
package kd.tmc.ifm.formplugin.intobject;

import static kd.tmc.ifm.formplugin.product.ProductEditTest.f7Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class IntObjectEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("intobjects.json");
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(2);
    }

    static Driver newObject(Object innerAccountId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("ifm_intobject");
        parameter.setAppId("ifm");
        // A null innerAccountId opens an empty object, and an id with no matching account (99)
        // leaves intobject empty too.
        parameter.setCustomParam("innerAccountId", innerAccountId);
        return Driver.open(parameter);
    }

    public static Object key(Object value) {
        // Returns the primary key of a base-data value, or null for an empty field, so the
        // assertions compare ids rather than whole objects.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    public void anInnerAccountParameterFillsTheObjectFromItsAccount() {
        Driver object = newObject(41L);
        IDataModel model = object.getView().getModel();
        // Account 41 fills both the object and its settlement account with 51, along with org 1,
        // currency 31 and the account's name.
        assertEquals(Arrays.asList(51L, 51L, 1L, 31L, "华东内部户"), Arrays.asList(key(model.getValue("intobject")),
                key(model.getValue("intinneracct")), key(model.getValue("org")), key(model.getValue("currency")), model.getValue("name")));
        assertEquals(DateUtils.stringToDate("2026-06-30", "yyyy-MM-dd"), model.getValue("lastintdate"));
        // The last interest date comes from the account, and the field is locked.
        assertFalse(object.getView().isEnable("lastintdate"));
        assertNull(newObject(99L).getView().getModel().getValue("intobject"));
    }

    @Test
    public void changingTheAccountsFillsFromTheFirstAndEmptyingClearsOnlyTheObject() {
        Driver object = newObject(null);
        IDataModel model = object.getView().getModel();
        Date start = DateUtils.stringToDate("2026-01-15", "yyyy-MM-dd");
        object.setValue("startintdate", start);
        object.setValue("intobjects", new Object[] {54L, 51L});
        // With two accounts chosen, the first one, 54, sets the object and its currency 32, and
        // the last interest date takes the start date entered before.
        assertEquals(Arrays.asList(54L, 32L, start), Arrays.asList(key(model.getValue("intobject")), key(model.getValue("currency")), model.getValue("lastintdate")));
        // Without an inner account parameter, the last interest date stays editable.
        assertTrue(object.getView().isEnable("lastintdate"));
        object.setValue("intobjects", null);
        // Clearing the accounts empties intobject but keeps the settlement account 54 filled
        // earlier.
        assertEquals(Arrays.asList(null, 54L), Arrays.asList(key(model.getValue("intobject")), key(model.getValue("intinneracct"))));
    }

    @Test
    public void theAccountListOffersInterestBearingAccountsAtStartedCentresTheUserMayUse() {
        ListShowParameter f7 = newObject(null).openF7("intobjects");
        // The account F7 carries the caption 内部账户, sets isclearcorefilter to true, and is not
        // multi-select.
        assertEquals(Arrays.asList("内部账户", true, false), Arrays.asList(f7.getCaption(), f7.getCustomParam("isclearcorefilter"), f7.isMultiSelect()));
        // User 1 is offered accounts 51 and 54.
        assertEquals(Arrays.asList(51L, 54L), f7Rows(f7));
        RequestContext.get().setUserId("2");
        // User 2 gets an empty intobject list.
        assertEquals(Collections.emptyList(), f7Rows(newObject(null).openF7("intobject")));
    }

    @Test
    public void theSettlementAccountListNeedsTheAccountsAndTakesItsCurrencyBankAndCompany() {
        Driver object = newObject(null);
        assertNull(object.openF7("intinneracct"));
        // Without intobjects the settlement account F7 does not open, and a tip names the missing
        // field.
        assertEquals(Arrays.asList("tip:请先填写：intobjects。"), ((FormView) object.getView()).getNotifications());
        object.setValue("intobjects", new Object[] {51L});
        // Account 51 makes both 51 and 52 selectable as settlement accounts.
        assertEquals(Arrays.asList(51L, 52L), f7Rows(object.openF7("intinneracct")));
    }

    @Test
    public void theRateListNeedsAccountsAndStartDateAndIsEffectiveByThen() {
        Driver object = newObject(null);
        object.setValue("startintdate", DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd"));
        // The rate F7 needs both the accounts and a start date, so with only the date set it does
        // not open.
        assertNull(object.openF7("referrate"));
        object.setValue("intobjects", new Object[] {51L});
        // Rate 61 is the only rate listed for a 2026-03-01 start.
        assertEquals(Arrays.asList(61L), f7Rows(object.openF7("referrate")));
        object.setValue("startintdate", null);
        // Clearing the start date stops the list from opening again.
        assertNull(object.openF7("referrate"));
    }

    @Test
    public void aStoredObjectIsLockedUnlessDisabledAndEnablingTogglesTheLock() {
        Driver disabled = Driver.open("ifm_intobject", OperationStatus.EDIT, 72L, "ifm");
        assertEquals("A", disabled.getView().getModel().getValue("status"));
        // Stored object 72 has status A and keeps intobject and datasource locked, but leaves
        // referrate editable.
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(disabled.getView().isEnable("intobject"),
                disabled.getView().isEnable("datasource"), disabled.getView().isEnable("referrate")));
        Driver enabled = Driver.open("ifm_intobject", OperationStatus.EDIT, 71L, "ifm");
        // Object 71 locks referrate and hides bar_save.
        assertEquals(Arrays.asList(false, false), Arrays.asList(enabled.getView().isEnable("referrate"), enabled.getView().isVisible("bar_save")));
        enabled.operate("disable");
        // disable unlocks referrate and shows save, and enable locks both again.
        assertEquals(Arrays.asList(true, true), Arrays.asList(enabled.getView().isEnable("referrate"), enabled.getView().isVisible("bar_save")));
        enabled.operate("enable");
        assertEquals(Arrays.asList(false, false), Arrays.asList(enabled.getView().isEnable("referrate"), enabled.getView().isVisible("bar_save")));
    }
}
