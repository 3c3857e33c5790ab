/*
 * Collects encoded point records into in-memory blocks, then writes each block gzip-compressed
 * into a file after the header's data offset. writePoint puts a record in the block chosen by the
 * point's row index, at byte columnIndex·recordSize. writeFile stores each block's file offset and
 * compressed length in the matching column entry, then lets the ScanWriter write its own part.
 * Every writePoint call must finish before writeFile.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.io.block.DataBlock;
import co.melnoria.e57.io.block.MemoryBlock;
import co.melnoria.e57.structs.Point;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class PointWriter {
  private ScanWriter scanWriter;
  private final DataBlock[] blocks;
  private int blockSize;
  private int recordSize;

  public PointWriter(ScanWriter scanWriter) {
    this.scanWriter = scanWriter;
    // The array length comes from the header's column count, but writePoint indexes it by the
    // point's row index.
    this.blocks = new DataBlock[scanWriter.getHeader().getColumnCount()];
    this.recordSize = scanWriter.getHeader().getRecordSize();
    this.blockSize = scanWriter.getHeader().getRowCount() * this.recordSize;
  }

  public final void writePoint(Point point) {
    final DataBlock block;
    // The lock covers only lookup and creation, so two threads cannot install separate blocks for
    // the same index. The block write itself runs outside the lock.
    synchronized (blocks) {
      if (blocks[point.getRowIndex()] == null) {
        block = new MemoryBlock(blockSize);
        blocks[point.getRowIndex()] = block;
      } else {
        block = blocks[point.getRowIndex()];
      }
    }
    ByteBuffer buf = scanWriter.encodePoint(point);
    try {
      // For example, a recordSize of 16 and column 3 put the record at byte 48 of the block.
      block.write(buf, point.getColumnIndex() * this.recordSize);
    } catch (IOException e) {
      throw new RuntimeException("Error writing point " + point.toString(), e);
    }
  }

  public final void writeFile(Path filePath) {
    int blockPos = scanWriter.getHeader().getDataOffset();
    try (SeekableByteChannel fs = Files.newByteChannel(filePath, StandardOpenOption.CREATE,
        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
    ){
      for (int idx=0; idx < blocks.length; idx++) {
        ColumnEntry p = scanWriter.getColumnEntry(idx);
        if (blocks[idx] != null) {
          // Offsets accumulate from the data offset. With an offset of 1024 and a 300-byte first
          // block, the next block starts at 1324. Indices that have no block get no offset and
          // take up no space.
          p.offset = blockPos;
          // Compress data stream
          ExposedByteArrayStream compressorBuffer = GzipPointCompressor.compress(blocks[idx]);
          fs.position(blockPos);
          // The exposed buffer can be longer than the compressed data, so only size() bytes are
          // written.
          fs.write(ByteBuffer.wrap(compressorBuffer.toByteArray(), 0, compressorBuffer.size()));
          p.length = compressorBuffer.size();
          blockPos += p.length;
        }
      }
      // This runs after the loop, so every column entry already holds its offset and length.
      scanWriter.write(fs);
    } catch (IOException e) {
      throw new RuntimeException("Error writing point data stream", e);
    }
  }
}
