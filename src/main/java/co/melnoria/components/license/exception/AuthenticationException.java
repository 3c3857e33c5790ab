package co.melnoria.components.license.exception;

/**
 * Unchecked, so methods that throw it need no throws clause; InternalAuthenticationException
 * extends it.
 */
public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Creates a new AuthenticationException.
     *
     * @param message the reason for the exception
     */
    public AuthenticationException(String message)
    {
        super(message);
    }
}
