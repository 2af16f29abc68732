// Stand-in for the Kingdee Cosmic platform: a business error that stops the operation with its message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
