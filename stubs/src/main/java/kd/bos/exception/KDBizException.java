// Stand-in for the Kingdee Cosmic platform (kd.bos): unchecked exception for business rule violations.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
