/*
 * Opens payment acceptance bills from the payment seed loaded in the base class setup and checks
 * what their edit form shows and how it reacts. It covers the header pictures and bank name, the
 * agent panel, the balance labels, the payment-channel combo, the cascades that fill or clear
 * agent fields, the rows the F7 lists offer, and the refuse flow with its reason dialog. Each call
 * to open replaces the shared bill driver and view, so every assertion reads from the bill opened
 * last. Values are read back through the base helpers keys, text and f7, which reduce referenced
 * objects to primary keys and images to file names.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.standin.Operations;
import kd.tmc.fbp.common.util.DateUtils;

public class PayAcceptanceBillEditTest extends PaymentBillTest {

    /**
     * Bills open in EDIT unless a status is passed, and only the first passed status is used.
     */
    void open(long pk, OperationStatus... status) {
        open("ifm_payacceptancebill", pk, status.length > 0 ? status[0] : OperationStatus.EDIT);
    }

    Object channel() {
        return view.getModel().getValue("paymentchannel");
    }

    List<String> channels() {
        // Reads the combo's current item values, which the form rebuilds as the settlement type
        // changes.
        return ((ComboEdit) view.getControl("paymentchannel")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    /**
     * Reopens the bill in EDIT before refusing, so each call starts from the stored record, and
     * returns the new view's notifications.
     */
    List<String> refuse(long pk) {
        open(pk);
        bill.operate("refuse");
        return view.getNotifications();
    }

    @Test
    public void openingShowsTheIconsTheBankNameAndTheAgentPanel() {
        open(201L);
        // Bill 201 shows the payer and payee icons, its receiving bank name, and the agent panel
        // visible with its caption taken from the control metadata.
        assertEquals(asList("sky_fkf_80_80.png", "sky_skf_80_80.png", "工商银行上海分行", true, "结算中心银行账户信息"), asList(text("orgpic"),
                text("payeepic"), text("recaccbanknametext"), view.isVisible("flexpanelap"), view.getControlMetadata("flexpanelap").get("text").toString()));
        open(206L);
        // Bill 206 keeps the panel visible but with empty metadata, so no caption is set for it;
        // bill 202 hides the panel.
        assertTrue(view.isVisible("flexpanelap") && view.getControlMetadata("flexpanelap").isEmpty());
        open(202L);
        assertEquals(false, view.isVisible("flexpanelap"));
    }

    @Test
    public void theBalancesAreThoseOfTheDetailsAndTheJournals() {
        open(201L);
        // The balance and current-balance labels are formatted with the yuan sign, two decimals
        // and thousands separators. Bill 205 leaves balancev null and curbalancev empty.
        assertEquals(asList("¥1,500.00", "¥1,234.50"), asList(text("balancev"), text("curbalancev")));
        open(205L);
        assertEquals(asList(null, ""), asList(text("balancev"), text("curbalancev")));
    }

    @Test
    public void anEditableDraftOpensWithItsChannels() {
        open(201L);
        // Bill 201 offers counter and bei and starts on counter. Bill 202 reads bei in VIEW but
        // counter in EDIT, so the editable open changes the channel while the read-only open keeps
        // the stored one.
        assertEquals(asList(asList("counter", "bei"), "counter"), asList(channels(), channel()));
        open(202L);
        assertEquals("counter", channel());
        open(203L);
        assertEquals("bei", channel());
        open(202L, OperationStatus.VIEW);
        assertEquals("bei", channel());
    }

    @Test
    public void theBankNamePanelShowsOnlyForBei() {
        open(201L);
        // The bank-name flex shows for bei and hides again for counter.
        bill.setValue("paymentchannel", "bei");
        assertTrue(view.isVisible("recaccbanknameflex1"));
        bill.setValue("paymentchannel", "counter");
        assertEquals(false, view.isVisible("recaccbanknameflex1"));
    }

    @Test
    public void aNewSettlementTypeResetsTheChannel() {
        open(201L);
        // Settlement type 41 leaves only counter, and 42 restores both and picks bei. On bill 202
        // the same switch to 42 turns a chosen bei back to counter.
        bill.setValue("settletype", 41L);
        assertEquals(asList("counter"), channels());
        bill.setValue("settletype", 42L);
        assertEquals(asList(asList("counter", "bei"), "bei"), asList(channels(), channel()));
        open(202L);
        bill.setValue("paymentchannel", "bei");
        bill.setValue("settletype", 42L);
        assertEquals("counter", channel());
    }

    @Test
    public void choosingTheAgentAccountFillsItsBankAndCategory() {
        open(201L);
        String[] fields = {"agentpayeraccount", "agentfinorg", "agentfinorgcat", "paymentchannel"};
        // Clearing the agent account keeps institution 11, category 81 and the counter channel,
        // but empties the current balance. Account 22 brings 12 and 82; account 21 brings 11 and
        // 81, switches the channel to bei and shows the balance ¥1,234.50.
        bill.setValue("agentpayeraccount", null);
        assertEquals(asList(asList(null, 11L, 81L, "counter"), ""), asList(keys(fields), text("curbalancev")));
        bill.setValue("agentpayeraccount", 22L);
        assertEquals(asList(22L, 12L, 82L, "counter"), keys(fields));
        bill.setValue("agentpayeraccount", 21L);
        assertEquals(asList(asList(21L, 11L, 81L, "bei"), "¥1,234.50"), asList(keys(fields), text("curbalancev")));
    }

    @Test
    public void replacingTheCategoryOrInstitutionClearsWhatHangsOnIt() {
        open(202L);
        String[] fields = {"agentfinorgcat", "agentfinorg", "agentpayeraccount"};
        // Setting the category and then the institution keeps account 22. Changing the institution
        // to 11 clears the account, and changing the category to 81 clears both the institution
        // and the account.
        bill.setValue("agentfinorgcat", 82L);
        bill.setValue("agentfinorg", 12L);
        assertEquals(asList(82L, 12L, 22L), keys(fields));
        bill.setValue("agentfinorg", 11L);
        assertEquals(asList(82L, 11L, null), keys(fields));
        bill.setValue("agentfinorgcat", 81L);
        assertEquals(asList(81L, null, null), keys(fields));
    }

    @Test
    public void theAgentListsFollowCategoryInstitutionAndCurrency() {
        open(205L);
        // On bill 205 currency 32 empties the account list. With category 81, institution 12 and
        // currency 31, the institution list narrows to 11 and the account list stays empty.
        assertEquals(asList(asList(11L, 12L), asList(21L)), asList(f7("agentfinorg"), f7("agentpayeraccount")));
        bill.setValue("currency", 32L);
        assertEquals(asList(), f7("agentpayeraccount"));
        bill.setValue("agentfinorgcat", 81L);
        bill.setValue("agentfinorg", 12L);
        bill.setValue("currency", 31L);
        assertEquals(asList(asList(11L), asList()), asList(f7("agentfinorg"), f7("agentpayeraccount")));
    }

    @Test
    public void theSettlementTypesAreTheAccountsOfTheSameGroup() {
        open(201L);
        // The rows are captured before each change because the settlement-type F7 depends on the
        // current type and agent account.
        List<Object> other = f7("settletype");
        bill.setValue("settletype", 41L);
        List<Object> paper = f7("settletype");
        bill.setValue("agentpayeraccount", null);
        // With the starting type the list offers 42, with type 41 it offers only 41, and clearing
        // the agent account widens it to 41 and 43.
        assertEquals(asList(asList(42L), asList(41L), asList(41L, 43L)), asList(other, paper, f7("settletype")));
    }

    @Test
    public void refusingChecksTheStatusesThenAsksForAReason() {
        // Bill 204, already backed, gets the no-second-refusal tip, and bill 203, not a draft,
        // gets the drafts-only tip. Only bill 201 opens the modal reason form with callback action
        // bar_refuse.
        assertEquals(asList("tip:已退单的单据无法再次退单。"), refuse(204L));
        assertEquals(asList("tip:只有暂存状态的单据才能退单。"), refuse(203L));
        refuse(201L);
        FormShowParameter back = bill.getLastShown();
        assertEquals(asList("ifm_payacceptance_back", ShowType.Modal, "bar_refuse"),
                asList(back.getFormId(), back.getOpenStyle().getShowType(), back.getCloseCallBack().getActionId()));
    }

    @Test
    public void closingTheReasonFormStampsAndBacksTheBill() {
        // giveReason first closes the dialog without data and then submits a reason, so only the
        // second close stamps the bill.
        refuse(201L);
        giveReason(bill, "重复付款");
        List<Object> stamp = keys("reason", "backuser", "backdate");
        // The model holds the reason, back user 1 from setup and today's date. refuse and then
        // backbill ran on key 201 in that order.
        assertEquals(asList("重复付款", 1L, true), asList(stamp.get(0), stamp.get(1), DateUtils.isSameDay(new Date(), (Date) stamp.get(2))));
        assertEquals(asList("ifm_payacceptancebill refuse [201] {}", "ifm_payacceptancebill backbill [201] {}"), Operations.getLog());
        assertEquals(asList("success:退单成功。"), view.getNotifications());
    }

    @Test
    public void closingTheFormAsksNothing() {
        // Closing after an edit raises no prompt and no notification.
        open(201L);
        bill.setValue("reason", "x");
        bill.close();
        assertTrue(view.isClosed() && view.getNotifications().isEmpty());
    }
}
