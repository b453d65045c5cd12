package kd.tmc.ifm.formplugin.transhandlebill;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Driver;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;
import kd.tmc.ifm.formplugin.payacceptancebill.PaymentBillTest;

public class TransHandleBillListTest extends PaymentBillTest {

    @BeforeEach
    public void openList() {
        list = Driver.openList("ifm_transhandlebill", "ifm");
    }

    /** A bill stored behind the list's back: only a re-query shows it. */
    static void addBill() {
        DynamicObject added = Store.find("ifm_transhandlebill", 304L);
        added.set("id", 0L);
        Store.save(added);
    }

    @Test
    public void payNeedsASelectedBeiBillAndRunsOnTheSelection() {
        list.select(302L);
        list.clickItem("toolbarap", "bar_pay");
        list.select(302L, 301L);
        list.clickItem("toolbarap", "bar_pay");
        assertEquals(asList(asList("tip:本单选择的支付渠道不支持提交银企付款。"), asList("ifm_transhandlebill pay [302, 301] {}")),
                asList(list.getView().getNotifications(), Operations.getLog()));
    }

    @Test
    public void confirmingPaymentAsksWhenAnInterfacedAgentAccountIsSelectedAndRequeries() {
        run("confirmpay", 302L, 301L);
        list.answerConfirm(MessageBoxResult.No);
        run("confirmpay", 302L, 301L);
        addBill();
        list.answerConfirm(MessageBoxResult.Yes);
        run("cancelpay", 302L);
        assertEquals(asList(2, "confirm:选中的单据存在支付账户已经开通银企接口，确认付款将不会发送银行指令，而直接视为付款完成，是否确认？"),
                asList(list.getView().getNotifications().size(), list.getView().getNotifications().get(0)));
        assertEquals(asList("ifm_transhandlebill confirmpay [302, 301] {pay_confirmed=true}", "ifm_transhandlebill cancelpay [302] {}", 6),
                asList(Operations.getLog().get(0), Operations.getLog().get(1), list.getRowKeys().size()));
    }

    @Test
    public void refusingChecksEachBillInTurnThenAsksForAReason() {
        assertEquals(asList("tip:JY-3：已退单的单据不能退单。"), run("refuse", 303L, 304L));
        assertEquals("tip:JY-4：只有暂存状态的单据才能退单。", run("refuse", 304L, 305L).get(1));
        assertEquals("tip:JY-5:已匹配交易明细的单据不能退单。", run("refuse", 301L, 305L).get(2));
        run("refuse", 301L, 302L);
        FormShowParameter back = list.getLastShown();
        assertEquals(asList(1, "ifm_payacceptance_back", ShowType.Modal, "tblrefuse"), asList(list.getShownForms().size(), back.getFormId(),
                back.getOpenStyle().getShowType(), back.getCloseCallBack().getActionId()));
        addBill();
        giveReason(list, "重复付款");
        DynamicObject refused = Store.find("ifm_transhandlebill", 302L);
        assertEquals(asList("refused", "重复付款", 1L, true, "success:退单成功。", 6), asList(refused.get("paidstatus"), refused.get("reason"),
                refused.getDynamicObject("backuser").getPkValue(), refused.getDate("backdate") != null, list.getView().getNotifications().get(3), list.getRowKeys().size()));
        assertEquals("ifm_transhandlebill refusebill [301, 302] {}", Operations.getLog().get(Operations.getLog().size() - 1));
    }

    @Test
    public void changingDatesOpensItsFormForAThousandBillsAtMost() {
        run("changedate", LongStream.rangeClosed(1, 1001).boxed().toArray());
        run("changedate", 301L, 302L);
        FormShowParameter shown = list.getLastShown();
        assertEquals(asList("tip:选择的数据不能超过1000条。", 1, "ifm_changedate", ShowType.MainNewTabPage, asList(301L, 302L), "tblagent"),
                asList(list.getView().getNotifications().get(0), list.getShownForms().size(), shown.getFormId(), shown.getOpenStyle().getShowType(),
                        shown.getCustomParam("ids"), shown.getCloseCallBack().getActionId()));
        assertEquals(asList(301L, 302L), list.openShown(shown).getView().getFormShowParameter().getCustomParam("ids"));
    }

    @Test
    public void viewingBankPaymentsOpensTheOneOrListsTheSeveral() {
        run("viewbankpaybill", 303L);
        run("viewbankpaybill", 301L);
        BillShowParameter one = (BillShowParameter) list.getLastShown();
        run("viewbankpaybill", 302L);
        ListShowParameter several = (ListShowParameter) list.getLastShown();
        assertEquals(asList("tip:不存在关联的银行付款单。", "bei_bankpaybill", 401L, ShowType.MainNewTabPage), asList(list.getView().getNotifications().get(0),
                one.getFormId(), one.getPkId(), one.getOpenStyle().getShowType()));
        assertEquals(asList("bei_bankpaybill", false, ShowType.MainNewTabPage, "no", "yes", "id in (402,403)"), asList(several.getBillFormId(),
                several.isIsolationOrg(), several.getOpenStyle().getShowType(), several.getCustomParam("isshowtoolbarap"),
                several.getCustomParam("istmctracebillop"), several.getListFilterParameter().getQFilters().get(0).toString()));
    }
}
