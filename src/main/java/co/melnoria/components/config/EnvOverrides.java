package co.melnoria.components.config;

/**
 * Looks up an override for a given configuration key, with precedence:
 *
 * <ul>
 *   <li>a Java system property ({@code -Dsome.key=...}) wins; then</li>
 *   <li>an environment variable with {@code .} replaced by {@code _}, tried in three spellings:
 *       as written, upper-cased and lower-cased (e.g. {@code some.key} → {@code some_key},
 *       {@code SOME_KEY}).</li>
 * </ul>
 */
public final class EnvOverrides {

  /**
   * @param key configuration key, e.g. {@code some.key}
   * @param defaultValue currently ignored; {@code null} is returned when no override is set
   * @return the override, or {@code null} if none is set
   */
  public static String lookup(String key, String defaultValue) {
    // All three environment lookups run before the property check; as-written beats upper-case,
    // which beats lower-case, and any set system property, even empty, beats all of them.
    return System.getProperty(key, System.getenv().getOrDefault(key.replace(".", "_"),
        System.getenv().getOrDefault(key.toUpperCase().replace(".", "_"),
            System.getenv().getOrDefault(key.toLowerCase().replace(".", "_"), null))));
  }
}
