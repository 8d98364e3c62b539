// Stand-in for the Kingdee Cosmic platform (kd.bos): runs form operations; "save" and "delete" act on the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.DataStore;

public class OperationServiceHelper {

    /** "save" saves the objects as entity, "delete" deletes them; any other operation fails with a message. */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects,
            OperateOption option) {
        try {
            if ("save".equals(operationKey)) {
                DataStore.save(EntityMetadataCache.getDataEntityType(entity), objects);
            } else if ("delete".equals(operationKey)) {
                DataStore.delete(objects);
            } else {
                return OperationResult.failure("operation " + operationKey + " is not supported by the stand-in");
            }
            return OperationResult.success();
        } catch (RuntimeException e) {
            return OperationResult.failure(e.getMessage());
        }
    }
}
