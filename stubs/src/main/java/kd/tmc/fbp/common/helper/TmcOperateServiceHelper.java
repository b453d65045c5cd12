// Replacement of the suite's common library: runs operations through the host's operation service.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return Operations.execute(entityName, operateKey, ids, option);
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option, boolean throwError) {
        return Operations.execute(entityName, operateKey, ids, option);
    }
}
