// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a form or base-data entity; entry types are made on first use.
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    /** Every entry and sub-entry type by name; get(name) makes a missing one. */
    private final Map<String, EntityType> allEntities = new ConcurrentHashMap<String, EntityType>() {
        private static final long serialVersionUID = 1L;

        @Override
        public EntityType get(Object key) {
            String name = String.valueOf(key).toLowerCase(Locale.ROOT);
            return computeIfAbsent(name, n -> new EntityType(n, MainEntityType.this));
        }
    };

    /** Every form of the app carries its entity type id (bid_x or rebm_x) as a header field. */
    public MainEntityType(String name) {
        super(name, null);
        getProperties().add("entitytypeid");
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    @Override
    public DynamicObjectType getEntryType(String entryName) {
        return allEntities.get(entryName);
    }

    /** The application: the id's prefix before '_' (bid_project -> bid). */
    public String getAppId() {
        int i = getName().indexOf('_');
        return i < 0 ? getName() : getName().substring(0, i);
    }

    /** All entities of this module live on the route the DB stand-in serves as "scm". */
    public String getDBRouteKey() {
        // This stub always gives "scm"; the platform takes the route key from the entity's
        // metadata.
        return "scm";
    }
}
