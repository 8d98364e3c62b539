// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction handle for try-with-resources (nothing is undone).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    /** Marks the transaction for rollback; the stand-in undoes nothing. */
    public void markRollback() {
    }

    @Override
    public void close() {
        // nothing to commit or undo in the stand-in
    }
}
