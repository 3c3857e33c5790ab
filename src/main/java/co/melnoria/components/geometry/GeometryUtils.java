package co.melnoria.components.geometry;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

/**
 * Quaternion-based sector helpers and cyclic column shifting of images.
 */
public final class GeometryUtils {

  public static int sectorIndexFlipped(double ox, double oy, double oz, double wx, double wy, double wz,
      double[] qw, double[] qi, int sectors, boolean viewpointShiftedWorld) {
    double sectorWidthDeg = 360.0 / sectors;
    double[] R = rotationMatrixFromQuaternion(qi);
    double[] rel = relativeCoordinates(ox, oy, oz, wx, wy, wz, R);
    double agentYawDeg = Math.toDegrees(Math.atan2(rel[1], rel[0]));
    double[] Rw = rotationMatrixFromQuaternion(qw);
    // Negated column 2 of Rw, qw's reversed local z axis, used with a -45 degree offset.
    double rx = -Rw[2];
    double ry = -Rw[5];
    double rz = -Rw[8];
    double bx = R[0] * rx + R[3] * ry + R[6] * rz;
    double by = R[1] * rx + R[4] * ry + R[7] * rz;
    double wallAngleDeg = Math.toDegrees(Math.atan2(by, bx)) - 45.0;
    double signedSector = (wallAngleDeg - agentYawDeg) / sectorWidthDeg;
    // Rounds to the nearest sector, halves upward; zero sectors throws. E.g. 8 sectors, -100
    // degrees: -2.22, rounded -2, index 6.
    return Math.floorMod(Math.round(signedSector), sectors);
  }

  public static int sectorIndex(double ox, double oy, double oz, double wx, double wy, double wz,
      double[] qw, double[] qi, int sectors) {
    double sectorWidthDeg = 360.0 / sectors;
    double[] R = rotationMatrixFromQuaternion(qi);
    double[] rel = relativeCoordinates(ox, oy, oz, wx, wy, wz, R);
    double agentYawDeg = Math.toDegrees(Math.atan2(rel[1], rel[0]));
    double[] Rw = rotationMatrixFromQuaternion(qw);
    // Column 1 of Rw, qw's local y axis, re-expressed in qi's frame.
    double ux = Rw[1];
    double uy = Rw[4];
    double uz = Rw[7];
    double bx = R[0] * ux + R[3] * uy + R[6] * uz;
    double by = R[1] * ux + R[4] * uy + R[7] * uz;
    double wallAngleDeg = Math.toDegrees(Math.atan2(by, bx));
    double signedSector = (wallAngleDeg - agentYawDeg) / sectorWidthDeg;
    return Math.floorMod(Math.round(signedSector), sectors);
  }

  public static BufferedImage cyclicShiftColumns(BufferedImage src, int shift) {
    int w = src.getWidth();
    int h = src.getHeight();
    // Output column x takes source column (x + d) mod w; e.g. w = 10, shift = -3 gives d = 7. Zero
    // width throws.
    final int d = Math.floorMod(shift, w);
    if (d == 0) {
        // Returns src itself, not a copy.
        return src;
    }
    
    BufferedImage dst = new BufferedImage(w, h, src.getType());
    if (src.getType() == BufferedImage.TYPE_INT_ARGB || src.getType() == BufferedImage.TYPE_INT_RGB) {
      int[] s = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
      int[] t = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
      for (int y = 0; y < h; y++) {
        int off = y * w;
        System.arraycopy(s, off + d, t, off, w - d);
        System.arraycopy(s, off, t, off + (w - d), d);
      }
    } else if (src.getType() == BufferedImage.TYPE_3BYTE_BGR) {
      byte[] s = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
      byte[] t = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
      int bpp = 3;
      for (int y = 0; y < h; y++) {
        int off = y * w * bpp;
        System.arraycopy(s, off + d * bpp, t, off, (w - d) * bpp);
        System.arraycopy(s, off, t, off + (w - d) * bpp, d * bpp);
      }
    } else {
      // Other types round-trip through getRGB/setRGB in the default ARGB model.
      int[] px = src.getRGB(0, 0, w, h, null, 0, w);
      int[] out = new int[w * h];
      for (int y = 0; y < h; y++) {
        int off = y * w;
        System.arraycopy(px, off + d, out, off, w - d);
        System.arraycopy(px, off, out, off + (w - d), d);
      }
      dst.setRGB(0, 0, w, h, out, 0, w);
    }
    return dst;
  }

  /**
   * q is ordered w, x, y, z and normalised first, so a zero quaternion yields NaN; the result is a
   * row-major 3x3 matrix.
   */
  private static double[] rotationMatrixFromQuaternion(double[] q) {
    double w = q[0];
    double x = q[1];
    double y = q[2];
    double z = q[3];
    double norm = Math.sqrt(w * w + x * x + y * y + z * z);
    w /= norm;
    x /= norm;
    y /= norm;
    z /= norm;

    return new double[] { 1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
        2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x), 2 * (x * z - w * y),
        2 * (y * z + w * x), 1 - 2 * (x * x + y * y) };
  }

  private static double[] relativeCoordinates(double agentX, double agentY, double agentZ, double worldX,
      double worldY, double worldZ, double[] R) {
    // Multiplies by R transposed: agent minus world in the frame of R.
    double dx = agentX - worldX;
    double dy = agentY - worldY;
    double dz = agentZ - worldZ;
    return new double[] { R[0] * dx + R[3] * dy + R[6] * dz, R[1] * dx + R[4] * dy + R[7] * dz,
        R[2] * dx + R[5] * dy + R[8] * dz };
  }
}
