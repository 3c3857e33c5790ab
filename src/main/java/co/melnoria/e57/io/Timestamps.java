/*
 * Turns epoch milliseconds into a long whose UTC digits read yyyyMMddHHmmssSSS. For example, 1000
 * becomes 19700101000001000.
 */
package co.melnoria.e57.io;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class Timestamps {
  private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
      .withZone(ZoneOffset.UTC);

  public static long toTimestampNumber(long timestampMilliseconds) {
    // Zero and negative inputs give 0 rather than a pre-1970 date.
    if (timestampMilliseconds <= 0) {
      return 0;
    }
    return Long.parseLong(formatter.format(Instant.ofEpochMilli(timestampMilliseconds)));
  }
}
