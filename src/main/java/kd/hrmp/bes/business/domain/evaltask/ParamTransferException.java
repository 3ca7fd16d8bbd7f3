/*
 * Thrown when request parameters given as maps cannot be turned into their DTOs; carries the
 * original failure as its cause when there is one.
 */
package kd.hrmp.bes.business.domain.evaltask;

public class ParamTransferException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParamTransferException(String message) {
        super(message);
    }

    public ParamTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
