package co.melnoria.e57.io;

public interface Angles {
  static double toDegrees(float radiusSpherical) {
    return radiusSpherical * 57.29577951308232;
  }
}
