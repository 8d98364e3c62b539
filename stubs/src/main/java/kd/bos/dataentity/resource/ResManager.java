// Stand-in for the Kingdee Cosmic platform (kd.bos): resource texts; the given text is the only language pack.
package kd.bos.dataentity.resource;

public class ResManager {

    /** Returns text unchanged (placeholders intact); resId and module only name the resource. */
    public static String loadKDString(String text, String resId, String module, Object... args) {
        return text;
    }
}
