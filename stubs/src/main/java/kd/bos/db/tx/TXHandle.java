// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction handle for try-with-resources; a rollback puts the
// data store back as it was when the handle was opened.
package kd.bos.db.tx;

import kd.bos.orm.datastore.DataStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    TXHandle() {
    }

    /** Marks the transaction for rollback, done at close. */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Only the data store is restored here, and DB statements stay done; a platform rollback
        // undoes those as well.
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
