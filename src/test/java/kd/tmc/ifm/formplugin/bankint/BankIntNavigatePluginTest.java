/*
 * Drives the bank-interest navigation form, seeded fresh for each test, and checks its behaviour.
 * It opens the form with fixed initial criteria and a list of object ids, runs its next operation,
 * and reads one interest object's result from the returned data. The tests cover the locked
 * criteria, the filtering of the object picker, non-segmented versus segmented interest, overdraft
 * handling, and the three ways next can be refused.
 */
package kd.tmc.ifm.formplugin.bankint;

import static kd.tmc.ifm.formplugin.product.ProductEditTest.f7Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class BankIntNavigatePluginTest {

    @BeforeEach
    public void seed() {
        // Clearing before seeding keeps rows edited by one test from reaching the next one.
        Store.clear();
        Store.seed("interest.json");
        RequestContext.get().setUserId("1");
    }

    /**
     * The initial criteria are a fixed end date with one org and one currency. A null parent page
     * opens the form on its own, while a list page id makes that list the parent. loanIds lists
     * objects the picker must leave out.
     */
    static Driver openNavigate(String parentPageId, Object... loanIds) {
        Map<String, Object> initParams = new HashMap<>();
        initParams.put("endintdate", "2026-06-30");
        initParams.put("orgs", Collections.singleton(3000000001L));
        initParams.put("currencys", Collections.singleton(3000000002L));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ifm_bankint_navigate");
        parameter.setParentPageId(parentPageId);
        parameter.setCustomParam("initParams", initParams);
        parameter.setCustomParam("loanIds", Arrays.asList(loanIds));
        return Driver.open(parameter);
    }

    static JSONObject interest(Driver navigate) {
        navigate.operate("next");
        // The return data is only read when next succeeds; a refused next leaves it null, and the
        // helper then returns null.
        Map<?, ?> navParam = (Map<?, ?>) ((FormView) navigate.getView()).getReturnData();
        // The result is a JSON string keyed by object id, and only one object's bill is taken from
        // it.
        return navParam == null ? null : JSON.parseObject(navParam.get("calcIntResult").toString()).getJSONObject("3000000051");
    }

    @Test
    public void theCallersCriteriaAreSetAndTheDateLockedAndChangingThemClearsTheObjects() {
        Driver navigate = openNavigate(null);
        // The end date comes from the initial parameters and is disabled, and the company list is
        // filled from the orgs parameter.
        assertEquals(Arrays.asList("2026-06-30", false, 3000000001L), Arrays.asList(DateUtils.formatString((Date) navigate.getView().getModel().getValue("endintdate"),
                "yyyy-MM-dd"), navigate.getView().isEnable("endintdate"), navigate.getView().getModel().getDataEntity().getDynamicObjectCollection("company")
                .get(0).getDynamicObject("fbasedataid").getPkValue()));
        navigate.setValue("intobject", new Object[] {3000000051L});
        // Changing the interest source empties the chosen objects, because they may not fit the
        // new criteria.
        navigate.setValue("intsource", "bei");
        assertEquals(0, navigate.getView().getModel().getDataEntity().getDynamicObjectCollection("intobject").size());
    }

    @Test
    public void theObjectListKeepsToEnabledBankObjectsNotAddedAndUnderAListToTheUsersOrgs() {
        assertEquals(Arrays.asList(3000000051L), f7Rows(openNavigate(null).openF7("intobject")));
        // Passing the only eligible object in loanIds leaves the picker empty.
        assertEquals(Arrays.asList(), f7Rows(openNavigate(null, 3000000051L).openF7("intobject")));
        RequestContext.get().setUserId("2");
        Driver list = Driver.openList("ifm_intbill_batch_bank", "ifm");
        Driver navigate = openNavigate(list.getView().getPageId());
        // When opened from the batch list as another user, no objects are offered and only one
        // company is, so both pickers follow that user's orgs.
        assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(3000000009L)), Arrays.asList(f7Rows(navigate.openF7("intobject")), f7Rows(navigate.openF7("company"))));
    }

    @Test
    public void nextReturnsTheInterestOfTheJournalWithOneDetailPerRateUnlessSegmented() {
        Driver navigate = openNavigate(null);
        JSONObject interest = interest(navigate);
        // Without segmentation, each rate gives one detail whose principal is the period's average
        // balance, and the form closes after returning its result.
        assertEquals(Arrays.asList("252.00", 2, "54000.00", true), Arrays.asList(interest.getBigDecimal("amount").toString(), interest.getJSONArray("details").size(),
                interest.getJSONArray("details").getJSONObject(0).getBigDecimal("principle").toString(), ((FormView) navigate.getView()).isClosed()));
        Driver segmented = openNavigate(null);
        segmented.setValue("issegmforprincchg", true);
        // Turning on segmentation by principal change splits the same period into three details.
        assertEquals(3, interest(segmented).getJSONArray("details").size());
    }

    @Test
    public void anOverdraftEarnsNothingUnlessTheObjectCountsOverdraftInterest() {
        DynamicObject journal = Store.rows("cas_bankjournal").get(0);
        journal.set("id", 0L);
        journal.set("bizdate", DateUtils.stringToDate("2026-06-21", "yyyy-MM-dd"));
        journal.set("debitamount", 0);
        // The bank journal counts debits as deposits, so a credit of 100000 is a withdrawal that
        // drives the balance negative late in the period.
        journal.set("creditamount", 100000);
        Store.save(journal);
        // Overdraft days are priced at zero, so they add nothing.
        assertEquals("108.00", interest(openNavigate(null)).getBigDecimal("amount").toString());
        DynamicObject intObject = Store.find("ifm_bankacctintobject", 3000000051L);
        intObject.set("iscaloverint", true);
        Store.save(intObject);
        // Once the object counts overdraft interest, the negative days subtract from the total,
        // which lowers it.
        assertEquals("52.00", interest(openNavigate(null)).getBigDecimal("amount").toString());
    }

    @Test
    public void nextIsRefusedWithoutObjectsWithoutInterestOrWhileABatchHandlesThem() {
        Driver noInterest = openNavigate(null);
        // An earlier end date leaves nothing to settle.
        noInterest.setValue("endintdate", DateUtils.stringToDate("2026-05-31", "yyyy-MM-dd"));
        interest(noInterest);
        DynamicObject batch = Store.find("ifm_intbill_batch_bank", 3000000071L);
        // Setting the batch bill back to status A leaves a batch still handling the object.
        batch.set("billstatus", "A");
        Store.save(batch);
        Driver pending = openNavigate(null);
        interest(pending);
        Driver none = openNavigate(null);
        // A company with no matching objects leaves none to calculate.
        none.setValue("company", new Object[] {3000000009L});
        interest(none);
        // Each refusal is checked through the first notification shown by its own form.
        assertEquals(Arrays.asList("error:所选计息对象没有需要结算的利息。", "error:存在BO1正在处理的结息操作，请先完成后再操作。", "error:没有符合要求的计息对象。"),
                Arrays.asList(noInterest.getView().getNotifications().get(0), pending.getView().getNotifications().get(0), none.getView().getNotifications().get(0)));
    }
}
