/*
 * Reusable argument holder for the native get_point call. E57Reader.getPoint passes the
 * package-private index, pointer and error directly. Every call overwrites the same Point, so copy
 * its values before the next query.
 */
package co.melnoria.e57.reader;

import co.melnoria.e57.structs.Point;
import co.melnoria.e57.structs.Response;

import com.jniwrapper.Pointer;
import com.jniwrapper.UInt64;

public final class PointQuery {
  UInt64 index = new UInt64();
  private Point point = new Point();
  /**
   * The pointer is bound once to this query's Point, so the native side always writes into that
   * same instance.
   */
  Pointer pointRef = new Pointer(point);
  Response error = new Response();

  public final void setIndex(long indexValue) {
    this.index.setValue(indexValue);
  }

  public final Point getPoint() {
    return point;
  }

  public final Response getError() {
    return error;
  }
}
