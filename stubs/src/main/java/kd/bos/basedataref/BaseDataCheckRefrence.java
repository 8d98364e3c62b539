// Stand-in for the Kingdee Cosmic platform (kd.bos): checks whether any stored object refers to a base-data object.
package kd.bos.basedataref;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.datastore.DataStore;

public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    /** Entity ids whose objects are not looked at (live, callers add to it). */
    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    /** Whether draft bills count too; the store keeps no draft state, so every object is looked at. */
    public void setDraftValidReference(boolean draftValidReference) {
    }

    /** Looks through every stored object outside type's own entity and the ignored ones for a reference to pk. */
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object pk) {
        Set<String> skip = new HashSet<>();
        skip.add(type.getName().toLowerCase(Locale.ROOT));
        for (String id : ignoreRefEntityIds) {
            skip.add(id.trim().toLowerCase(Locale.ROOT));
        }
        String[] referrer = DataStore.findReferrer(pk, skip);
        return new BaseDataCheckRefrenceResult(type.getName(), pk, referrer);
    }
}
