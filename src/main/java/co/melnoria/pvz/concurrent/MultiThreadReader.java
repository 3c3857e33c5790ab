/*
 * Opens one scan of an E57 file through the context's reader, analyses it, and then streams its
 * points to a caller across a small fixed pool of worker threads. openScan() reads the scan
 * header, optionally analyses embedded images, runs the reader's analysis with north-finder
 * tolerances, applies user overrides for overlap and axis reversal, then builds the index mapper
 * and the ScanWriter. readPoints() splits the point index range among ScanRangeTask workers, which
 * share this object's reader, mapper and context, and gathers their failures into one exception.
 * close() releases the underlying reader.
 */
package co.melnoria.pvz.concurrent;

import co.melnoria.components.e57pvz.Utils.GpsTime;
import co.melnoria.components.e57pvz.compressor.AbstractCompressorRequest.ImageTypePriority;
import co.melnoria.e57.reader.E57Reader;
import co.melnoria.e57.io.ScanWriter;
import co.melnoria.e57.structs.AnalyzeRequest;
import co.melnoria.e57.structs.AnalyzeResult;
import co.melnoria.e57.structs.Data3D;
import co.melnoria.e57.structs.North;
import co.melnoria.e57.structs.Point;
import co.melnoria.e57.structs.Quaternion;
import co.melnoria.e57.structs.Translation;
import co.melnoria.pvz.concurrent.exception.ClosedE57ReaderException;
import co.melnoria.pvz.concurrent.exception.MultiThreadException;
import co.melnoria.pvz.ImageInfo;
import co.melnoria.pvz.ImageAnalysis;
import co.melnoria.pvz.ImageAnalyzer;
import co.melnoria.pvz.NorthFinderContext;
import co.melnoria.pvz.ExportContext;
import co.melnoria.pvz.ScanIndexMapper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one scan of an E57 file for reading by several worker threads. openScan() must run first:
 * every accessor except getScanWriter() throws ClosedE57ReaderException until it has.
 */
public class MultiThreadReader implements Closeable {

    /**
     * Package-visible so ScanRangeTask workers log through the same logger.
     */
    static final Logger               log = LoggerFactory.getLogger(MultiThreadReader.class);

    /**
     * One instance shared by every worker thread: each ScanRangeTask calls getPoint on it with its
     * own PointQuery.
     */
    final E57Reader                   e57Reader;
    final ExportContext             request;
    private Data3D                    scan;
    private AnalyzeResult             analysis;
    private ImageAnalysis             imageResult;

    private ScanWriter                  scanWriter;

    /**
     * Built at the end of openScan() and read by the workers to remap each point's index into
     * image coordinates.
     */
    ScanIndexMapper                   indexer;

    /**
     * Lowered to the number of available processors by the constructor, so a two-core machine runs
     * two workers and an eight-core one still runs four.
     */
    private int                       threadCount = 4;

    /**
     * Set to true only inside openScan(), once the analysis and the index mapper are in place;
     * checkOpen() tests it.
     */
    private boolean                   opened;

    /**
     * Returns null until openScan() has built the writer; it does not call checkOpen().
     */
    public final ScanWriter getScanWriter() {
        return this.scanWriter;
    }

    public final long getPointCount() {
        checkOpen();
        return scan.getPointCount();
    }

    public final Quaternion getRotation() {
        checkOpen();
        return scan.getPose().getRotation();
    }

    public final Translation getTranslation() {
        checkOpen();
        return scan.getPose().getTranslation();
    }

    public final List<ImageInfo> getImages() {
        checkOpen();
        // Images are only analysed when panorama extraction is requested, so without it this is an
        // empty list rather than null.
        return this.imageResult == null ? Collections.emptyList() : this.imageResult.getImages();
    }

    public final byte[] readImageData(final ImageInfo image) {
        checkOpen();
        return e57Reader.getImageBuffer(image.getIndex(), (int) image.getSize());
    }

    public final North getNorth() {
        checkOpen();
        return analysis.getNorth();
    }

    public final boolean hasImagePixels() {
        return checkImagePixels(true);
    }

    /**
     * With COLOR priority the result is whether the scan has a red colour field; with any other
     * priority it is true only when the scan has no intensity field. The check flag lets
     * openScan() call this before opened is set.
     */
    private boolean checkImagePixels(final boolean check) {
        if (check)
            checkOpen();
        switch (request.imageTypePriority()) {
            case COLOR:
                return scan.getPointFields().getColorRedField();
            default:
                if (!scan.getPointFields().getIntensityField())
                    return true;
        }
        return false;
    }

    public MultiThreadReader(final ExportContext request) {
        final int availableProcessors = Runtime.getRuntime().availableProcessors();
        if (availableProcessors < threadCount) {
            threadCount = availableProcessors;
        }
        this.request = request;

        // Nothing is opened here; the reader stays closed until openScan() runs.
        this.e57Reader = request.je57xreader();
    }

    public final ScanWriter openScan() {
        request.info(log, "mt.opening_scan");
        // Support passing ImageTypePriority param
        e57Reader.setImageColorPriority(request.imageTypePriority().ordinal());
        e57Reader.open(request.getE57Path(), request.getScanIndex());
        this.scan = e57Reader.getData3D();
        request.setScanName(scan.getName());
        if (request.verbose()) {
            request.info(log, "mt.data3d.translation", this.scan.getPose().getTranslation().getX(),
                    this.scan.getPose().getTranslation().getY(),
                    this.scan.getPose().getTranslation().getZ());
            request.info(log, "mt.data3d.rotation", this.scan.getPose().getRotation().getW(),
                    this.scan.getPose().getRotation().getX(),
                    this.scan.getPose().getRotation().getY(), this.scan.getPose().getRotation().getZ());
            request.info(log, "mt.data3d.bounds",
                    this.scan.getIndexBounds().getColumnMinimum(), this.scan.getIndexBounds().getColumnMaximum(), this.scan.getIndexBounds().getRowMinimum(), this.scan.getIndexBounds().getRowMaximum());
            request.info(log, "mt.data3d.color_fields", this.scan.getPointFields().getColorRedField());
            request.info(log, "mt.data3d.intensity_fields", this.scan.getPointFields().getIntensityField());
            request.info(log, "mt.data3d.image_pixel", checkImagePixels(false) ? "color" : "black & white");
        }

        if (request.isExtractPanorama()) {
            if (request.verbose()) {
                request.info(log, "");
                request.info(log, "---");
                request.info(log, "mt.analyzing_images");
            }
            final ImageAnalyzer imageAnalyzer = new ImageAnalyzer(request, scan);
            final ImageAnalysis images = imageAnalyzer.analyze();

            if (images.getImages().isEmpty()) {
                request.info(log, "mt.image2d.not_found");
            } else {
                request.info(log, "mt.image2d.found", images.getImages().size());
            }

            if (this.request.verbose()) {
                request.info(log, "---");
                request.info(log, "");
            }
            this.imageResult = images;
        }

        // For a non-colour priority checkImagePixels() is true only when no intensity field
        // exists, so this warns when black-and-white output was asked for but the scan has no
        // intensity.
        if ((checkImagePixels(false))
                && (ImageTypePriority.BLACK_WHITE.equals(request.imageTypePriority()))) {
            request.warn(log, "mt.image_pixel.priority_intensity.not_found");
        }

        if (request.verbose()) {
            request.info(log, "");
            request.info(log, "---");
            request.info(log, "mt.analyzing_scan");
        }
        // gather details necessary to convert the E57 index into image
        // coordinates
        final AnalyzeRequest analyzeRequest = new AnalyzeRequest();
        // The north-finder tolerances and point choice are copied from the context into the
        // request before the reader analyses the scan.
        final NorthFinderContext finderContext = request.northFinderContext();
        analyzeRequest.setNorthDeltaXTolerance(finderContext.getDeltaXTolerance());
        analyzeRequest.setNorthDeltaZToleranceUp(finderContext.getDeltaZToleranceUp());
        analyzeRequest.setNorthDeltaZToleranceDown(finderContext.getDeltaZToleranceDown());
        analyzeRequest.setNorthPointChoice(finderContext.getPointChoice().getValue());
        AnalyzeResult analysis = e57Reader.analyze(analyzeRequest);

        // A missing north only logs a warning: opening continues, and getNorth() later returns the
        // invalid result.
        if (!analysis.getNorth().isValid()) {
            request.warn(log, "mt.analyze.north.not_found");
        }

        // override any of the result settings with user preferences
        if (request.optEdgeOverlap().isPresent()) {
            // The edge overlap spans both ends of the column range; with a column maximum of 999
            // and an overlap of 10, primary becomes [0, 10] and secondary [989, 999].
            final int lastColumn = (int) scan.getIndexBounds().getColumnMaximum();
            analysis.getEdgeOverlap().getPrimary().setBegin(0);
            analysis.getEdgeOverlap().getPrimary().setEnd(request.optEdgeOverlap().get());
            analysis.getEdgeOverlap().getSecondary().setBegin(lastColumn - request.optEdgeOverlap().get());
            analysis.getEdgeOverlap().getSecondary().setEnd(lastColumn);
        }

        if (request.optMiddleOverlap().isPresent()) {
            // The middle column is found from the column count (maximum + 1). For a maximum of 999
            // the count 1000 is even, buffer is 1 and middle is 499; for 1000 the count 1001 is
            // odd and middle is 500. Primary then ends at middle and secondary starts one column
            // after it, each spanning the overlap width.
            final int width = (int) scan.getIndexBounds().getColumnMaximum();
            final int buffer = ((width + 1) % 2 == 0 ? 1 : 0);
            final int middle = ((width + 1) / 2) - buffer;
            analysis.getMiddleOverlap().getPrimary().setBegin(middle - request.optMiddleOverlap().get());
            analysis.getMiddleOverlap().getPrimary().setEnd(middle);
            analysis.getMiddleOverlap().getSecondary().setBegin(middle + 1);
            analysis.getMiddleOverlap().getSecondary().setEnd(middle + 1 + request.optMiddleOverlap().get());
        }

        if (request.optReverseX().isPresent()) {
            analysis.setReverseX(request.optReverseX().get());
        }

        if (request.optReverseY().isPresent()) {
            analysis.setReverseY(request.optReverseY().get());
        }

        if (request.verbose()) {
            if (analysis.getNorth().isValid()) {
                request.info(log, "mt.analyze.north",
                        analysis.getNorth().getRowIndex(),
                        analysis.getNorth().getColumnIndex(),
                        analysis.getNorth().getCartesianX(),
                        analysis.getNorth().getCartesianY(),
                        analysis.getNorth().getCartesianZ());
            }
            request.info(log, "mt.analyze.elevation",
                    analysis.getElevationRange().getMinimum(),
                    analysis.getElevationRange().getMaximum(),
                    analysis.getElevationRange().getTopEdge(),
                    analysis.getElevationRange().getBottomEdge());
            request.info(log, "mt.analyze.overlap", "Edge  ", formatPadded("5", analysis.getEdgeOverlap().getPrimary().getBegin()),
                    formatPadded("5", analysis.getEdgeOverlap().getPrimary().getEnd()),
                    formatPadded("5", analysis.getEdgeOverlap().getSecondary().getBegin()),
                    formatPadded("5", analysis.getEdgeOverlap().getSecondary().getEnd()),
                    request.optEdgeOverlap().isPresent() ? " *" : "");
            request.info(log, "mt.analyze.overlap", "Middle", formatPadded("5", analysis.getMiddleOverlap().getPrimary().getBegin()),
                    formatPadded("5", analysis.getMiddleOverlap().getPrimary().getEnd()),
                    formatPadded("5", analysis.getMiddleOverlap().getSecondary().getBegin()),
                    formatPadded("5", analysis.getMiddleOverlap().getSecondary().getEnd()),
                    request.optMiddleOverlap().isPresent() ? " *" : "");
            request.info(log, "mt.analyze.reverse", "X", analysis.isReverseX(), request.optReverseX().isPresent() ? " *" : "");
            request.info(log, "mt.analyze.reverse", "Y", analysis.isReverseY(), request.optReverseY().isPresent() ? " *" : "");
        }

        // initialize the coordinate space mapper
        this.analysis = analysis;
        // The mapper takes the final analysis, so it must be built after all the user overrides
        // above have been applied.
        this.indexer = new ScanIndexMapper(scan, analysis, request.indexFlags());
        // Set before the writer is built because getTranslation() and getRotation() below call
        // checkOpen() and would throw otherwise.
        this.opened = true;

        // The writer gets the mapper's image size, the scan's pose and elevation range, and the
        // scan date converted from GPS time to milliseconds since the Java epoch.
        this.scanWriter = new ScanWriter(
                request.scanType(),
                indexer.getWidth(), indexer.getHeight(),
                GpsTime.getMillisSinceJavaEpoch(scan.getDate().getValue()),
                getTranslation(), getRotation(),
                analysis.getElevationRange(),
                request.scale(), request.precision());

        // Recentering happens when reverseY and regularY agree, both true or both false; when they
        // differ the writer is left as built and inverted stays false.
        boolean inverted = false;

        // recenter if Y-axis seems to be flipped
        if (analysis.isReverseY() && analysis.isRegularY()) {
            scanWriter.recenter();
            inverted = true;
        } else if (!analysis.isReverseY() && !analysis.isRegularY()) {
            inverted = true;
            scanWriter.recenter();
        }

        if (request.verbose()) {
            request.info(log, "mt.analyze.image",
                    indexer.getWidth(), indexer.getHeight(),
                    scanWriter.getHeader().getDepth(),
                    inverted);
            request.info(log, "---");
            request.info(log, "");
        }

        request.info(log, "mt.point_cloud.found", scan.getPointCount());

        return scanWriter;
    }

    public final void readPoints(final Consumer<Point> pointConsumer) {
        checkOpen();
        // Each worker gets an equal stride and the last one also takes the remainder: 10 points
        // over 4 threads gives ranges [0,2), [2,4), [4,6) and [6,10). With fewer points than
        // threads the stride is 0 and only the last range holds any points.
        final long stride = getPointCount() / threadCount;
        // A new pool is created on every call and shut down before the method returns.
        final ExecutorService pool = Executors.newFixedThreadPool(threadCount, new NamedThreadFactory("worker-%1$02d"));
        final List<Future<?>> tasks = new ArrayList<>();
        request.debug(log, "mt.spawning", threadCount);
        for (int i = 0; i < threadCount; i++) {
            final long start = stride * i;
            final long end = (i == threadCount - 1) ? getPointCount() : start + stride;
            tasks.add(pool.submit(new ScanRangeTask(this, start, end, pointConsumer)));
        }

        request.debug(log, "mt.spawn", threadCount);
        final MultiThreadException thrown = new MultiThreadException();
        // Every future is awaited even after one fails, so all workers have finished before
        // anything is thrown; each failure, such as a worker's RuntimeException wrapped by the
        // future, becomes one cause.
        for (final Future<?> future : tasks) {
            try {
                future.get();
            } catch (final Exception e) {
                request.error(log, "mt.thread_error", e);
                thrown.addCause(e);
            }
        }
        // All tasks have completed by this point, so this only releases the pool's threads.
        pool.shutdownNow();
        if (thrown.getCauseCount() > 0) {
            // Thrown from a method with no throws clause, so MultiThreadException is unchecked;
            // callers see every worker failure at once through its causes.
            throw thrown;
        }
    }

    @Override
    public void close() {
        // The reader is closed only while it is open. opened is never reset, so accessors still
        // pass checkOpen() after close().
        if (e57Reader.isOpen()) {
            request.info(log, "mt.closing_scan");
            this.e57Reader.close();
        }
    }

    /**
     * Right-aligns the value in a field of the given width, so ("5", 42) gives "   42" and keeps
     * the overlap columns lined up in the log.
     */
    private static String formatPadded(final String padding, final long value) {
        return String.format("%" + padding + "d", value);
    }

    private void checkOpen() {
        if (!opened) {
            throw new ClosedE57ReaderException();
        }
    }

}
