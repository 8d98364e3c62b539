// Stand-in for the Kingdee Cosmic platform (kd.bos): a named logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable t);
}
