// Stand-in for the Kingdee Cosmic platform (kd.bos): entity types by id, made on first use and cached.
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * The type of any entity id, the same instance for the same id. There is no metadata to tell base data from
     * bills, so every type is made as a BasedataEntityType (a MainEntityType) and can be given to reference checks.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        String id = entityNumber.trim().toLowerCase(Locale.ROOT);
        return TYPES.computeIfAbsent(id, BasedataEntityType::new);
    }
}
