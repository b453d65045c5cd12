/*
 * Checks the electronic receipt list "ifm_elecreceipt": which receipts its two view operations
 * open, and which accounts its filter offers to each user. Each test starts from the rows seeded
 * from lists.json as user 2. The helpers read what the list showed. shownReceipts re-runs the
 * query of the last opened list and returns its receipt ids, and accountItems reads the captions
 * of the first filter column.
 */
package kd.tmc.ifm.formplugin.elecreceipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Driver;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ElecReceiptListTest {

    @BeforeEach
    public void seed() {
        // Clearing before seeding keeps rows saved by an earlier test out of this one.
        Store.clear();
        Store.seed("lists.json");
        RequestContext.get().setUserId("2");
    }

    /**
     * Replays the QFilters of the last shown list against its bill form, so the result is the
     * receipt ids that list would display. Along the way it asserts that the list opened as a new
     * main tab.
     */
    private static List<Object> shownReceipts(Driver list) {
        ListShowParameter shown = (ListShowParameter) list.getLastShown();
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        return Query.load(shown.getBillFormId(), shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Assumes filter column 0 is a CommonFilterColumn holding the account choices. A cast failure
     * there means the column order changed.
     */
    private static List<String> accountItems(Driver list) {
        return ((CommonFilterColumn) ((ListView) list.getView()).getFilterColumns().get(0)).getComboItems()
                .stream().map(i -> i.getCaption().toString()).collect(Collectors.toList());
    }

    @Test
    public void theReceiptsOfTheCurrentOrOfEverySelectedRowOpen() {
        Driver list = Driver.openList("ifm_elecreceipt", "ifm");
        // With 302 and 301 selected, receiptinner opens only 302, the current row.
        // elecprintpreview opens both, listed as 301 then 302 in query order, not selection order.
        list.select(302L, 301L);
        list.operate("receiptinner");
        assertEquals(Arrays.asList(302L), shownReceipts(list));
        list.operate("elecprintpreview");
        assertEquals(Arrays.asList(301L, 302L), shownReceipts(list));
        // An empty selection makes preview post a tip notification instead of opening a list.
        list.select();
        list.operate("elecprintpreview");
        assertEquals(Arrays.asList("tip:没有可查看的电子回单。"), list.getView().getNotifications());
    }

    @Test
    public void theAccountsOfferedAreInnerAccountsOfAuthorizedCompanies() {
        Driver list = Driver.openList("ifm_elecreceipt", "ifm");
        assertEquals(Arrays.asList("N31"), accountItems(list));
        // The F7 filter on the account number field must narrow bd_accountbanks to the same single
        // account, id 31.
        assertEquals(Arrays.asList(31L), Query.load("bd_accountbanks", list.openFilterF7("accountbank.bankaccountnumber").toArray(new QFilter[0]))
                .stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        // User 3 is offered no accounts at all, while user 1 is offered both N31 and N32.
        RequestContext.get().setUserId("3");
        assertEquals(Arrays.asList(), accountItems(Driver.openList("ifm_elecreceipt", "ifm")));
        RequestContext.get().setUserId("1");
        assertEquals(Arrays.asList("N31", "N32"), accountItems(Driver.openList("ifm_elecreceipt", "ifm")));
    }
}
