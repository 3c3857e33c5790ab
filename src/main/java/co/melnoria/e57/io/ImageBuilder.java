/*
 * Paints scan points into an RGB raster, one pixel per point at (columnIndex, rowIndex), and saves
 * the raster as a JPEG. If a gamma is given, each colour channel goes through a 256-entry lookup
 * table instead of the point's packed ARGB value. All setPixel calls must come before writeJpeg.
 */
package co.melnoria.e57.io;

import co.melnoria.e57.structs.Point;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class ImageBuilder {
  private BufferedImage image;
  private int[] gammaTable;

  /**
   * Passing a null colorGamma leaves gammaTable null, so setPixel copies colours unchanged.
   */
  public ImageBuilder(int scanImageWidth, int scanImageHeight, Double colorGamma) {
    this.image = new BufferedImage(scanImageWidth, scanImageHeight, BufferedImage.TYPE_INT_RGB);
    if (Objects.nonNull(colorGamma)) {
      buildGammaTable(colorGamma);
    }
  }

  private void buildGammaTable(double gamma) {
    double oneOverGamma = 1.0 / gamma;
    gammaTable = new int[256];
    for (int i = 0; i < gammaTable.length; i++) {
      // Values are truncated toward zero. For gamma 2.2, i=128 gives 255·0.502^0.4545 ≈ 186.4,
      // which becomes 186. The ends stay fixed: 0 maps to 0 and 255 maps to 255.
      gammaTable[i] = (int) (255.0 * Math.pow(i / 255.0, oneOverGamma));
    }
  }

  public final void setPixel(Point point) {
    try {
      if (gammaTable == null) {
        image.setRGB(point.getColumnIndex(), point.getRowIndex(), point.getArgb());
      } else {
        // Alpha is forced opaque. Each channel value is used as a table index, so it must lie in
        // 0–255.
        image.setRGB(point.getColumnIndex(), point.getRowIndex(),
            0xFF000000
                | (gammaTable[point.getColorRed()] & 0xFF) << 16
                | (gammaTable[point.getColorGreen()] & 0xFF) << 8
                |  gammaTable[point.getColorBlue()] & 0xFF
        );
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // setRGB signals coordinates outside the image with this exception, which is rethrown here
      // with the point's details.
      throw new RuntimeException("Pixel image index out of bounds: " + point.toString());
    }
  }

  public final void writeJpeg(Path imagePath, int quality) {
    ImageWriter writer = null;
    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(imagePath));
        ImageOutputStream imageOut = ImageIO.createImageOutputStream(out)) {
      // Takes the first registered JPEG writer. next() throws NoSuchElementException if none
      // exists.
      writer = ImageIO.getImageWritersByFormatName("jpg").next();
      ImageWriteParam myImageWriteParam = writer.getDefaultWriteParam();
      myImageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // The percentage quality is scaled to ImageWriteParam's 0.0–1.0 range, so 85 becomes 0.85.
      myImageWriteParam.setCompressionQuality(quality / 100.0f);
      writer.setOutput(imageOut);
      writer.write(null, new IIOImage(image, null, null), myImageWriteParam);
    } catch (IOException e) {
      throw new RuntimeException("Error writing image to disk", e);
    } finally {
      // The writer is disposed even when writing fails. The streams themselves are closed by
      // try-with-resources.
      if (writer != null) {
        writer.dispose();
      }
    }
  }

}
