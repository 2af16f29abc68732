// Stand-in for the Kingdee Cosmic platform: a business error; the host shows its message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
