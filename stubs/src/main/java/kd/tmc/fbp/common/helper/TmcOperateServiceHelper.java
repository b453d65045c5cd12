// Replacement of the suite's common library: runs operations through the host's operation service.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return Operations.execute(entityName, operateKey, ids, option);
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option, boolean throwError) {
        return Operations.execute(entityName, operateKey, ids, option);
    }

    /** Runs the operation on the objects as passed: their data is stored, then the operation acts on their keys. */
    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(entityName, operateKey, Arrays.stream(dataEntities).map(Store::save).toArray(), option);
    }
}
