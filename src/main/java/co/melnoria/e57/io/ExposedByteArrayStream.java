/*
 * toByteArray returns the internal buffer without copying it. Its length can exceed size(), so
 * callers must pair it with size().
 */
package co.melnoria.e57.io;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream extends ByteArrayOutputStream {
  @Override
  public final synchronized byte[] toByteArray() {
    return this.buf;
  }
}
