// Stand-in for the Kingdee Cosmic platform (kd.bos): flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datastore.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Rows are flat, keyed by each selected name as written ("supplier.id"); "id" is the pk, a reference selected by
 * its bare name gives its pk, and names inside an entry give one row per row of the deepest entry named.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** At most top rows (top &lt;= 0: all). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return DataStore.query(entity, selectFields, filters, orderBy, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return DataStore.exists(entity, filters);
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.load(pk, EntityMetadataCache.getDataEntityType(entity)) != null;
    }
}
