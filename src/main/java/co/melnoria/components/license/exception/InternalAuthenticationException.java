package co.melnoria.components.license.exception;

/**
 * A catch of AuthenticationException also catches this subtype, so a catch block for this type
 * must come before that one.
 */
public class InternalAuthenticationException extends AuthenticationException {
	public InternalAuthenticationException(String message, Throwable cause)
    {
        super(message, cause);
    }
    /**
     * Creates a new InternalAuthenticationException.
     *
     * @param message the reason for the exception
     */
    public InternalAuthenticationException(String message)
    {
        super(message);
    }

}
