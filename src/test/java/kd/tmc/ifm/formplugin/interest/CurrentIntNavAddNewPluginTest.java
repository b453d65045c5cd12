/*
 * Tests the navigate wizard that picks interest objects for a current-interest batch and
 * calculates their interest. openNavigate opens the wizard the way the batch bill does, passing
 * the source, the date 2026-06-30, one org, currency 3000000002 and any ids already added. next
 * runs the next operation and returns the form's return data as JSON, and
 * CurrentIntBillBatchEditTest reuses both helpers. The tests check which objects are offered, the
 * interest and balances next returns for each source, and the three cases where next is refused.
 */
package kd.tmc.ifm.formplugin.interest;

import static kd.tmc.ifm.formplugin.product.ProductEditTest.f7Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Driver;
import kd.bos.standin.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class CurrentIntNavAddNewPluginTest {

    /**
     * These are the object ids offered for org 3000000001 under the inneracct and accountview
     * sources, respectively.
     */
    static final Long INNER = 3000000021L;
    static final Long SUBJECT = 3000000031L;

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("interest.json");
        RequestContext.get().setUserId("1");
    }

    /** The wizard opened as the batch bill opens it, for the source, the orgs and the objects already added. */
    static Driver openNavigate(String intSource, String org, Object... loanIds) {
        Map<String, Object> initParams = new HashMap<>();
        initParams.put("intsource", intSource);
        // Unless a test sets endintdate itself, the results come back with endintdate 20260630,
        // which matches this date.
        initParams.put("bizdate", DateUtils.stringToDate("2026-06-30", "yyyy-MM-dd"));
        initParams.put("orgs", Collections.singleton(org));
        initParams.put("currencys", Collections.singleton("3000000002"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ifm_navigate_addnew");
        parameter.setCustomParam("initParams", initParams);
        // loanIds lists the objects already on the batch, and the wizard leaves those out of its
        // object list.
        parameter.setCustomParam("loanIds", Arrays.asList(loanIds));
        return Driver.open(parameter);
    }

    /** What the wizard returns on next, as the batch bill reads it. */
    static JSONObject next(Driver navigate) {
        navigate.operate("next");
        // JSON.toJSON turns the return data into a JSONObject, so callers can read nested values
        // with getString and getJSONObject.
        return (JSONObject) JSON.toJSON(((FormView) navigate.getView()).getReturnData());
    }

    @Test
    public void theObjectListOffersEnabledObjectsOfTheOrgsNotYetSettledNorAdded() {
        assertEquals(Arrays.asList(INNER), f7Rows(openNavigate("inneracct", "3000000001").openF7("intobject")));
        // Once INNER is passed as already added, the list for that org is empty.
        assertEquals(Arrays.asList(), f7Rows(openNavigate("inneracct", "3000000001", INNER).openF7("intobject")));
        assertEquals(Arrays.asList(SUBJECT), f7Rows(openNavigate("accountview", "3000000001").openF7("intobject")));
    }

    @Test
    public void nextReturnsTheInnerAccountInterestByBalanceAndRatePeriods() {
        Driver navigate = openNavigate("inneracct", "3000000001");
        JSONObject navParam = next(navigate);
        // A successful next closes the wizard.
        assertTrue(((FormView) navigate.getView()).isClosed());
        // intObjects comes back as a JSON array string of ids, and endintdate as a yyyyMMdd
        // string.
        assertEquals(Arrays.asList("inneracct", "ifm_intobject", "[3000000021]", "20260630"), Arrays.asList(navParam.get("intsource"),
                navParam.get("objecttype"), navParam.get("intObjects"), navParam.get("endintdate")));
        // calcIntResult is itself a JSON string keyed by the object id as text, so it is parsed
        // before getJSONObject can read it.
        JSONObject interest = JSON.parseObject(navParam.getString("calcIntResult")).getJSONObject(INNER.toString());
        assertEquals(new BigDecimal("252.00"), interest.getBigDecimal("amount"));
        // Each period detail carries its own amount, and 36.00 + 72.00 + 144.00 gives the 252.00
        // total.
        assertEquals(Arrays.asList("36.00", "72.00", "144.00"), Arrays.asList(interest.getJSONArray("details").stream()
                .map(d -> ((JSONObject) d).getBigDecimal("amount").toString()).toArray()));
    }

    @Test
    public void nextReturnsTheSubjectInterestAndItsLastBalanceBeforeTheEnd() {
        JSONObject navParam = next(openNavigate("accountview", "3000000001"));
        assertEquals(new BigDecimal("216.00"), JSON.parseObject(navParam.getString("calcIntResult")).getJSONObject(SUBJECT.toString()).getBigDecimal("amount"));
        // endBalances is another JSON string keyed by object id; it gives 72000 as the subject's
        // last balance before the end date.
        assertEquals(new BigDecimal("72000"), JSON.parseObject(navParam.getString("endBalances")).getBigDecimal(SUBJECT.toString()));
    }

    @Test
    public void nextReturnsTheSubjectInterestOfOneDayAndTheBalanceCarriedIntoIt() {
        Driver navigate = openNavigate("accountview", "3000000001");
        // Moving the end date to 2026-06-01 narrows the calculation to one day, giving 3.60 on the
        // 36000 balance carried into that day.
        navigate.setValue("endintdate", DateUtils.stringToDate("2026-06-01", "yyyy-MM-dd"));
        JSONObject navParam = next(navigate);
        assertEquals(new BigDecimal("3.60"), JSON.parseObject(navParam.getString("calcIntResult")).getJSONObject(SUBJECT.toString()).getBigDecimal("amount"));
        assertEquals(new BigDecimal("36000"), JSON.parseObject(navParam.getString("endBalances")).getBigDecimal(SUBJECT.toString()));
    }

    @Test
    public void nextIsRefusedWithoutObjectsWithoutInterestOrWhileABatchHandlesThem() {
        // Org 3000000009 has no subject object, so next fails with the no-matching-objects error.
        Driver none = openNavigate("accountview", "3000000009");
        next(none);
        Driver noInterest = openNavigate("inneracct", "3000000009");
        // Object 3000000025 is chosen directly, and next finds no interest to settle for it.
        noInterest.setValue("intobject", new Object[] {3000000025L});
        next(noInterest);
        Driver pending = openNavigate("accountview", "3000000001");
        // currentInt is set after the form opens; next then refuses because of a settle operation
        // in progress, and the error names EO1 as the one handling it.
        pending.getView().getFormShowParameter().setCustomParam("currentInt", "true");
        next(pending);
        assertEquals(Arrays.asList("error:没有符合要求的计息对象。", "error:所选计息对象没有需要结算的利息。", "error:存在EO1正在处理的结息操作，请先完成后再操作。"),
                Arrays.asList(none.getView().getNotifications().get(0), noInterest.getView().getNotifications().get(0), pending.getView().getNotifications().get(0)));
        // A refused next leaves the wizard open.
        assertEquals(false, ((FormView) pending.getView()).isClosed());
    }
}
