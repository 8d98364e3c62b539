// Stand-in for the Kingdee Cosmic platform (kd.bos): deletes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects of entity matching filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }

    /** Deletes by objects or bare pks; returns how many were found. */
    public static int delete(DynamicObjectType type, Object[] objectsOrPks) {
        return DataStore.delete(objectsOrPks);
    }
}
