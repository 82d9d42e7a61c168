// Stand-in for the host's kd.bos.exception.KDBizException: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
