/*
 * Opens transaction-detail lists, seeded fresh for each test as one user, and checks the list's
 * filter panel and rows. The tests cover the default values that come from the caller's
 * parameters, the combo items for centres and accounts, the narrowing applied to the bank and
 * account columns and their pickers, and which rows are listed.
 */
package kd.tmc.ifm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Driver;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class IfmInnerAccFilterPluginTest {

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("lists.json");
        RequestContext.get().setUserId("2");
    }

    /**
     * Every panel is opened with the same company, bank and account parameters plus one extra key,
     * and its columns are mapped by field name.
     */
    private static Map<String, FilterColumn> panel(String key, Object value) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ifm_transdetail");
        parameter.setAppId("ifm");
        parameter.setCustomParam(key, value);
        parameter.setCustomParam("company", 1L);
        parameter.setCustomParam("bank", 11L);
        parameter.setCustomParam("accountbank", 21L);
        return ((ListView) Driver.openList(parameter).getView()).getFilterColumns().stream()
                .collect(Collectors.toMap(FilterColumn::getFieldName, Function.identity()));
    }

    private static List<String> items(FilterColumn column) {
        // Turning each item into caption=value lets a single assertion check both the label and
        // the key.
        return ((CommonFilterColumn) column).getComboItems().stream().map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.toList());
    }

    private static List<Object> keys(String entity, List<QFilter> filters) {
        // A filter list is checked by which primary keys it lets through from the seeded rows.
        return Query.load(entity, filters.toArray(new QFilter[0])).stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void thePanelOffersAuthorizedCentresAndOpenInnerAccountsWithTheCallersDefaults() {
        Map<String, FilterColumn> panel = panel("bizdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        assertEquals("1", panel.get("company.name").getDefaultValue());
        // The bank combo offers exactly these two centres, in this order, and defaults to the
        // caller's bank.
        assertEquals(Arrays.asList("华东结算中心=11", "未启用结算中心=14"), items(panel.get("bank.name")));
        assertEquals("11", panel.get("bank.name").getDefaultValue());
        assertEquals(Arrays.asList("IN-21=21"), items(panel.get("accountbank.bankaccountnumber")));
        assertEquals("21", panel.get("accountbank.bankaccountnumber").getDefaultValue());
        assertEquals("13", panel.get("bizdate").getDefaultValue());
    }

    @Test
    public void theDateColumnTakesTheCallersDayOrIsClearedForADetail() {
        // A given day becomes both default values of the date column, so the range covers just
        // that day.
        assertEquals(Arrays.asList("2026-01-05", "2026-01-05"), panel("bizdate", "2026-01-05").get("bizdate").getDefaultValues());
        // A detail call clears the date default instead.
        assertEquals("", panel("detail", true).get("bizdate").getDefaultValue());
    }

    @Test
    public void bankAndAccountColumnsAndTheirF7sAreNarrowed() {
        Driver list = Driver.openList("ifm_transdetail", "ifm");
        // The column filter and its picker let through the same centres and accounts, so both are
        // narrowed alike.
        assertEquals(Arrays.asList(11L, 12L, 14L), keys("bd_finorginfo", list.applyFilterColumn("bank.name")));
        assertEquals(Arrays.asList(21L), keys("am_accountbank", list.applyFilterColumn("accountbank.bankaccountnumber")));
        assertEquals(Arrays.asList(11L, 12L, 14L), keys("bd_finorginfo", list.openFilterF7("bank.name")));
        assertEquals(Arrays.asList(21L), keys("am_accountbank", list.openFilterF7("accountbank.bankaccountnumber")));
    }

    @Test
    public void theRowsAreInnerAccountsAtAuthorizedRegisteredCentres() {
        // Only one transaction-detail row passes the list's restrictions.
        assertEquals(Arrays.asList(201L), Driver.openList("ifm_transdetail", "ifm").getRowKeys());
    }
}
