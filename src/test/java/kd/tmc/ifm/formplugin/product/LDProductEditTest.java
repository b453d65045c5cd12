/*
 * Opens new and stored ifm_ldproduct records and checks how the form sets required fields from the
 * rate type, guards and filters its F7 lists, defaults the centre from the current org, clears the
 * rate when its inputs change, and locks the service category. Setup reseeds the store and sets
 * user "2" and org 1. Some tests switch the user or org partway through, and later F7 opens and
 * new products follow the context at the time of the call.
 */
package kd.tmc.ifm.formplugin.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;

public class LDProductEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("forms.json");
        RequestContext.get().setUserId("2");
        RequestContext.get().setOrgId(1);
    }

    private static Driver newProduct() {
        return Driver.open("ifm_ldproduct", OperationStatus.ADDNEW, null, "ifm");
    }

    /**
     * Reads isMustInput of each named control in the order of keys; each control must be a
     * FieldEdit, or the cast fails.
     */
    private static boolean[] mustInput(FormView view, String... keys) {
        boolean[] must = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            must[i] = ((FieldEdit) view.getControl(keys[i])).isMustInput();
        }
        return must;
    }

    @Test
    public void theRateTypeDecidesTheRequiredFields() {
        Driver product = newProduct();
        String[] keys = {"productprice", "referrate", "ratesignbp", "ratefloatpoints"};
        // Arrays.toString is compared because assertEquals on two arrays compares their identity.
        // A fixed rate needs only productprice, and ratetype float moves the requirement to the
        // reference rate, sign and points.
        assertEquals(Arrays.toString(new boolean[] {true, false, false, false}), Arrays.toString(mustInput(product.getView(), keys)));
        product.setValue("ratetype", "float");
        assertEquals(Arrays.toString(new boolean[] {false, true, true, true}), Arrays.toString(mustInput(product.getView(), keys)));
    }

    @Test
    public void theRateListNeedsACurrencyAndTheCentreListHoldsAuthorizedClearingHouses() {
        Driver product = newProduct();
        // Without a currency the rate F7 returns null and the choose-currency-first tip is shown.
        assertNull(product.openF7("referrate"));
        assertEquals(Arrays.asList("tip:请先选择“币种”。"), product.getView().getNotifications());
        product.setValue("currency", 31L);
        assertEquals(Arrays.asList(41L, 42L), ProductEditTest.f7Rows(product.openF7("referrate")));
        // User 2 sees centres 11 and 14, and after switching to user 1 the same form's list also
        // shows 12.
        assertEquals(Arrays.asList(11L, 14L), ProductEditTest.f7Rows(product.openF7("center")));
        RequestContext.get().setUserId("1");
        assertEquals(Arrays.asList(11L, 12L, 14L), ProductEditTest.f7Rows(product.openF7("center")));
    }

    @Test
    public void aNewProductTakesTheClearingHouseOfTheCurrentOrgWhenAuthorized() {
        // Org 1 with user 2 defaults the centre to 11, org 2 with user 2 leaves it null, and org 2
        // with user 1 gives 12.
        assertEquals(11L, ((DynamicObject) newProduct().getView().getModel().getValue("center")).getPkValue());
        RequestContext.get().setOrgId(2);
        assertNull(newProduct().getView().getModel().getValue("center"));
        RequestContext.get().setUserId("1");
        assertEquals(12L, ((DynamicObject) newProduct().getView().getModel().getValue("center")).getPkValue());
    }

    @Test
    public void changingCurrencyOrServiceCategoryClearsTheRate() {
        Driver product = newProduct();
        // A rate set first is cleared by a later currency change and again by a service-category
        // change.
        product.setValue("referrate", 41L);
        product.setValue("currency", 31L);
        assertNull(product.getView().getModel().getValue("referrate"));
        product.setValue("referrate", 41L);
        product.setValue("servicecategory", "loan");
        assertNull(product.getView().getModel().getValue("referrate"));
    }

    @Test
    public void aReferencedProductOrInvestVarietyLocksTheServiceCategory() {
        // Each pair holds a product key and whether servicecategory stays enabled: 61 and 62 are
        // locked, 63 and 64 stay editable. The key doubles as the failure message.
        Object[][] locked = {{61L, false}, {62L, false}, {63L, true}, {64L, true}};
        for (Object[] product : locked) {
            FormView view = Driver.open("ifm_ldproduct", OperationStatus.EDIT, product[0], "ifm").getView();
            assertEquals(product[1], view.isEnable("servicecategory"), String.valueOf(product[0]));
        }
    }
}
