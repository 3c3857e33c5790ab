/*
 * Resolves a setting from a JVM system property first, then from environment variables, then from
 * the caller's fallback.
 */
package co.melnoria.e57.io;

import java.util.Optional;

public final class PropertyLookup {

  public static String getProperty(String propertyName, String fallbackValue) {
    // A set system property wins; otherwise the dots become underscores and the name is tried as
    // given, upper-cased, then lower-cased, so "e57.debug" checks e57_debug, then E57_DEBUG.
    return System.getProperty(
            propertyName,
            System.getenv().getOrDefault(
                    //environment variable convention replaces . by _
                    propertyName.replaceAll("\\.", "_"),
                    System.getenv().getOrDefault(
                            propertyName.toUpperCase().replaceAll("\\.", "_"),
                            System.getenv().getOrDefault(
                                    propertyName.toLowerCase().replaceAll("\\.", "_"),
                                    fallbackValue
                            )
                    )
            )
    );
  }

  public static Optional<Boolean> getBooleanProperty(String propertyName) {
    // Empty only when no source yields a value at all.
    return Optional.ofNullable(getProperty(propertyName, null)).map(PropertyLookup::toBoolean);
  }

  private static boolean toBoolean(String value) {
    // "1" or any casing of "true" gives true; anything else, such as "yes", gives false.
    return value != null && (value.equals("1") || Boolean.parseBoolean(value));
  }

}
