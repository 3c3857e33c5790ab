/*
 * Reads one half-open range [start, end) of point indices from the shared E57 reader on a worker
 * thread, remaps each point through the shared index mapper and hands it to the consumer. Each
 * task owns its PointQuery but shares the reader, mapper and consumer with the other tasks, so the
 * consumer is called from several threads at once, in no fixed order across ranges. A reader error
 * stops the task with a RuntimeException, which readPoints() collects through the task's future.
 */
package co.melnoria.pvz.concurrent;

import co.melnoria.components.e57pvz.Utils;
import co.melnoria.e57.reader.PointQuery;
import co.melnoria.e57.structs.Point;

import java.util.function.Consumer;

final class ScanRangeTask implements Runnable {

    private PointQuery          pointReader;
    private Consumer<Point>     consumer;
    private long                start, end;
    private int                 count, reportInterval, readCount;

    private MultiThreadReader   reader;

    public ScanRangeTask(final MultiThreadReader reader, final long start, final long end, final Consumer<Point> consumer) {
        this.reader = reader;
        this.pointReader = new PointQuery();

        this.start = start;
        this.end = end;
        // The number of points in the range. For 1000 points, progress is logged every 100 reads.
        // Ranges under 10 points log no progress.
        this.count = (int) (end - start);
        this.reportInterval = count / 10;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        long timeStart = System.currentTimeMillis();
        for (long i = start; i < end; i++) {
            this.readCount++;
            // readCount starts counting at 1, so with an interval of 100 the first report comes
            // after the 100th read.
            if (reportInterval > 0 && (readCount % reportInterval) == 0) {
                reader.request.debug(MultiThreadReader.log, "mt.thread.read",
                        Utils.percentage(this.count, this.readCount), this.readCount);
            }
            pointReader.setIndex(i);

            reader.e57Reader.getPoint(pointReader);

            // Check the data state
            if (pointReader.getError().getCode() > 0)
                throw new RuntimeException(pointReader.getError().getMessage());

            final Point point = pointReader.getPoint();
            consumer.accept(reader.indexer.remapIndex(point));
        }

        reader.request.debug(MultiThreadReader.log, "mt.thread.read.total",
                Utils.percentage(this.count, this.readCount), this.readCount, System.currentTimeMillis() - timeStart);

    }
}
