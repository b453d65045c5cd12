/*
 * Helpers for interest-object rows keyed by the account they belong to. One indexes rows that are
 * already loaded by their intobject account id; the other queries the accounts that already have a
 * bank-account interest object.
 */
package kd.tmc.ifm.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * 计息对象工具
 */
public class IntObjectsHelper {

    /**
     * 计息对象按其账户：账户id - 计息对象
     */
    public static Map<Long, DynamicObject> getIntObjectBankDate(List<DynamicObject> intObjects) {
        // A LinkedHashMap keeps the input order; when two rows share an account id, the later row
        // replaces the earlier one but the key keeps its first position.
        Map<Long, DynamicObject> bankDates = new LinkedHashMap<>(intObjects.size());
        for (DynamicObject intObject : intObjects) {
            bankDates.put(intObject.getLong("intobject"), intObject);
        }
        return bankDates;
    }

    /**
     * 已建银行账户计息对象的账户
     */
    public static List<Long> getExistBankIntObjectIds() {
        // Reads only the intobject column of bank-account-type rows, and duplicates are returned
        // as the query gives them.
        return QueryServiceHelper.query("ifm_intobject", "intobject",
                new QFilter("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue()).toArray())
                .stream().map(o -> o.getLong("intobject")).collect(Collectors.toList());
    }
}
