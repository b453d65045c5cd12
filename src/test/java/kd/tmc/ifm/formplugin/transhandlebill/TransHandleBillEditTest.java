package kd.tmc.ifm.formplugin.transhandlebill;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.standin.Driver;
import kd.bos.standin.Operations;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.formplugin.payacceptancebill.PaymentBillTest;

public class TransHandleBillEditTest extends PaymentBillTest {

    void open(long pk) {
        open("ifm_transhandlebill", pk, OperationStatus.EDIT);
    }

    @Test
    public void openingShowsIconsBalancesBankDetailsAndThePanelsOfPayingBills() {
        open(301L);
        assertEquals(asList("sky_fkf_80_80.png", "sky_skf_80_80.png", "¥1,500.00", "¥1,234.50", "工商银行上海分行", "102290000001"), asList(text("orgpic"),
                text("payeepic"), text("balancev"), text("curbalancev"), text("recaccbanknametext"), text("recbanknumbertext")));
        assertEquals(asList(true, true, true, "结算中心银行账户信息"), asList(view.isVisible("flexpanelap"), view.isVisible("bar_pay"),
                view.isVisible("recaccbanknamelb"), view.getControlMetadata("flexpanelap").get("text").toString()));
        open(302L);
        assertEquals(asList(false, false, false, ""), asList(view.isVisible("flexpanelap"), view.isVisible("bar_pay"), view.isVisible("recbanknumberlb"),
                text("curbalancev")));
    }

    @Test
    public void theAgentAccountFillsItsBankSilentlyAndCategoryOrBankChangesClearWhatHangsOnThem() {
        open(302L);
        String[] fields = {"agentpayeraccount", "agentfinorg", "agentfinorgcat"};
        bill.setValue("agentfinorgcat", 81L);
        assertEquals(asList(null, null, 81L), keys(fields));
        bill.setValue("agentpayeraccount", 21L);
        assertEquals(asList(asList(21L, 11L, 81L), "¥1,234.50", false), asList(keys(fields), text("curbalancev"), view.isVisible("recaccbanknamelb")));
        bill.setValue("agentfinorg", 12L);
        assertEquals(asList(null, 12L, 81L), keys(fields));
        assertEquals(asList(asList(11L), asList()), asList(f7("agentfinorg"), f7("agentpayeraccount")));
        bill.setValue("agentfinorg", 11L);
        assertEquals(asList(21L), f7("agentpayeraccount"));
    }

    @Test
    public void payNeedsTheBeiChannelAndRefreshes() {
        open(302L);
        bill.clickItem("tbmain", "bar_pay");
        assertEquals(asList(asList("tip:本单选择的支付渠道不支持提交银企付款。"), 0), asList(view.getNotifications(), Operations.getLog().size()));
        open(301L);
        bill.setValue("reason", "x");
        bill.clickItem("tbmain", "bar_pay");
        assertEquals(asList(asList("ifm_transhandlebill pay [301] {}"), "", false), asList(Operations.getLog(), view.getModel().getValue("reason"),
                view.getModel().getDataChanged()));
    }

    @Test
    public void confirmingPaymentOnAnInterfacedAccountAsksFirst() {
        open(301L);
        bill.operate("confirmpay");
        bill.answerConfirm(MessageBoxResult.No);
        assertEquals(asList("confirm:支付账户已经开通银企接口，确认付款将不会发送银行指令，而直接视为付款完成，是否确认？"), view.getNotifications());
        bill.operate("confirmpay");
        bill.answerConfirm(MessageBoxResult.Yes);
        open(302L);
        bill.operate("confirmpay");
        assertEquals(asList("ifm_transhandlebill confirmpay [301] {pay_confirmed=true}", "ifm_transhandlebill confirmpay [302] {}"), Operations.getLog());
    }

    @Test
    public void refusingChecksTheStatusesThenAsksForAReasonAndStampsTheBill() {
        open(303L);
        bill.operate("refuse");
        open(304L);
        bill.operate("refuse");
        assertEquals(asList("tip:只有暂存状态的单据才能退单。"), view.getNotifications());
        open(301L);
        bill.operate("refuse");
        FormShowParameter back = bill.getLastShown();
        assertEquals(asList("ifm_payacceptance_back", ShowType.Modal, "bar_refuse"), asList(back.getFormId(), back.getOpenStyle().getShowType(),
                back.getCloseCallBack().getActionId()));
        giveReason(bill, "重复付款");
        assertEquals(asList("refused", "重复付款", 1L, true, "ifm_transhandlebill refusebill [301] {}", "success:退单成功。"), asList(
                keys("paidstatus").get(0), keys("reason").get(0), keys("backuser").get(0), DateUtils.isSameDay(new Date(), (Date) keys("backdate").get(0)),
                Operations.getLog().get(3), view.getNotifications().get(0)));
    }

    @Test
    public void theLinkedBankPaymentOpensReadOnlyInANewTab() {
        open(301L);
        bill.operate("viewbankpaybill");
        BillShowParameter shown = (BillShowParameter) bill.getLastShown();
        assertEquals(asList("bei_bankpaybill", 401L, OperationStatus.VIEW, ShowType.MainNewTabPage), asList(shown.getFormId(), shown.getPkId(),
                shown.getStatus(), shown.getOpenStyle().getShowType()));
        open(304L);
        bill.operate("viewbankpaybill");
        Driver created = Driver.open("ifm_transhandlebill", OperationStatus.ADDNEW, null, "ifm");
        created.operate("viewbankpaybill");
        assertEquals(asList("tip:不存在关联的银行付款单。"), created.getView().getNotifications());
        assertEquals(asList("tip:不存在关联的银行付款单。"), view.getNotifications());
    }
}
