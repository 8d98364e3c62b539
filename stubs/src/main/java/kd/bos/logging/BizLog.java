// Stand-in for the Kingdee Cosmic platform (kd.bos): business log, written to standard error.
package kd.bos.logging;

public class BizLog {

    private BizLog() {
    }

    public static void log(String message) {
        System.err.println("[BizLog] " + message);
    }
}
