// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of an entry, a list of DynamicObjects that knows its row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType rowType;

    /** A collection without row type (it gets one when set into an entry property). */
    public DynamicObjectCollection() {
    }

    /** Rows of rowType; the parent object needs no keeping here. */
    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
    }

    /** Appends a new row of the entry's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = rowType == null ? new DynamicObject() : new DynamicObject(rowType);
        add(row);
        return row;
    }
}
