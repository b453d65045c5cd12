// Replacement of the suite's common library: a principal from a date on.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class PlanCallResult {

    private Date bizDate;
    private BigDecimal principle;

    public PlanCallResult() {
    }

    public PlanCallResult(Date bizDate, BigDecimal principle) {
        this.bizDate = bizDate;
        this.principle = principle;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }
}
