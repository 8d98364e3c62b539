// Stand-in for the Kingdee Cosmic platform (kd.bos): opens transaction handles over the data store.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
