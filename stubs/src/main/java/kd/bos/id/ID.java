// Stand-in for the Kingdee Cosmic platform (kd.bos): primary keys, unique across all entities of the JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(1000000000000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
