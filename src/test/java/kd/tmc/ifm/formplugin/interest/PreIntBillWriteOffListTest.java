/*
 * Tests the accrual write-off form opened from the current-interest bill list. openWriteOff opens
 * ifm_interestbill_writeoff with bill ids and an operation type. The form lists the matching
 * accrual bills in entrys and keeps three header amounts, which amounts reads back as plain
 * strings with trailing zeros removed. The tests cover which accruals are listed, how editing the
 * actual amount recalculates the other two, and what OK returns.
 */
package kd.tmc.ifm.formplugin.interest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class PreIntBillWriteOffListTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("writeoff.json");
    }

    static Driver openWriteOff(String operateType, Long... intBillIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ifm_interestbill_writeoff");
        parameter.setCustomParam("intBillIds", Arrays.asList(intBillIds));
        parameter.setCustomParam("operateType", operateType);
        return Driver.open(parameter);
    }

    static Object amounts(IDataModel model) {
        // stripTrailingZeros with toPlainString makes 60.00 read as "60" without scientific
        // notation, so the assertions do not depend on scale; each of the three amounts must hold
        // a BigDecimal for the cast to succeed.
        return Arrays.asList(model.getValue("actualinstamt"), model.getValue("actpreinstamt"), model.getValue("afterchargeinstamt")).stream()
                .map(a -> ((BigDecimal) a).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    public void writeOffListsTheOpenAccrualsAndOffersTheSmallerAmount() {
        Driver writeOff = openWriteOff("prewriteoff", 101L, 104L);
        IDataModel model = writeOff.getView().getModel();
        DynamicObject row = model.getEntryRowEntity("entrys", 0);
        // Row 0 is accrual 112 (YT2), which has an actual amount of 25, of which 20 is not yet
        // written off.
        assertEquals(Arrays.asList(2, 112L, "YT2", "IN001", "华东结算中心", 2L, "2026-05-15", "25", "20"), Arrays.asList(model.getEntryRowCount("entrys"),
                row.getPkValue(), row.get("billno"), row.get("bankacct"), row.get("settlecenter"), row.getDynamicObject("currency").getPkValue(),
                DateUtils.formatString(row.getDate("preintdate"), "yyyy-MM-dd"), row.get("actualamt").toString(), row.get("nowriteoffamt").toString()));
        // On opening, the actual amount and the accrued amount are both 60, and nothing is left
        // after the charge.
        assertEquals(Arrays.asList("60", "60", "0"), amounts(model));
        assertEquals(Arrays.asList(true, 2L), Arrays.asList(writeOff.getView().isEnable("actualinstamt"), ((DynamicObject) model.getValue("instcurrency")).getPkValue()));
        writeOff.setValue("actualinstamt", new BigDecimal(20));
        // Setting 20 leaves 60 - 20 = 40 after the charge.
        assertEquals(Arrays.asList("20", "60", "40"), amounts(model));
        writeOff.setValue("actualinstamt", new BigDecimal(70));
        // Setting 70, which is above the 60 accrued, leaves 0 after the charge rather than -10.
        assertEquals(Arrays.asList("70", "60", "0"), amounts(model));
    }

    @Test
    public void writeOffListsOnlyAccrualsOfTheObjectAndCurrencyOfOneBill() {
        IDataModel model = openWriteOff("prewriteoff", 101L, 103L).getView().getModel();
        // Bill 103 adds no rows; only accruals 112 and 111 are listed.
        assertEquals(Arrays.asList(112L, 111L), model.getEntryEntity("entrys").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    public void reversingListsTheWrittenOffAccrualsAtTheirWrittenOffAmount() {
        Driver writeOff = openWriteOff("preunwriteoff", 104L);
        IDataModel model = writeOff.getView().getModel();
        // When reversing, the accruals come in the order 111, 112, and the amounts are the
        // written-off ones: 20 actual against 60, leaving 40.
        assertEquals(Arrays.asList(111L, 112L), model.getEntryEntity("entrys").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList("20", "60", "40"), amounts(model));
        // The actual amount cannot be edited when reversing.
        assertFalse(writeOff.getView().isEnable("actualinstamt"));
    }

    @Test
    public void okReturnsTheBillsAccrualsAndTheSmallerAmountButNeverZero() {
        Driver writeOff = openWriteOff("prewriteoff", 101L, 104L);
        writeOff.setValue("actualinstamt", new BigDecimal(70));
        writeOff.click("btnok");
        Map<?, ?> returned = (Map<?, ?>) ((FormView) writeOff.getView()).getReturnData();
        // OK returns the ids as JSON array strings and writeoffamt 60, the smaller of the 70
        // entered and the 60 accrued, and then closes the form.
        assertEquals(Arrays.asList("[101,104]", "[112,111]", "60", true), Arrays.asList(returned.get("intBillIds"), returned.get("preIntBillIds"),
                returned.get("writeoffamt").toString(), ((FormView) writeOff.getView()).isClosed()));
        Driver none = openWriteOff("prewriteoff", 999L);
        none.click("btnok");
        // Bill 999 matches no accruals, so all three amounts are 0 and OK only tips that a zero
        // write-off cannot be submitted.
        assertEquals(Arrays.asList(0, Arrays.asList("0", "0", "0"), "tip:本单冲销金额为零，不能提交。"), Arrays.asList(none.getView().getModel().getEntryRowCount("entrys"),
                amounts(none.getView().getModel()), none.getView().getNotifications().get(0)));
        // A refused OK sets no return data.
        assertNull(((FormView) none.getView()).getReturnData());
    }
}
