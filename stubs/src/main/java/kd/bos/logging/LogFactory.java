// Stand-in for the Kingdee Cosmic platform (kd.bos): makes loggers that write lines to standard error.
package kd.bos.logging;

/**
 * Each logger only prints level, class name and message to standard error, and getLog(null) names
 * it root.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type == null ? "root" : type.getName());
    }

    private static final class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            System.err.println("[INFO] " + name + " - " + message);
        }

        @Override
        public void error(String message) {
            System.err.println("[ERROR] " + name + " - " + message);
        }

        @Override
        public void error(String message, Throwable t) {
            error(message);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }
}
