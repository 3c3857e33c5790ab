package co.melnoria.components.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Reads the {@code -Dname=value} lines of a Launch4j {@code .ini} file and exposes
 * {@code server.host} from them.
 */
public final class LauncherIni {
  private final Properties properties;

  public final Optional<String> getServerHost() {
    return Optional.ofNullable(properties.getProperty("server.host"));
  }

  public LauncherIni(Path iniPath) throws IOException {
    List<String> lines = Files.readAllLines(iniPath, StandardCharsets.UTF_8);
    Properties properties = new Properties();
    lines.stream().filter(line -> line.startsWith("-D")).forEach(line -> {
      // Splitting on every '=' drops lines whose value contains '=', as well as blank values; kept
      // values are not trimmed, and a later duplicate name wins.
      String[] splits = line.split("=");
      if (splits.length == 2 && splits[1].trim().length() > 0) {
        properties.setProperty(splits[0].substring(2), splits[1]);
      }
    });
    this.properties = properties;
  }
}
