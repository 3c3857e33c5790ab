package co.melnoria.components.config;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public final class Streams {

  /**
   * Null means System.in; IOException escapes unchecked.
   */
  public static InputStream openInput(String fileName) {
    try {
      Path path = Optional.ofNullable(fileName).map(name -> Paths.get(name)).orElse(null);
      if (path == null) {
        return System.in;
      }
      return Files.newInputStream(path);
    } catch (IOException e) {
      throw Streams.<RuntimeException>sneakyThrow(e);
    }
  }

  /**
   * Null means System.out, which closing the result only flushes, so it stays open for later
   * output; an existing file is truncated.
   */
  public static OutputStream openOutput(String fileName) {
    try {
      Path path = Optional.ofNullable(fileName).map(name -> Paths.get(name)).orElse(null);
      if (path == null) {
        return new FilterOutputStream(System.out) {
          @Override
          public void close() throws IOException {
            flush();
          }
        };
      }
      return Files.newOutputStream(path);
    } catch (IOException e) {
      throw Streams.<RuntimeException>sneakyThrow(e);
    }
  }

  public static String readText(Path path) throws IOException {
    return new String(Files.readAllBytes(path), "UTF-8");
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The erased cast rethrows the original exception; the return type just lets callers write
    // throw.
    throw (T) thrown;
  }

}
