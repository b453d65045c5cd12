// Stand-in of the host platform: the condition a conversion plug-in sets on the source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {

    private String custFilterExpression;
    private String custFilterDesc;
    private final List<QFilter> custQFilters = new ArrayList<>();

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
