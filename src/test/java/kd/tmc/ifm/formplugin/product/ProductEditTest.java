/*
 * Opens new and stored ifm_product records and checks the form's dependent fields. These are the
 * category items and default chosen by service category, the term set by category, the clearing of
 * the reference rate, the built floating-price text, the rate F7's guards and filters, and when a
 * stored product locks its currency or opens in VIEW. f7Rows is public and static and is also used
 * by the interest-object and LD product tests to list an F7's row keys.
 */
package kd.tmc.ifm.formplugin.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Driver;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ProductEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("forms.json");
    }

    private static Driver newProduct() {
        return Driver.open("ifm_product", OperationStatus.ADDNEW, null, "ifm");
    }

    /** The keys of the F7 list's rows under its filters. */
    public static List<Object> f7Rows(ListShowParameter f7) {
        // Only the QFilters list is applied here, unlike PaymentBillTest.f7, which also adds the
        // single filter; rows come back in the order Query.load yields them.
        return Query.load(f7.getBillFormId(), f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void theServiceCategoryChoosesTheCategoryItemsAndDefault() {
        Driver product = newProduct();
        ComboEdit category = product.getView().getControl("category");
        // The deposit default offers current, agreement, notice and regular and selects current;
        // loan offers short, mediumlong and long and selects short.
        assertEquals(Arrays.asList("current", "agreement", "notice", "regular"), category.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("current", product.getView().getModel().getValue("category"));
        product.setValue("servicecategory", "loan");
        assertEquals(Arrays.asList("short", "mediumlong", "long"), category.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("short", product.getView().getModel().getValue("category"));
    }

    @Test
    public void theCategorySetsTheTerm() {
        Driver product = newProduct();
        // Each pair is a category and its expected term; agreement maps to the literal "-".
        String[][] terms = {{"regular", "season"}, {"agreement", "-"}, {"notice", "week"}, {"short", "oneYear"}, {"mediumlong", "fiveYear"}, {"long", "fiveYear"}};
        for (String[] term : terms) {
            product.setValue("category", term[0]);
            assertEquals(term[1], product.getView().getModel().getValue("productterm"), term[0]);
        }
    }

    @Test
    public void changingAnInputOfTheRateClearsIt() {
        Driver product = newProduct();
        Object[][] changes = {{"currency", 32L}, {"productterm", "week"}, {"category", "notice"}, {"servicecategory", "loan"}};
        for (Object[] change : changes) {
            // The rate is set again before each change, so every change is checked on its own
            // against a filled rate.
            product.setValue("referrate", 41L);
            product.setValue((String) change[0], change[1]);
            assertNull(product.getView().getModel().getValue("referrate"), (String) change[0]);
        }
    }

    @Test
    public void togglingTheFloatingRateResetsThePriceAndItsRequiredField() {
        Driver product = newProduct();
        IDataModel model = product.getView().getModel();
        product.setValue("price_num", new BigDecimal("3.5"));
        product.setValue("price", "3.5%");
        product.setValue("floatrate", true);
        // compareTo is used so that a zero of any scale passes, where equals would also compare
        // the scale.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("price_num")));
        assertNull(model.getValue("price"));
        assertTrue(((FieldEdit) product.getView().getControl("referrate")).isMustInput());
        product.setValue("floatrate", false);
        assertTrue(((FieldEdit) product.getView().getControl("price_num")).isMustInput());
    }

    @Test
    public void switchingBackToDepositRequiresThePrice() {
        Driver product = newProduct();
        product.setValue("servicecategory", "loan");
        // Switching to loan and back to deposit restores the price requirement.
        product.setValue("servicecategory", "deposit");
        assertTrue(((FieldEdit) product.getView().getControl("price_num")).isMustInput());
    }

    @Test
    public void aFloatingPriceIsTheRateNumberDirectionAndPoints() {
        Driver product = newProduct();
        IDataModel model = product.getView().getModel();
        product.setValue("floatrate", true);
        product.setValue("floatdirection", "up");
        product.setValue("floatpoints", 50);
        product.setValue("referrate", 41L);
        // Rate 41 with direction up and 50 points reads LPR1Y+50bp; down gives LPR1Y-50bp, and 0
        // points drops the suffix, so the price is rebuilt on each of these fields.
        assertEquals("LPR1Y+50bp", model.getValue("price"));
        product.setValue("floatdirection", "down");
        assertEquals("LPR1Y-50bp", model.getValue("price"));
        product.setValue("floatpoints", 0);
        assertEquals("LPR1Y", model.getValue("price"));
    }

    @Test
    public void theRateListNeedsCurrencyAndTermAndIsFilteredByBoth() {
        Driver product = newProduct();
        assertNull(product.openF7("referrate"));
        product.setValue("currency", 31L);
        product.setValue("productterm", "");
        product.openF7("referrate");
        // The currency tip comes from the first open and the term tip from the second, since an
        // empty term blocks the F7 after a currency is set. Only rate 41 matches currency 31 and
        // oneYear.
        assertEquals(Arrays.asList("tip:请先选择“币种”。", "tip:请先选择“产品期限”。"), product.getView().getNotifications());
        product.setValue("productterm", "oneYear");
        assertEquals(Arrays.asList(41L), f7Rows(product.openF7("referrate")));
    }

    @Test
    public void aStoredProductLocksItsCurrencyOnAChangePageOrOpensInViewWhenReferenced() {
        BaseShowParameter change = new BaseShowParameter();
        change.setFormId("ifm_product");
        change.setStatus(OperationStatus.EDIT);
        change.setPkId(52L);
        change.setCustomParam("pageType", "change");
        Driver changed = Driver.open(change);
        // With pageType change, product 52 opens with currency disabled and its status left EDIT.
        // Opened normally, 52 drops to VIEW while 51 stays EDIT.
        assertFalse(changed.getView().isEnable("currency"));
        assertEquals(OperationStatus.EDIT, change.getStatus());
        assertEquals(OperationStatus.VIEW, Driver.open("ifm_product", OperationStatus.EDIT, 52L, "ifm").getView().getFormShowParameter().getStatus());
        assertEquals(OperationStatus.EDIT, Driver.open("ifm_product", OperationStatus.EDIT, 51L, "ifm").getView().getFormShowParameter().getStatus());
    }
}
