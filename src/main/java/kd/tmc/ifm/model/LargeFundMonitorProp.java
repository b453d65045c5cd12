package kd.tmc.ifm.model;

import java.math.BigDecimal;

/**
 * 大额资金监控常量
 */
public class LargeFundMonitorProp {

    /**
     * 默认大额付款阈值：一百万
     */
    public static final BigDecimal MILLION = new BigDecimal(1000000);
}
