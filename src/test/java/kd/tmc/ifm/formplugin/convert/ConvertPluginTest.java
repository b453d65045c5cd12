/*
 * Runs source-to-target bill conversions with each conversion plugin over a fresh seed and checks
 * which source bills are picked, the condition text shown, and the fields mapped on the targets.
 */
package kd.tmc.ifm.formplugin.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.standin.Conversion;
import kd.bos.standin.Store;

public class ConvertPluginTest {

    /**
     * JUnit 5 creates a new test instance for each test method, so the conversion, and the
     * condition it reports from its last run, is never shared between tests.
     */
    private final Conversion conversion = new Conversion();

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("convert.json");
    }

    private List<String> billNos(String source, String target, AbstractConvertPlugIn plugIn) {
        // The bill numbers are sorted so that the assertions do not depend on the order in which
        // targets come back.
        return conversion.run(source, target, plugIn).stream().map(t -> t.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    public void currentIntToRecBillPicksAuditedInnerAccountInterest() {
        assertEquals(Arrays.asList("CI1"), billNos("ifm_currentintbill", "cas_recbill", new CurrentInt2RecBillConvertPlugin()));
        // The condition text shown for this conversion must name the business type, the audited
        // status and the inner-account source.
        assertEquals("业务类型 等于 “存款结息” 且 单据状态 等于 “已审核” 且 来源=“内部账户”", conversion.getCondition().getCustFilterDesc());
    }

    @Test
    public void currentIntToRecTransTakesTheInnerAccountOfTheInterestObject() {
        List<DynamicObject> targets = conversion.run("ifm_currentintbill", "ifm_rectransbill", new CurrentInt2RecTransConvertPlugin());
        assertEquals(2, targets.size());
        DynamicObject mapped = targets.get(0);
        // The first target takes its payee account from the inner account of its interest object,
        // and the org fields below move to that account's org.
        assertEquals("IN-01", mapped.getDynamicObject("payeeaccountbank").getString("bankaccountnumber"));
        assertEquals(2L, mapped.getDynamicObject("scorg").getPkValue());
        assertEquals(2L, mapped.getDynamicObject("payeeorg").getPkValue());
        assertEquals(2L, mapped.getDynamicObject("payeebank").getPkValue());
        DynamicObject kept = targets.get(1);
        // The second target keeps its original payee account and bank, so only bills with an inner
        // account are remapped.
        assertEquals("6333", kept.getDynamicObject("payeeaccountbank").getString("bankaccountnumber"));
        assertEquals(1L, kept.getDynamicObject("payeebank").getPkValue());
        // Every target bill comes out with status C.
        targets.forEach(t -> assertEquals("C", t.getString("billstatus")));
    }

    @Test
    public void deductionPicksRefundsWaitingOrFailed() {
        assertEquals(Arrays.asList("D1", "D2"), billNos("ifm_deduction", "ifm_rectransbill", new Deduction2RecTransConvertPlugin()));
    }

    @Test
    public void dptRevenueLeavesOutCombinedRedeemRevenue() {
        assertEquals(Arrays.asList("R1", "R2", "R3"), billNos("ifm_dptrevenue", "ifm_rectransbill", new DptRevenue2RecTransConvertPlugin()));
    }

    @Test
    public void loanBillPicksAuditedBillsWithCashFlow() {
        assertEquals(Arrays.asList("L1"), billNos("ifm_loanbill", "ifm_rectransbill", new IfmLoanBill2RecTransConvertPlugin()));
    }
}
