/*
 * Drives the deduction bill form over a fresh seed, with helpers for opening a bill, reading field
 * values as keys, filling the payee dialog and reading labels, required flags, the currency lock
 * and the channel combo. The last bill opened is kept in a field that most helpers act on, so open
 * must come first in each test. The tests cover panel titles and required fields, opening
 * defaults, the balance label, fields cleared when a key field changes, channel choice, bank
 * labels, the currency picker, and the payer and payee dialogs.
 */
package kd.tmc.ifm.formplugin.deduction;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Driver;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeductionBankEditTest {

    /** The bill last opened. */
    private Driver bill;

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("payment.json");
    }

    Driver open(Long pk) {
        // A null key opens a new bill; any other key opens that bill in edit mode.
        return bill = Driver.open("ifm_deduction", pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT, pk, "ifm");
    }

    /** The fields' values, basedata as keys and empty ones as null. */
    List<Object> keys(String... fields) {
        return keys(bill, fields);
    }

    static List<Object> keys(Driver form, String... fields) {
        // Base data is reduced to its primary key and an empty string becomes null, so a null
        // check covers both unset base data and blank text.
        return Stream.of(fields).map(f -> form.getView().getModel().getValue(f))
                .map(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : "".equals(v) ? null : v).collect(Collectors.toList());
    }

    void assertCleared(String... fields) {
        // The ten payee-side fields are always checked, plus any fields passed in. The message
        // names the failing field.
        Stream.concat(Stream.of("receivecompany", "receiveaccount", "payee", "payeeaccountbank", "payeebank", "payeename", "payeebanknum",
                "payeebankname", "recaccbankname", "recbanknumber"), Stream.of(fields)).forEach(f -> assertEquals(asList((Object) null), keys(f), f));
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Pairs alternate between key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Opens the payee dialog, types the values into its fields and clicks btnok. */
    void payee(Object... pairs) {
        bill.click("payeelab");
        // The dialog opened is the last form the bill showed after the label click.
        Driver dialog = bill.openShown(bill.getLastShown());
        map(pairs).forEach(dialog::setValue);
        dialog.click("btnok");
    }

    String text(String label) {
        return ((Label) bill.getView().getControl(label)).getText();
    }

    boolean must(String field) {
        return ((FieldEdit) bill.getView().getControl(field)).isMustInput();
    }

    boolean currencyOpen() {
        return bill.getView().isEnable("receivecurrency");
    }

    List<String> channels() {
        // Returns the combo's item values in display order, not the selected value.
        return ((ComboEdit) bill.getView().getControl("paymentchannel")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    public void openingShowsTheIconsAndBankTexts() {
        open(101L);
        Image payer = bill.getView().getControl("payerpic");
        Image payee = bill.getView().getControl("payeepic");
        // The icon names are checked only by the end of their URLs.
        assertTrue(payer.getUrl().endsWith("/sky_fkf_80_80.png") && payee.getUrl().endsWith("/sky_skf_80_80.png"));
        // Typing a bank number fills both display labels with the matching bank's name and number.
        bill.setValue("recbanknumber", "104");
        assertEquals(asList("工商银行上海分行", "104"), asList(text("recaccbanknametext"), text("recbanknumbertext")));
    }

    List<Object> panels() {
        // Returns both panel titles followed by whether the settlement type and the payment
        // identity are required.
        return asList(bill.getView().getControlMetadata("fs_deduction").get("text").toString(),
                bill.getView().getControlMetadata("fs_deduction_details").get("text").toString(), must("settletype"), must("paymentidentify"));
    }

    @Test
    public void theTypeNamesThePanelsAndRequiredFields() {
        open(101L);
        assertEquals(asList("支付信息", "扣款明细（支出方）", true, true), panels());
        bill.setValue("deductiontype", "centerrefund");
        // A refund swaps the panel titles and makes both fields optional.
        assertEquals(asList("退款方（支出方）", "退款明细（收入方）", false, false), panels());
        open(102L);
        // This agent bill has its own titles and both fields optional as well.
        assertEquals(asList("扣款方（收入方）", "扣款明细（支出方）", false, false), panels());
    }

    @Test
    public void anAgentDeductionOpensWithThePayeeAsReceiver() {
        open(102L);
        // An agent deduction opens with the payee's company and account as the receiver.
        assertEquals(asList(61L, 71L), keys("receivecompany", "receiveaccount"));
        // Filling these on open neither unlocks the currency nor marks the bill as changed.
        assertFalse(currencyOpen() || bill.getView().getModel().getDataChanged());
    }

    @Test
    public void onOpeningAnAccountOfOneCurrencyLocksTheCurrency() {
        open(101L);
        // The payer account of this bill has one currency, so the currency is locked, while the
        // account on the next bill leaves it open.
        assertFalse(currencyOpen());
        open(103L);
        assertTrue(currencyOpen());
    }

    @Test
    public void aSavedBillOpensWithItsChannelsRefilled() {
        open(101L);
        assertEquals(asList("counter", "bei"), channels());
        // In edit mode both channels are offered, counter first, and counter is selected.
        assertEquals(asList("counter"), keys("paymentchannel"));
        bill = Driver.open("ifm_deduction", OperationStatus.VIEW, 101L, "ifm");
        // In view mode the same channels are listed in the opposite order.
        assertEquals(asList("bei", "counter"), channels());
    }

    @Test
    public void theBalanceIsThatOfTheJournals() {
        open(101L);
        // The label shows the journal balance with its currency symbol; a new bill shows zero.
        assertEquals("¥1,234.50", text("balancev"));
        open(null);
        assertEquals("¥0.00", text("balancev"));
        bill.setValue("deductiontype", "centeragent");
        bill.setValue("scorg", 1L);
        assertEquals("¥1,234.50", text("balancev"));
        bill.setValue("paybankaccount", 22L);
        bill.setValue("scorg", 2L);
        // Changing the account and the centre switches the balance to that account's currency.
        assertEquals("$100.00", text("balancev"));
        bill.setValue("receivecurrency", null);
        bill.operate("audit");
        // With the currency cleared, audit leaves a zero balance.
        assertEquals("¥0.00", text("balancev"));
    }

    @Test
    public void changingThePayeeTypeClearsThePayeeSide() {
        open(101L);
        bill.setValue("payeetype", "bos_org");
        // Only the payee side is cleared.
        assertCleared();
    }

    @Test
    public void changingTheDeductionTypeClearsThePayeeAndPayer() {
        open(101L);
        bill.setValue("deductiontype", "centerrefund");
        // A refund also clears the payer side and the payee type, and makes the payee type
        // optional.
        assertCleared("paybank", "payeetype", "openorg", "paybankaccount");
        assertFalse(must("payeetype"));
        bill.setValue("deductiontype", "centeragent");
        // Switching back to agent restores the supplier payee type and account 21, and makes the
        // payee type required again.
        assertEquals(asList("bd_supplier", 21L), keys("payeetype", "paybankaccount"));
        assertTrue(must("payeetype"));
    }

    @Test
    public void changingTheSettlementOrgLoadsItsDefaultAccount() {
        open(101L);
        bill.setValue("scorg", 3L);
        // A centre without a default account clears the account, the bank and the currency.
        assertCleared("paybankaccount", "paybank", "receivecurrency");
        bill.setValue("scorg", 2L);
        // This centre's default account fills the bank and the currency, and leaves the currency
        // open.
        assertEquals(asList(22L, 12L, 32L), keys("paybankaccount", "paybank", "receivecurrency"));
        assertTrue(currencyOpen());
        bill.setValue("scorg", null);
        assertCleared("paybankaccount", "paybank", "receivecurrency");
    }

    @Test
    public void changingThePayerAccountSetsCurrencyChannelAndOpenOrg() {
        open(null);
        bill.setValue("deductiontype", "centeragent");
        bill.setValue("settletype", 42L);
        bill.setValue("paybankaccount", 22L);
        // This account selects counter, leaves the open org empty and keeps the currency open.
        assertEquals(asList(32L, "counter", null), keys("receivecurrency", "paymentchannel", "openorg"));
        assertTrue(currencyOpen());
        bill.setValue("paybankaccount", 21L);
        // This account selects bei, sets the open org and locks the currency.
        assertEquals(asList(31L, "bei", 1L), keys("receivecurrency", "paymentchannel", "openorg"));
        assertFalse(currencyOpen());
    }

    @Test
    public void theSettlementTypeAndIdentityChooseTheChannels() {
        open(101L);
        bill.setValue("settletype", 41L);
        // Settlement type 41 offers only counter.
        assertEquals(asList("counter"), channels());
        bill.setValue("settletype", 42L);
        bill.setValue("paymentidentify", 52L);
        bill.setValue("settletype", 41L);
        // With payment identity 52 set, going back to type 41 leaves bei selected.
        assertEquals(asList("bei"), keys("paymentchannel"));
    }

    @Test
    public void theBankLabelsShowOnlyForBeiOnAnInterfaceAccount() {
        open(101L);
        bill.setValue("paymentchannel", "bei");
        // With bei on this bill's account, both bank labels are shown.
        assertTrue(bill.getView().isVisible("recaccbanknamelb") && bill.getView().isVisible("recbanknumberlb"));
        bill.setValue("paybankaccount", 22L);
        bill.setValue("paymentchannel", "bei");
        // After switching to account 22, the bank-number label stays hidden even with bei chosen.
        assertFalse(bill.getView().isVisible("recbanknumberlb"));
    }

    @Test
    public void theCurrencyListOffersThePayerAccountsCurrencies() {
        List<QFilter> filters = open(101L).openF7("receivecurrency").getListFilterParameter().getQFilters();
        // The currency picker's filter lets currency 31 through first for bill 101.
        assertEquals(31L, Query.load("bd_currency", filters.toArray(new QFilter[0])).get(0).getPkValue());
        // Bill 103 gets no currency filter at all.
        assertTrue(open(103L).openF7("receivecurrency").getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    public void thePayerLabelNeedsTheCentreThenItsDialogSetsThePayer() {
        open(null);
        bill.click("payerlab");
        // Without a centre the label only shows a tip.
        assertEquals(asList("tip:请选择结算中心。"), bill.getView().getNotifications());
        open(101L);
        bill.click("payerlab");
        FormShowParameter payer = bill.getLastShown();
        assertEquals("ifm_deduction_payer", payer.getFormId());
        Driver dialog = bill.openShown(payer);
        // The dialog opens prefilled from the bill.
        assertEquals(asList(1L, 21L, 11L, 1L), keys(dialog, "scorg", "paybankaccount", "paybank", "openorg"));
        map("scorg", 2L, "paybankaccount", 22L, "paybank", 12L, "openorg", 2L).forEach(dialog::setValue);
        dialog.click("btnok");
        // Confirming copies the account, the bank and the open org back to the bill, but the
        // centre stays 1 although the dialog set 2.
        assertEquals(asList(1L, 22L, 12L, 2L), keys("scorg", "paybankaccount", "paybank", "openorg"));
    }

    @Test
    public void thePayeeLabelNeedsTypeAndAccountThenOpensItsDialog() {
        open(null);
        bill.click("payeelab");
        bill.setValue("payeetype", "bd_supplier");
        bill.click("payeelab");
        // Tips appear in order: first the payee type is missing, then the payer account.
        assertEquals(asList("tip:请先选择收款人类型。", "tip:请先选择付款账号。"), bill.getView().getNotifications());
        open(101L);
        bill.click("payeelab");
        assertEquals(asList(61L, 71L, 11L, "供应商甲", "bd_supplier", "工商银行上海分行", "102290000001", false), keys(bill.openShown(bill.getLastShown()),
                "payee", "payeeaccountbank", "payeebank", "payeename", "payeetype", "recaccbankname", "recbanknumber", "issetbankinterface"));
        // Opening the dialog does not fill the bill's own bank name or bank number.
        assertEquals(asList(null, null), keys("recaccbankname", "recbanknumber"));
    }

    @Test
    public void closingThePayeeDialogCopiesThePayeeAndOnBeiTheAddress() {
        open(101L);
        bill.setValue("paymentchannel", "bei");
        String[] fields = {"payeename", "reccity", "recprovince", "reccountry"};
        payee("payeename", "A", "reccity", "A", "recprovince", "A", "reccountry", "A");
        // On bei, the name, city and province are copied, but the country is not copied unless the
        // payment is cross-border.
        assertEquals(asList("A", "A", "A", null), keys(fields));
        bill.setValue("iscrosspay", true);
        payee("payeename", "B", "reccity", "B", "recprovince", "B", "reccountry", "B");
        // With cross-border payment on, the country is copied, while the province stays A because
        // it was left out of this dialog entry.
        assertEquals(asList("B", "B", "A", "B"), keys(fields));
        bill.setValue("paymentidentify", 52L);
        payee("payeename", "C", "reccity", "C");
        // With payment identity 52, the name is still copied but the city keeps its earlier value.
        assertEquals(asList("C", "B"), keys("payeename", "reccity"));
    }
}
