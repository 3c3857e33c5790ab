/*
 * Derives a binary scan header from scan parameters, encodes single points to bytes, and writes
 * the header at the start of a seekable channel. The constructor fills a ScanHeader, including the
 * derived center offset, point size and header size. getColumnEntry creates column entries on
 * demand for the caller to fill, and write needs all of them created first. encodePoint yields one
 * range value for spherical range scans and three Cartesian coordinates otherwise.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.Precision;
import co.melnoria.e57.Scale;
import co.melnoria.e57.ScanType;
import co.melnoria.e57.half.HalfFloat;
import co.melnoria.e57.structs.ElevationRange;
import co.melnoria.e57.structs.Point;
import co.melnoria.e57.structs.Quaternion;
import co.melnoria.e57.structs.Translation;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

 public final class ScanWriter
  {

    private ScanHeader header = new ScanHeader();

    public final ScanHeader getHeader()
   {
    return this.header;
   }

    public ScanWriter(
      ScanType scanType,
      int rowCount,
      int columnCount,
      long timestamp,
      Translation translation,
      Quaternion quaternion,
      ElevationRange elevationRange,
      Scale scale,
      Precision precision
   )
   {
    header.scanTypeCode = scanType.value();
    header.rowCount = rowCount;
    header.columnCount = columnCount;
    // Translation and quaternion parts are narrowed to float to match the header fields.
    header.translationX = (float)translation.getX();
    header.translationY = (float)translation.getY();
    header.translationZ = (float)translation.getZ();
    header.quaternionW = (float)quaternion.getW();
    header.quaternionX = (float)quaternion.getX();
    header.quaternionY = (float)quaternion.getY();
    header.quaternionZ = (float)quaternion.getZ();
    header.minElevation = elevationRange.getMinimum();
    header.maxElevation = elevationRange.getMaximum();
    header.timestamp = Timestamps.toTimestampNumber(timestamp);
    header.scale = scale;
    header.precision = precision;
    // Tilt is 90 minus the absolute elevation in degrees; an elevation of -30 degrees gives a tilt
    // of 60.
    double minTilt = 90.0 - Math.abs(Angles.toDegrees(header.minElevation));
    double maxTilt = 90.0 - Math.abs(Angles.toDegrees(header.maxElevation));
    double ratio;
    // Larger tilt over smaller, so the ratio is at least 1 for positive tilts. A tilt of zero, at
    // elevation plus or minus 90 degrees, divides by zero and gives an infinite or NaN ratio.
    if (minTilt > maxTilt) {
        ratio = minTilt / maxTilt;
    } else {
        ratio = maxTilt / minTilt;
    }
    // rowCount / 2 is integer division. With 1000 rows, 200 columns and tilts 60 and 30, the ratio
    // is 2 and this is (500 - 200) / 3 = 100.
    double scaledOffset = (header.rowCount / 2 - header.columnCount) / (ratio + 1.0);
    // Continuing the example, minTilt 60 over maxTilt 30 keeps 100, while swapped tilts give 100 *
    // 2 = 200; the cast truncates toward zero.
    header.centerOffset = (int) (minTilt > maxTilt ? scaledOffset : scaledOffset * ratio);
    switch (scanType) {
    case SPHERICAL_RANGE:
        // One value per point for range scans, three for all other types.
        header.pointSize = precision.length();
        break;
    default:
        header.pointSize = precision.length() * 3;
        break;
    }
    // Starts as all nulls; getColumnEntry creates the entries.
    header.columnEntries = new ColumnEntry[columnCount];
    header.scanType = scanType;
    // 62 bytes match the fixed fields written by write (2 + 4 + 4 + 9 * 4 + 8 + 2 + 2 + 4), and
    // each column entry adds 10 (short + int + int).
    header.headerSize = 62 + columnCount * 10;

   }

    public final ColumnEntry getColumnEntry(int columnIndex) {
   {
    // The first call creates the entry tagged with its own index, and later calls return the same
    // object for the caller to fill. An index at or beyond columnCount throws.
    if (header.columnEntries[columnIndex] == null) {
        header.columnEntries[columnIndex] = new ColumnEntry((short)columnIndex);
    }
}
    return header.columnEntries[columnIndex];
   }

    public final ByteBuffer encodePoint(Point point) {
    switch (header.scanType) {
    case SPHERICAL_RANGE:
        {
    ByteBuffer buffer = ByteBuffer.allocate(header.pointSize);
    switch (header.precision) {
    case HALF:
        // The range is scaled, then stored as 16-bit half-float bits.
        buffer.putShort(HalfFloat.toHalfBits(header.scale.setScale(point.getSphericalRange())));
        break;
    default:
        buffer.putFloat(header.scale.setScale(point.getSphericalRange()));
        break;
    }
    // Flipping lets the caller read the point from position 0.
    buffer.flip();
    return buffer;
}
    default:
        {
    ByteBuffer buffer = ByteBuffer.allocate(header.pointSize);
    switch (header.precision) {
    case HALF:
        buffer.putShort(HalfFloat.toHalfBits(header.scale.setScale(point.getCartesianX())));
        buffer.putShort(HalfFloat.toHalfBits(header.scale.setScale(point.getCartesianY())));
        buffer.putShort(HalfFloat.toHalfBits(header.scale.setScale(point.getCartesianZ())));
        break;
    default:
        buffer.putFloat(header.scale.setScale(point.getCartesianX()));
        buffer.putFloat(header.scale.setScale(point.getCartesianY()));
        buffer.putFloat(header.scale.setScale(point.getCartesianZ()));
        break;
    }
    buffer.flip();
    return buffer;
}
}
   }

    /**
     * Every column entry must exist through getColumnEntry first, or the loop throws. Writing at
     * position 0 overwrites the file start, so the header can be rewritten after point data.
     * Checked exceptions come out unchecked.
     */
    public final void write(SeekableByteChannel channel) {
    try {
        ByteBuffer buffer = ByteBuffer.allocate(header.headerSize);
        buffer.putShort(header.scanTypeCode);
        buffer.putInt(header.rowCount);
        buffer.putInt(header.columnCount);
        buffer.putFloat(header.translationX);
        buffer.putFloat(header.translationY);
        buffer.putFloat(header.translationZ);
        buffer.putFloat(header.quaternionW);
        buffer.putFloat(header.quaternionX);
        buffer.putFloat(header.quaternionY);
        buffer.putFloat(header.quaternionZ);
        buffer.putFloat(header.minElevation);
        buffer.putFloat(header.maxElevation);
        buffer.putLong(header.timestamp);
        buffer.putShort(header.scale.length());
        buffer.putShort(header.precision.length());
        buffer.putInt(header.centerOffset);
        // Entries go out in column order, 10 bytes each.
        for (int i = 0; i < header.columnEntries.length; i++) {
        buffer.putShort(header.columnEntries[i].columnIndex);
        buffer.putInt(header.columnEntries[i].offset);
        buffer.putInt(header.columnEntries[i].length);
    }
        buffer.flip();
        channel.position(0);
        channel.write(buffer);
    } catch (Throwable ex) {
        throw sneakyThrow(ex);
    }
   }

    public final void recenter() {
    // The result is K minus the current offset, where K = rowCount / 2 - columnCount, so calling
    // it twice restores the original. With 1000 rows, 200 columns and offset 100, the offset
    // becomes 200, then 100 again.
    header.centerOffset = (header.rowCount / 2) - (header.columnCount + header.centerOffset);
   }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates unchanged. The
    // return type only lets callers write "throw sneakyThrow(ex)", and the method never returns.
    throw (T) thrown;
   }

 }
