/*
 * Unchecked exception for this library's errors, built from either a message or a cause.
 */
package co.melnoria.e57.exception;

public class E57Exception extends RuntimeException {
  public E57Exception(String message) {
    super(message);
  }

  public E57Exception(Throwable e) {
    super(e);
  }
}
