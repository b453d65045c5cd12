/*
 * Tests the current-interest batch bill that is built from the data the navigate wizard returns.
 * Each batch is opened by running the wizard's next and passing the returned JSON as the
 * "navparam" custom parameter, so every test relies on the helpers in
 * CurrentIntNavAddNewPluginTest and on the interest.json seed. The tests cover the rows and
 * comments built for each calculated object, adding rows through the wizard for another org,
 * deleting rows along with their saved bills, opening an object's detail form, and refilling the
 * period sub-entry when a row is clicked.
 */
package kd.tmc.ifm.formplugin.interest;

import static kd.tmc.ifm.formplugin.interest.CurrentIntNavAddNewPluginTest.next;
import static kd.tmc.ifm.formplugin.interest.CurrentIntNavAddNewPluginTest.openNavigate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;

public class CurrentIntBillBatchEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("interest.json");
        RequestContext.get().setUserId("1");
    }

    /** A new batch bill on what the wizard returned for that source. */
    static Driver newBatch(String intSource) {
        // The wizard runs for org 3000000001 with no objects already added, so the bill starts
        // with whatever objects next calculates for that org and source.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ifm_intbill_batch_current");
        // next converts the wizard's return data to a JSONObject, and the batch form receives that
        // object as navparam when it opens.
        parameter.setCustomParam("navparam", next(openNavigate(intSource, "3000000001")));
        return Driver.open(parameter);
    }

    @Test
    public void aNewBatchHasARowPerCalculatedObjectAndShowsTheFirst() {
        IDataModel model = newBatch("inneracct").getView().getModel();
        DynamicObject row = model.getEntryRowEntity("entry", 0);
        // The first row carries inner account 3000000011, company 3000000001 (the org passed to
        // the wizard), currency 3000000002 (the wizard's only currency), interest type "jx" and 30
        // interest days.
        assertEquals(Arrays.asList(3000000011L, 3000000001L, 3000000002L, "jx", 30), Arrays.asList(row.getDynamicObject("inneracct").getPkValue(),
                row.getDynamicObject("company").getPkValue(), row.getDynamicObject("currency").getPkValue(), row.get("inttype"), row.get("intdays")));
        // The comment holds the account number, the 2026-06-30 settle date, the currency and the
        // amount. interestamt and actualinstamt both start at the wizard's 252.00, which is the
        // sum of its periods: 36.00 + 72.00 + 144.00.
        assertEquals(Arrays.asList("内部账号IN001，2026-06-30收息人民币252.00", "180000", "7.2", "252.00", "252.00"), Arrays.asList(row.get("intcomment"),
                row.get("principle").toString(), row.get("rate").toString(), row.get("interestamt").toString(), row.get("actualinstamt").toString()));
        // The header keeps the source and a description template with bracketed placeholders, and
        // the period sub-entry holds three rows.
        assertEquals(Arrays.asList("inneracct", "内部账号+【账号】+【结息日期】+收息+【币种】+【利息金额】", 3), Arrays.asList(model.getValue("intsource"),
                model.getValue("description"), model.getEntryRowCount("intdetailentry")));
        // A subject-source bill builds its comment from the subject name and 216.00, and takes
        // endbalance 72000 from the wizard's endBalances.
        DynamicObject subject = newBatch("accountview").getView().getModel().getEntryRowEntity("entry", 0);
        assertEquals(Arrays.asList("科目银行存款科目，2026-06-30收息人民币216.00", "72000"), Arrays.asList(subject.get("intcomment"), subject.get("endbalance").toString()));
    }

    /** Adds rows as a person would: the wizard the bill opens, on the other org's objects. */
    static void addOtherOrgObjects(Driver batch) {
        // addentryloans shows the wizard as a modal form, and openShown drives that shown form so
        // its next result flows back into the batch.
        batch.operate("addentryloans");
        Driver wizard = batch.openShown(batch.getLastShown());
        // Choosing company 3000000009 makes next calculate that org's objects, which the batch
        // then adds as extra entry rows.
        wizard.setValue("company", new Object[] {3000000009L});
        wizard.operate("next");
    }

    @Test
    public void addingOpensTheWizardOnTheRowsSourceAndAppendsWhatItReturns() {
        Driver batch = newBatch("accountview");
        batch.operate("addentryloans");
        FormShowParameter shown = batch.getLastShown();
        Map<?, ?> initParams = (Map<?, ?>) shown.getCustomParam("initParams");
        // The wizard receives the ids already on the bill as loanIds (only 3000000031 here), the
        // bill's source inside initParams, and currentInt as the string "true".
        assertEquals(Arrays.asList("ifm_navigate_addnew", ShowType.Modal, Arrays.asList(3000000031L), "accountview", "true"), Arrays.asList(shown.getFormId(),
                shown.getOpenStyle().getShowType(), shown.getCustomParam("loanIds"), initParams.get("intsource"), shown.getCustomParam("currentInt")));
        // Closing the wizard with null return data must leave the subject bill at one row, as the
        // next assertion checks.
        batch.closeShown(shown, null);
        Driver inner = newBatch("inneracct");
        addOtherOrgObjects(inner);
        // The inner bill gains the other org's object 3000000024 as row 1.
        assertEquals(Arrays.asList(1, 2, 3000000024L), Arrays.asList(batch.getView().getModel().getEntryRowCount("entry"),
                inner.getView().getModel().getEntryRowCount("entry"), ((DynamicObject) inner.getView().getModel().getValue("intobject", 1)).getPkValue()));
        // Editing row 1's actual amount rewrites that row's comment with IN003 and the new 1.00.
        inner.setValue("actualinstamt", new BigDecimal("1.00"), 1);
        assertEquals("内部账号IN003，2026-06-30收息人民币1.00", inner.getView().getModel().getValue("intcomment", 1));
    }

    @Test
    public void deletingRowsUndoesTheirBillsAndSavesButKeepsARow() {
        Driver batch = newBatch("inneracct");
        addOtherOrgObjects(batch);
        // Giving row 1 a stored bill id lets the test check that deleting the row also removes
        // bill 3000000081 from the store.
        batch.setValue("intbillid", 3000000081L, 1);
        batch.selectRows("entry", 0, 1);
        batch.operate("deleteentryloans");
        batch.selectRows("entry", 1);
        batch.operate("deleteentryloans");
        // After both deletes the bill keeps one row, the first notification is the tip that at
        // least one entry is required, and bill 3000000081 is no longer in the store.
        assertEquals(Arrays.asList("tip:至少有一条分录", 1, null), Arrays.asList(batch.getView().getNotifications().get(0),
                batch.getView().getModel().getEntryRowCount("entry"), Store.find("ifm_currentintbill", 3000000081L)));
        // The stored batch also has one entry row, which shows that deleting rows saves the bill.
        assertEquals(1, Store.find("ifm_intbill_batch_current", batch.getView().getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("entry").size());
    }

    @Test
    public void anInnerObjectShowsItsOwnDetailAndASubjectOneItsFormInANewTab() {
        Driver inner = newBatch("inneracct");
        // An inner-account row opens ifm_intobject for its object.
        inner.viewDetail("intobject");
        Driver subject = newBatch("accountview");
        // A subject row opens ifm_extintobject for pk 3000000031 on a new main tab.
        subject.viewDetail("intobject");
        BillShowParameter shown = (BillShowParameter) subject.getLastShown();
        assertEquals(Arrays.asList("ifm_intobject", "ifm_extintobject", 3000000031L, ShowType.MainNewTabPage), Arrays.asList(inner.getLastShown().getFormId(),
                shown.getFormId(), shown.getPkId(), shown.getOpenStyle().getShowType()));
    }

    @Test
    public void clickingARowShowsItsPeriodsAndEditingItsAmountRewritesItsComment() {
        Driver batch = newBatch("inneracct");
        IDataModel model = batch.getView().getModel();
        // Clearing the period sub-entry first proves that the click refills it, rather than
        // leaving the rows the bill opened with.
        model.getEntryEntity("intdetailentry").clear();
        // Row 0's intdetailnum N1 is expected to show as the header's intnum once the row is
        // clicked.
        batch.setValue("intdetailnum", "N1", 0);
        batch.clickRow("entry", 0);
        // The click refills three periods, and the first period's detail amount is 144.00.
        assertEquals(Arrays.asList("N1", 3, new BigDecimal("144.00")), Arrays.asList(model.getValue("intnum"), model.getEntryRowCount("intdetailentry"),
                model.getValue("detailamount", 0)));
        // The new amount lands on row 0, whose comment is rebuilt with 250.00.
        batch.setValue("actualinstamt", new BigDecimal("250.00"));
        assertEquals("内部账号IN001，2026-06-30收息人民币250.00", model.getValue("intcomment", 0));
    }
}
