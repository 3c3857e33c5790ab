/*
 * Unchecked E57Exception subtype that wraps an underlying I/O failure as its cause.
 */
package co.melnoria.e57.exception;

public class E57IOException extends E57Exception {
  public E57IOException(Throwable e) {
    super(e);
  }
}
