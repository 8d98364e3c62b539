// Stand-in for the Kingdee Cosmic platform (kd.bos): the property names a type knows (learnt from the values set on its objects).
package kd.bos.dataentity.metadata.clr;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class DataEntityPropertyCollection {

    private final Set<String> names = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** True when a property of that name (any case) has been given to an object of the type. */
    public boolean containsKey(String name) {
        return name != null && names.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Records a property name; the stand-in's DynamicObject calls it on every set. */
    public void add(String name) {
        names.add(name.toLowerCase(Locale.ROOT));
    }
}
