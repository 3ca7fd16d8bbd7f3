/*
 * Stand-in for the platform's business exception: an unchecked exception with a message and,
 * when given, an error code and a cause.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? String.valueOf(cause)
                : args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
