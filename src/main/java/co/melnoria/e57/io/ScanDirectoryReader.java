/*
 * Lists a directory for files ending in .e57, reads each file's root, and validates every Data3D
 * entry it declares. Control runs scanDirectory, then scanFile, then validateScan, and every
 * outcome lands in the caller's ScanResults, either as a valid scan or as an InvalidScan with a
 * reason. A failure in one file is recorded rather than thrown, so the other files are still read.
 * Only a failure to list the directory escapes, as E57IOException.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.exception.E57IOException;
import co.melnoria.e57.reader.E57Reader;
import co.melnoria.e57.structs.Root;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class ScanDirectoryReader {

        private String extension = ".e57";

        private E57Reader reader;

        /**
         * A null source falls back to a new default E57Reader.
         */
        public ScanDirectoryReader(E57Reader source) {
            if (source == null) {
                reader = new E57Reader();
            } else {
                reader = source;
            }
        }

        public final void scanDirectory(ScanResults results, Path directoryPath) {
        // Only checked when assertions are enabled.
        assert results != null;
        // The listing is not recursive, so files in subdirectories are not visited.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directoryPath)) {
            {
  for (Path path : directoryStream) {
                // The name is lower-cased before matching, so "SCAN.E57" is accepted.
                if (Files.isRegularFile(path) && path.getFileName().toString().toLowerCase().endsWith(extension)) {
                    scanFile(results, path);
                }
            }
}
        } catch (IOException ex) {
            throw new E57IOException(ex);
        }
 }

        public final void scanFile(ScanResults results, Path path, int... listeners) {
        Root root;
        try {
            root = reader.readRoot(path);
        } catch (Exception e) {
            results.addInvalidScan(new ScanRef(path), ScanInvalidState.ROOT_EXCEPTION, e);
            return;
        }
        if (root.getData3DSize() > 0) {
            // Each entry gets its own ScanRef, so a size of 3 yields scans at indexes 0, 1 and 2.
            for (int iter = 0, end = (int)(root.getData3DSize()); iter < end; iter++) {
                ScanRef scan = new ScanRef(path);
                scan.index = iter;
                validateScan(results, scan);
            }
        } else {
            // A root with no Data3D entries is recorded as a single invalid scan with index -1.
            results.addInvalidScan(new ScanRef(path), ScanInvalidState.ROOT_ZERO_DATA_3D_SIZE);
        }
}

        /**
         * The checks run in order and the first failure decides the reason. A scan whose column
         * minimum exceeds its maximum is PARTIAL even if it also lacks fields.
         */
        private void validateScan(ScanResults results, ScanRef scan) {
        try {
            scan.data3D = reader.readData3D(scan.path, scan.index);
            if (scan.data3D.getIndexBounds().getColumnMinimum() > scan.data3D.getIndexBounds().getColumnMaximum()) {
                results.addInvalidScan(scan, ScanInvalidState.PARTIAL);
                return;
            }
            if (!scan.data3D.getPointFields().getRowIndexField() || !scan.data3D.getPointFields().getColumnIndexField()) {
                results.addInvalidScan(scan, ScanInvalidState.MISSING_INDEXES);
                return;
            }
            // Either coordinate set is enough. X and Y without Z still passes if range, azimuth
            // and elevation are all present.
            if ((!scan.data3D.getPointFields().getCartesianXField() || !scan.data3D.getPointFields().getCartesianYField() || !scan.data3D.getPointFields().getCartesianZField()) &&
                    (!scan.data3D.getPointFields().getSphericalRangeField() || !scan.data3D.getPointFields().getSphericalAzimuthField() || !scan.data3D.getPointFields().getSphericalElevationField())) {
                results.addInvalidScan(scan, ScanInvalidState.MISSING_COORDS);
                return;
            }
            // Only the red field stands for colour here; a scan with either red or intensity
            // passes.
            if (!scan.data3D.getPointFields().getColorRedField() && !scan.data3D.getPointFields().getIntensityField()) {
                results.addInvalidScan(scan, ScanInvalidState.MISSING_PIXEL_STYLE);
                return;
            }
            results.addScan(scan);
        } catch (Exception e) {
            // If readData3D itself throws, data3D stays null on the recorded scan; later failures
            // keep the Data3D that was read.
            results.addInvalidScan(scan, ScanInvalidState.DATA3D_EXCEPTION, e);
        }
 }

 }
