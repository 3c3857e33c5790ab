/*
 * Gzips the first size() bytes of a DataBlock's buffer into an exposed in-memory stream. Closing
 * the gzip stream in try-with-resources writes the gzip trailer before the stream is returned. Any
 * IOException is rethrown unchecked.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.io.block.DataBlock;

import lombok.SneakyThrows;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public final class GzipPointCompressor {
  @SneakyThrows
  public static ExposedByteArrayStream compress(DataBlock data) {
    ExposedByteArrayStream bos = new ExposedByteArrayStream();
    try (GzipCompressorOutputStream gos = new GzipCompressorOutputStream(bos)) {
      gos.write(data.getBuffer(), 0, (int)data.size());
      gos.flush();
    }
    return bos;
  }
}
