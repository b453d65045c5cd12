// Stand-in of the host platform: the operation service. Status operations act on the store; any other key belongs
// to server-side logic outside this module, so it is recorded in a log and succeeds.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class Operations {

    private static final Map<String, String[]> STATUS = new HashMap<>();
    private static final List<String> LOG = new ArrayList<>();

    static {
        STATUS.put("submit", new String[] {"billstatus", "B"});
        STATUS.put("unsubmit", new String[] {"billstatus", "A"});
        STATUS.put("audit", new String[] {"billstatus", "C"});
        STATUS.put("unaudit", new String[] {"billstatus", "B"});
        STATUS.put("enable", new String[] {"enable", "1"});
        STATUS.put("disable", new String[] {"enable", "0"});
    }

    /** Sets the field a status operation changes; false for any other key. */
    public static boolean applyStatus(DynamicObject obj, String operateKey) {
        String[] change = STATUS.get(operateKey);
        if (change != null) {
            obj.set(change[0], change[1]);
        }
        return change != null;
    }

    /** Runs the operation on the stored objects of those keys. */
    public static OperationResult execute(String entity, String operateKey, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        boolean known = STATUS.containsKey(operateKey) || "save".equals(operateKey) || "delete".equals(operateKey);
        if (!known) {
            LOG.add(entity + " " + operateKey + " " + Arrays.toString(pks) + " " + option.getVariables());
        }
        for (Object pk : pks) {
            DynamicObject obj = Store.find(entity, pk);
            if (obj == null) {
                continue;
            }
            if ("delete".equals(operateKey)) {
                Store.delete(entity, pk);
            } else if (applyStatus(obj, operateKey)) {
                Store.save(obj);
            }
            success(result, obj);
        }
        result.setSuccess(!known || !result.getSuccessPkIds().isEmpty());
        return result;
    }

    public static void success(OperationResult result, DynamicObject obj) {
        result.setSuccess(true);
        result.getSuccessPkIds().add(obj.getPkValue());
        result.getBillNos().put(obj.getPkValue(), obj.containsProperty("billno") ? obj.getString("billno") : null);
    }

    /** Each operation that ran outside this module: entity, key, the objects' keys and the option's variables. */
    public static List<String> getLog() {
        return LOG;
    }
}
