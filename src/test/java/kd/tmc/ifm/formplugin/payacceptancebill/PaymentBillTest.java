package kd.tmc.ifm.formplugin.payacceptancebill;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Driver;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/** A payment bill's form or list opened through the driver on the payment seed, with what a person reads off it. */
public abstract class PaymentBillTest {

    protected Driver bill;
    protected FormView view;
    protected Driver list;

    @BeforeEach
    public void seed() {
        Store.clear();
        Store.seed("payment.json");
        RequestContext.get().setUserId("1");
    }

    protected void open(String formId, long pk, OperationStatus status) {
        bill = Driver.open(formId, status, pk, "ifm");
        view = bill.getView();
    }

    /** Closes the reason dialog the driver showed last, then opens it again, types the reason and clicks btnok. */
    protected static void giveReason(Driver opener, String reason) {
        opener.openShown(opener.getLastShown()).close();
        Driver back = opener.openShown(opener.getLastShown());
        back.setValue("reason", reason);
        back.click("btnok");
    }

    /** Selects the bills in the list and runs the operation; what the list notified. */
    protected List<String> run(String operateKey, Object... pks) {
        list.select(pks);
        list.operate(operateKey);
        return list.getView().getNotifications();
    }

    protected List<Object> keys(String... fields) {
        return Stream.of(fields).map(f -> view.getModel().getValue(f))
                .map(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).collect(Collectors.toList());
    }

    /** A label's text, or the file of an image's picture. */
    protected String text(String control) {
        return view.getControl(control) instanceof Image ? ((Image) view.getControl(control)).getUrl().replaceAll(".*/", "")
                : ((Label) view.getControl(control)).getText();
    }

    /** The keys of the rows the field's F7 list offers. */
    protected List<Object> f7(String field) {
        ListShowParameter list = bill.openF7(field);
        QFilter[] filters = Stream.concat(list.getListFilterParameter().getQFilters().stream(), Stream.of(list.getListFilterParameter().getFilter()))
                .toArray(QFilter[]::new);
        return Query.load(list.getBillFormId(), filters).stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }
}
