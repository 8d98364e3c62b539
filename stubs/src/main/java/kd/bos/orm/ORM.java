// Stand-in for the Kingdee Cosmic platform (kd.bos): ORM access to the in-memory store (nested rows, pk generation).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.datastore.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Nested rows: whole objects as load gives them (the select list is not applied). */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        for (DynamicObject obj : DataStore.load(entity, filters, orderBy)) {
            rows.add(obj);
        }
        return rows;
    }

    /** A new pk, unique across all entities. */
    public long genLongId(DynamicObjectType type) {
        return ID.genLongId();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return DataStore.exists(entity, filters);
    }
}
