// Stand-in for the Kingdee Cosmic platform (kd.bos): a bill's panel attachments, read from the bos_attachment objects in the store.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * A bos_attachment object (as BidFileHelper saves it) holds FBillType (form id), FInterID (bill pk), fattachmentpanel,
 * FNUMBER (uid), FAttachmentName, FATTACHMENTSIZE, FFileId (file path), fcreatetime, FModifyTime, FCREATEMEN and
 * fdescription.
 */
public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    /**
     * One mutable map per attachment of that bill and panel (null panel: all), oldest first, with keys uid, attPkId
     * (Long), name, size (Long), lastModified (Timestamp or null), createdate (Long millis), creator (pk),
     * description, url (file path), entityNum and billPkId.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        QFilter filter = new QFilter("FBillType", "=", formId).and("FInterID", "=", pk);
        if (panelKey != null) {
            filter.and("fattachmentpanel", "=", panelKey);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject att : DataStore.load(ENTITY, filter.toArray(), "fcreatetime asc")) {
            Map<String, Object> map = new HashMap<>();
            Date created = att.getDate("fcreatetime");
            Date modified = att.getDate("FModifyTime");
            DynamicObject creator = att.getDynamicObject("FCREATEMEN");
            map.put("uid", att.getString("FNUMBER"));
            map.put("attPkId", att.getLong("id"));
            map.put("name", att.getString("FAttachmentName"));
            map.put("size", att.getLong("FATTACHMENTSIZE"));
            map.put("lastModified", modified == null ? null : new Timestamp(modified.getTime()));
            map.put("createdate", created != null ? created.getTime() : modified != null ? modified.getTime() : 0L);
            map.put("creator", creator == null ? null : creator.getPkValue());
            map.put("description", att.getString("fdescription"));
            map.put("url", att.getString("FFileId"));
            map.put("entityNum", att.getString("FBillType"));
            map.put("billPkId", att.get("FInterID"));
            list.add(map);
        }
        return list;
    }

    /** The same list; the flag (temporary download URLs in the platform) changes nothing here. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey, boolean flag) {
        return getAttachments(formId, pk, panelKey);
    }

    /** Deletes the attachment with that uid from the bill. */
    public static void remove(String formId, Object pk, Object uid) {
        QFilter filter = new QFilter("FBillType", "=", formId).and("FInterID", "=", pk).and("FNUMBER", "=", uid);
        DataStore.delete(ENTITY, filter.toArray());
    }
}
