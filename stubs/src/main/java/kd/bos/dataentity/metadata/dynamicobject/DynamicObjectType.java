// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DynamicObject; no metadata files, it learns as it is used.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name == null ? "" : name;
    }

    /** Entity id for a main type, entry name for an entry type. */
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** A new object (or entry row) of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Row type of this type's entry collection called entryName (made on first use). */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(Locale.ROOT), DynamicObjectType::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
