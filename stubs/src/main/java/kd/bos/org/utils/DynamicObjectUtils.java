// Stand-in for the Kingdee Cosmic platform (kd.bos): copies property values between data objects.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /** Sets every property value of src on dest (entry rows are put into dest's own entries). */
    public static void copy(DynamicObject src, DynamicObject dest) {
        for (String name : src.getPropertyNames()) {
            dest.set(name, src.get(name));
        }
    }
}
