// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction handle for try-with-resources (nothing is undone).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
    }

    /** Marks the transaction for rollback; the stand-in only records the mark. */
    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // nothing to commit or undo in the stand-in
    }
}
