/*
 * Drives the payment acceptance bill list. It covers the refuse and fill-agent operations, their
 * selection limit and per-bill checks, the reason dialog that backs the selected bills, and the
 * agent page whose submit writes back to the list rows. A fresh list opens before each test after
 * the base setup reseeds the store. run selects keys, operates and returns the list's
 * notifications, which build up across calls within one test, while Operations.getLog holds each
 * executed operation with its form and keys.
 */
package kd.tmc.ifm.formplugin.payacceptancebill;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Driver;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class PayAcceptanceBillListPluginTest extends PaymentBillTest {

    @BeforeEach
    public void openList() {
        list = Driver.openList("ifm_payacceptancebill", "ifm");
    }

    /**
     * Builds the batch fill-agent tip, which names the failing bill numbers at its end.
     */
    static String batchTip(String billNos) {
        return "tip:批量操作“填写代付信息”时，仅允许选择结算中心及币种相同，且为“暂存”状态、“待受理”业务状态及“内部代付”类型的记录操作，不符合条件的单据为“"
                + billNos + "”。";
    }

    @Test
    public void refuseAndFillAgentTakeOneToAThousandBills() {
        // Fill-agent runs here with no selection; the empty log checked below shows nothing was
        // executed.
        run("fillagent");
        // 1001 keys exceed the limit and give only the over-1000 tip. Exactly 1000 keys pass and
        // make one log entry, so the limit includes 1000.
        run("refuse", LongStream.rangeClosed(1, 1001).boxed().toArray());
        assertEquals(asList("tip:选择的数据不能超过1000条。"), list.getView().getNotifications());
        assertTrue(Operations.getLog().isEmpty());
        run("refuse", LongStream.rangeClosed(1, 1000).boxed().toArray());
        assertEquals(1, Operations.getLog().size());
    }

    @Test
    public void refusingChecksEachBillThenAsksForAReason() {
        // The returned list holds the notifications of both calls: 203 is not a draft and 204 is
        // already backed. No dialog opens while a selected bill fails.
        run("refuse", 203L, 204L);
        assertEquals(asList("tip:只有暂存状态的单据才能退单。", "tip:已退单的单据无法再次退单。"), run("refuse", 204L, 201L));
        assertNull(list.getLastShown());
        // Bills 201 and 202 both pass, so the reason form opens modally with callback action
        // tblrefuse.
        run("refuse", 201L, 202L);
        FormShowParameter back = list.getLastShown();
        assertEquals(asList("ifm_payacceptance_back", ShowType.Modal, "tblrefuse"),
                asList(back.getFormId(), back.getOpenStyle().getShowType(), back.getCloseCallBack().getActionId()));
    }

    @Test
    public void closingTheReasonFormBacksTheSelectedBills() {
        run("refuse", 201L, 202L);
        giveReason(list, "重复付款");
        // refuse and backbill each run once over both keys. The row at index 1 is 202, stamped
        // with the reason, user 1 and a date.
        assertEquals(asList("ifm_payacceptancebill refuse [201, 202] {}", "ifm_payacceptancebill backbill [201, 202] {}"), Operations.getLog());
        assertEquals(asList("success:退单成功。"), list.getView().getNotifications());
        DynamicObject row = ((ListView) list.getView()).getRows().get(1);
        assertEquals(asList(202L, "重复付款", 1L, true), asList(row.getPkValue(), row.getString("reason"), row.getLong("backuser"), row.getDate("backdate") != null));
    }

    @Test
    public void fillingAgentInfoOfOneBillNeedsAnInnerAgentDraftBeingAccepted() {
        // For a single bill the tip names that bill, FK-1, and nothing opens.
        assertEquals(asList("tip:FK-1：单据状态为“暂存”、业务状态为“待受理”、交易类型为“内部代付”的的记录才可以填写代付信息。"), run("fillagent", 201L));
        assertNull(list.getLastShown());
    }

    @Test
    public void fillingAgentInfoOfSeveralBillsNeedsOneCentreAndCurrencyFromTheFirstBySort() {
        // Each pair adds one batch tip naming the failing bill: FK-3, FK-4 and then FK-5. After
        // sorting by bizdate descending, the same pair names FK-2, because the reference bill is
        // now the first one in sort order.
        run("fillagent", 202L, 203L);
        run("fillagent", 202L, 204L);
        run("fillagent", 202L, 205L);
        list.sortList("bizdate desc");
        assertEquals(asList(batchTip("FK-3"), batchTip("FK-4"), batchTip("FK-5"), batchTip("FK-2")), run("fillagent", 202L, 205L));
        assertNull(list.getLastShown());
    }

    @Test
    public void fillingAgentInfoOpensItsPageWhoseSubmitStoresTheAgentOnTheBillsAndRefreshesTheList() {
        // Marking 204 as accepting lets it pass the batch checks together with 202.
        DynamicObject fk4 = Store.find("ifm_payacceptancebill", 204L);
        fk4.set("bizstatus", "accepting");
        Store.save(fk4);
        run("fillagent", 202L, 204L);
        FormShowParameter agent = list.getLastShown();
        // The page opens in a new main tab, gets the selected keys as its ids parameter, and has
        // callback action tblagent.
        assertEquals(asList("ifm_fillagentinfo", ShowType.MainNewTabPage, asList(202L, 204L), "tblagent"), asList(agent.getFormId(),
                agent.getOpenStyle().getShowType(), agent.getCustomParam("ids"), agent.getCloseCallBack().getActionId()));
        Driver page = list.openShown(agent);
        page.setValue("agentfinorgcat", 82L);
        page.setValue("agentfinorg", 12L);
        page.setValue("agentpayeraccount", 21L);
        page.click("btnok");
        // The rows at index 1 and 3 both carry the chosen category, institution and account and
        // billstatus B after btnok.
        for (int row : new int[] {1, 3}) {
            DynamicObject bill = ((ListView) list.getView()).getRows().get(row);
            assertEquals(asList(82L, 12L, 21L, "B"), asList(bill.getDynamicObject("agentfinorgcat").getPkValue(),
                    bill.getDynamicObject("agentfinorg").getPkValue(), bill.getDynamicObject("agentpayeraccount").getPkValue(), bill.get("billstatus")));
        }
        assertEquals(asList("success:提交成功"), list.getView().getNotifications());
    }
}
