/*
 * Checks that the large-fund setup form's business-type list and save button follow how the form
 * is opened, and that saving from the monitor returns "ok" so the monitor reloads its rows. Each
 * test starts from the forms.json seed data and runs as user 1. Both tests open the form under the
 * "ifm" app: directly in one test and through the monitor's btn_setup button in the other.
 */
package kd.tmc.ifm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboEdit;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;

public class LargeFundSetupEditTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("forms.json");
        RequestContext.get().setUserId("1");
    }

    @Test
    public void theSetupOffersNoInnerTransferAndCannotSaveInView() {
        Driver setup = Driver.open("ifm_largefund_setup", OperationStatus.VIEW, null, "ifm");
        ComboEdit combo = setup.getView().getControl("biztype");
        // The combo must offer exactly the values 2, 3 and 4, in that order; any added, missing or
        // reordered item fails the comparison.
        assertEquals(Arrays.asList("2", "3", "4"), combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertFalse(setup.getView().isEnable("save"));
        // The same form opened in EDIT instead of VIEW must have save enabled.
        assertTrue(Driver.open("ifm_largefund_setup", OperationStatus.EDIT, null, "ifm").getView().isEnable("save"));
    }

    @Test
    public void savingReturnsOkToTheMonitorWhichReloads() {
        Driver monitor = LargeFundMonitorPluginTest.openMonitor();
        LargeFundMonitorPluginTest.detail("SMALL", 1, 5000);
        monitor.click("btn_setup");
        Driver setup = monitor.openShown(monitor.getLastShown());
        // The setup form is driven through openShown, so saving it also runs the monitor's close
        // handling for that shown form.
        setup.setValue("paythreshold", 1000);
        assertTrue(setup.operate("save").isSuccess());
        assertEquals("ok", setup.getView().getReturnData());
        assertTrue(setup.getView().isClosed());
        // After the reload the monitor lists only SMALL, the detail seeded before the setup form
        // was opened.
        assertEquals(Arrays.asList("SMALL"), LargeFundMonitorPluginTest.billNos(monitor));
        // A successful save leaves exactly one stored setup row.
        assertEquals(1, Store.rows("ifm_largefund_setup").size());
    }
}
