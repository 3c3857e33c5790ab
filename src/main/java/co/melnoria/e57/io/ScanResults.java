/*
 * Collects the outcome of directory scanning in two lists, one of valid scans and one of invalid
 * scans. ScanDirectoryReader fills it through the add methods. Both lists are plain ArrayLists
 * with no locking, and the getters hand out the lists themselves rather than copies.
 */
package co.melnoria.e57.io;

import java.util.ArrayList;
import java.util.List;

public class ScanResults {

                private final List<ScanRef> scans = new ArrayList<>();
                private final List<InvalidScan> invalidScans = new ArrayList<>();


                public ScanResults() {
                }



    /**
     * Returns the live list, so any change the caller makes alters these results.
     */
    public final List<ScanRef> getScans() {
                    return this.scans;
                }

    public final List<InvalidScan> getInvalidScans() {
                    return this.invalidScans;
                }

    /**
     * Counts only valid scans; invalid ones are ignored here.
     */
    public final int size() {
      return this.scans.size();
    }

    /**
     * True even when invalid scans were recorded, as long as no scan passed.
     */
    public final boolean isEmpty() {
      return this.scans.isEmpty();
    }

                 public final void addScan(ScanRef scan) {
                    {
                   this.scans.add(scan);
                    }
                }

                 public final void addInvalidScan(ScanRef scan, ScanInvalidState reason) {
                 {
                   this.invalidScans.add(new InvalidScan(scan, reason));
                   }
                }

                 public final void addInvalidScan(ScanRef scan, ScanInvalidState reason, Throwable cause) {
                  {
                   this.invalidScans.add(new InvalidScan(scan, reason, cause));
                 }
               }

              }
