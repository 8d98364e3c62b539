// Stand-in for the Kingdee Cosmic platform (kd.bos): an entry (or sub-entry) type of a main entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final MainEntityType main;

    public EntityType(String name, MainEntityType main) {
        super(name);
        this.main = main;
    }

    /** Entries of a row share the main type's flat map of entry types. */
    @Override
    public DynamicObjectType getEntryType(String entryName) {
        return main.getAllEntities().get(entryName);
    }
}
