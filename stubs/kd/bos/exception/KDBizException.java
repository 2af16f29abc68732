// Stand-in for the Kingdee Cosmic platform: a business error; the host shows its message.
package kd.bos.exception;

public class KDBizException extends KDException {
    private ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
        this.errorCode = code;
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage());
        initCause(cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
