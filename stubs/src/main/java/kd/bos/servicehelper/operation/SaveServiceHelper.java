// Stand-in for the Kingdee Cosmic platform (kd.bos): saves objects into the in-memory store (insert or replace).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.DataStore;

public class SaveServiceHelper {

    /** Saves each object under its own type; objects and entry rows without pk get one. Returns the objects. */
    public static Object[] save(DynamicObject[] objects) {
        DataStore.save(null, objects);
        return objects;
    }

    /** Saves under the given type (an entry type saves entry rows inside their parents). */
    public static Object[] save(DynamicObjectType type, Object[] objects) {
        DataStore.save(type, objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        DataStore.save(null, objects);
    }

    public static void update(DynamicObject object) {
        DataStore.save(null, new Object[] {object});
    }
}
