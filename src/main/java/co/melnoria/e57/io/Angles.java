/*
 * Radian-to-degree conversion, using 180/π as the multiplier.
 */
package co.melnoria.e57.io;

public interface Angles {
  static double toDegrees(float radians) {
    return radians * 57.29577951308232;
  }
}
