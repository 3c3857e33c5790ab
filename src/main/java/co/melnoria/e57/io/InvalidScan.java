/*
 * Wraps a scan that failed validation, delegating path, index and Data3D to the wrapped ScanRef
 * while adding a reason and an optional cause. It is built through ScanRef's package-private
 * marker constructor, so its own inherited fields stay at their defaults.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.structs.Data3D;

import java.nio.file.Path;

 public class InvalidScan extends ScanRef {

  private ScanRef scan;
  private ScanInvalidState reason;
  private Throwable cause;

  @Override
  public final Path getPath() {
      return scan.getPath();
 }

  @Override
  public final int getIndex() {
      return scan.getIndex();
 }

  @Override
  public final Data3D getData3D() {
      return scan.getData3D();
 }

  public final ScanInvalidState getReason() {
      return this.reason;
 }

  /**
   * Null when the two-argument constructor was used.
   */
  public final Throwable getCause() {
      return this.cause;
 }

  public InvalidScan(ScanRef scan, ScanInvalidState reason) {
   super((byte) 0);
   {
        this.scan = scan;
        this.reason = reason;
    }
 }

  public InvalidScan(ScanRef scan, ScanInvalidState reason, Throwable cause) {
  this(scan, reason);
   this.cause = cause;
 }

        @Override
  public String toString() {
   {
    // Reads the wrapped scan's fields, not the inherited ones, which stay unset; path and data3D
    // are left out when null, and cause is never printed.
    return new StringBuilder().append("InvalidScan [").append(scan.path !=null ? new StringBuilder().append("path=").append(scan.path).append(", ").toString() : "").append("index=").append(scan.index).append(", ").append(scan.data3D !=null ? new StringBuilder().append("data3D=").append(scan.data3D).append(", ").toString() : "").append(reason !=null ? new StringBuilder().append("reason=").append(reason).toString() : "").append("]").toString();
   }
 }

}
