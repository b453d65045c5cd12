package kd.tmc.ifm.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * 计息对象工具
 */
public class IntObjectsHelper {

    /**
     * 已建银行账户计息对象的账户
     */
    public static List<Long> getExistBankIntObjectIds() {
        return QueryServiceHelper.query("ifm_intobject", "intobject",
                new QFilter("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue()).toArray())
                .stream().map(o -> o.getLong("intobject")).collect(Collectors.toList());
    }
}
