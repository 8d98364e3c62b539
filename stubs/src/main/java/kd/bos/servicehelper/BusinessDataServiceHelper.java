// Stand-in for the Kingdee Cosmic platform (kd.bos): loads, saves and deletes whole objects in the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datastore.DataStore;
import kd.bos.orm.query.QFilter;

/** Select lists are accepted but whole objects (entries, resolved references) are always returned. */
public class BusinessDataServiceHelper {

    /** The object with that pk (compared loosely), or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    /** By pk with a type: a main type (or its F7 view) gives an object, an entry type gives an entry row. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return asType(DataStore.load(pk, type), type);
    }

    /** An object of the twin entity (bid_x saved, rebm_x asked: one table) comes back as the type asked for. */
    private static DynamicObject asType(DynamicObject obj, DynamicObjectType type) {
        String name = obj == null ? null : obj.getDataEntityType().getName();
        if (name == null || !(type instanceof MainEntityType) || !name.equals(DataStore.twin(type.getName()))
                || name.equals(type.getName())) {
            return obj;
        }
        DynamicObject copy = new DynamicObject(type);
        for (String property : obj.getPropertyNames()) {
            copy.set(property, obj.get(property));
        }
        return copy;
    }

    /** The first object matching filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    /** Objects matching filters (null or empty: all); never null. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The objects of those pks that exist, in the order of pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.load(pk, type);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Inserts or replaces; with an entry type, saves entry rows inside their parents. Returns the objects. */
    public static Object[] save(DynamicObjectType type, Object[] objects) {
        DataStore.save(type, objects);
        return objects;
    }

    /** Deletes by objects or bare pks. */
    public static void delete(DynamicObjectType type, Object[] objectsOrPks) {
        DataStore.delete(objectsOrPks);
    }
}
