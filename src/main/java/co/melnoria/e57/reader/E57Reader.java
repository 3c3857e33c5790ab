/*
 * Java binding over functions of the native reader library, each looked up by name once in the
 * constructor from the library that ReaderLibrary loads. Most methods pass a fresh Response as the
 * return slot, along with pointers to structs that the native side fills in place. They throw
 * E57Exception when the response code is positive. Methods without a path argument work on
 * whatever scan the native side holds from open, so open comes first. isOpenFlag serves both as a
 * Java-side flag and as the return slot for is_open.
 */
package co.melnoria.e57.reader;

import co.melnoria.e57.exception.E57Exception;
import co.melnoria.e57.structs.AnalyzeRequest;
import co.melnoria.e57.structs.AnalyzeResult;
import co.melnoria.e57.structs.Data3D;
import co.melnoria.e57.structs.Image2D;
import co.melnoria.e57.structs.Response;
import co.melnoria.e57.structs.Root;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Int64;
import com.jniwrapper.Int8;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.UInt64;

import java.nio.file.Path;

public class E57Reader extends ReaderLibrary {

  private final Function cpuIdFunction;
  private final Function openFunction;
  private final Function isOpenFunction;
  private final Function closeFunction;
  private final Function analyzeFunction;
  private final Function findNorthFunction;
  private final Function getRootFunction;
  private final Function getData3DFunction;
  private final Function getPointFunction;
  private final Function readRootFunction;
  private final Function readData3DFunction;
  private final Function getImage2DCountFunction;
  private final Function getImage2DFunction;
  private final Function getImageVisualRepFunction;
  private final Function getImagePinholeRepFunction;
  private final Function getImageSphericalRepFunction;
  private final Function getImageCylindricalRepFunction;
  private final Function getImageBufferFunction;
  private final Function setImageColorPriorityFunction;

  /** Shared error status */
  private Response errorStatus = new Response();
  /**
   * Set true after a successful open and false by close. isOpen overwrites it with the native
   * answer, and getPoint refuses to run while it is false.
   */
  private Bool isOpenFlag = new Bool();

  public E57Reader() {
    cpuIdFunction = je57Library.getFunction("cpu_id");
    openFunction = je57Library.getFunction("open");
    isOpenFunction = je57Library.getFunction("is_open");
    closeFunction = je57Library.getFunction("close");
    analyzeFunction = je57Library.getFunction("analyze");
    findNorthFunction = je57Library.getFunction("find_north");
    getRootFunction = je57Library.getFunction("get_root");
    getData3DFunction = je57Library.getFunction("get_data_3D");
    getPointFunction = je57Library.getFunction("get_point");
    readRootFunction = je57Library.getFunction("read_root");
    readData3DFunction = je57Library.getFunction("read_data_3D");
    getImage2DCountFunction = je57Library.getFunction("get_image_2D_count");
    getImage2DFunction = je57Library.getFunction("get_image_2D");
    getImageVisualRepFunction = je57Library.getFunction("get_image_visual_rep");
    getImagePinholeRepFunction = je57Library.getFunction("get_image_pinhole_rep");
    getImageSphericalRepFunction = je57Library.getFunction("get_image_spherical_rep");
    getImageCylindricalRepFunction = je57Library.getFunction("get_image_cylindrical_rep");
    getImageBufferFunction = je57Library.getFunction("get_image_buffer");
    setImageColorPriorityFunction = je57Library.getFunction("set_image_color_priority");
  }

  public final void open(Path path, int scanIndex) {
    // The path is sent as an absolute ANSI string, and scanIndex chooses the scan. errorStatus is
    // reused across calls on this instance.
    openFunction.invoke(errorStatus, new Pointer(new AnsiString(path.toAbsolutePath().toString())), new Int32(scanIndex));
    // Codes of zero or below count as success. Only positive codes throw, here and in every other
    // status check.
    if (errorStatus.getCode() > 0) {
      throw new E57Exception(errorStatus.getMessage());
    }
    isOpenFlag.setValue(true);
  }

  public final boolean isOpen() {
    // The native result lands in the shared flag, so later getPoint checks follow the native
    // state.
    isOpenFunction.invoke(isOpenFlag);
    return isOpenFlag.getValue();
  }

  public final void close() {
    // The flag is cleared whatever the native close reports.
    closeFunction.invoke(new Pointer.Void());
    isOpenFlag.setValue(false);
  }

  public final AnalyzeResult analyze(AnalyzeRequest analyzeRequest) {
    AnalyzeResult analyzeResult = new AnalyzeResult();
    Response analyzeStatus = new Response();
    // Request and result go by pointer, and analyzeResult is filled in place.
    analyzeFunction.invoke(analyzeStatus, new Parameter[] {new Pointer(analyzeRequest), new Pointer(analyzeResult)});
    if (analyzeStatus.getCode() > 0) {
      throw new E57Exception(analyzeStatus.getMessage());
    }
    return analyzeResult;
  }

  public final Data3D getData3D() {
    Response getData3DStatus = new Response();
    Data3D data3D = new Data3D();
    // get_data_3D takes no path, so it reads from the scan opened earlier.
    getData3DFunction.invoke(getData3DStatus, new Parameter [] {new Pointer(data3D)});
    if (getData3DStatus.getCode() > 0) {
      throw new E57Exception(getData3DStatus.getMessage());
    }
    // Limit structs for missing fields are released before the result is returned.
    return releaseUnused(data3D);
  }

  /**
   * Retrieve a point into the query's point structure.
   *
   * @param query {@link PointQuery} object configured with the index of the requested point;
   *              the {@link co.melnoria.e57.structs.Point} structure is owned by {@link PointQuery},
   *              after the call the caller can read the point value through it.
   */
  public final void getPoint(PointQuery query) {
    // This is the only guard. The native status lands in query.error and is not checked here, so
    // callers read it through query.getError().
    if (!isOpenFlag.getValue()) {
      throw new E57Exception("Reader is closed");
    }
    // Retrieves point
    getPointFunction.invoke(query.error, query.index, query.pointRef);
  }

  /**
   * Works from a path alone, independent of open/close.
   */
  public final Root readRoot(Path path) {
    Response readFileStatus = new Response();
    Root root = new Root();
    readRootFunction.invoke(readFileStatus, new Parameter[] {
        new Pointer(new AnsiString(path.toAbsolutePath().toString())),
        new Pointer(root)
    });
    if (readFileStatus.getCode() > 0) {
      throw new E57Exception(readFileStatus.getMessage());
    }
    return root;
  }

  /**
   * Read scan data_3D of the given file; scanIndex is passed to the native reader.
   */
  public final Data3D readData3D(Path path, int scanIndex) {
    Response readFileStatus = new Response();
    Data3D data3D = new Data3D();
    readData3DFunction.invoke(readFileStatus, new Parameter[] {
        new Pointer(new AnsiString(path.toAbsolutePath().toString())),
        new Int32(scanIndex),
        new Pointer(data3D)
    });
    if (readFileStatus.getCode() > 0) {
      throw new E57Exception(readFileStatus.getMessage());
    }
    return releaseUnused(data3D);
  }

  public final long getImage2DCount() {
    Int64 count = new Int64();
    // The count comes back in an Int64 return slot, with no status check.
    getImage2DCountFunction.invoke(count);
    return count.getValue();
  }

  public final Image2D getImage2D(int index) {
    Response status = new Response();
    Image2D image2D = new Image2D();
    // The index is widened to UInt64, and image2D is filled in place.
    getImage2DFunction.invoke(status, new Parameter[] {
        new UInt64(index),
        new Pointer(image2D)
    });
    if (status.getCode() > 0) {
      throw new E57Exception(status.getMessage());
    }
    return image2D;
  }

  public final byte[] getImageBuffer(int cameraImageIndex, int bufferSize) {
    Response status = new Response();
    // Only the index and a pointer are passed, never bufferSize, so the caller's size must cover
    // the image's bytes.
    PrimitiveArray buffer = new PrimitiveArray(Int8.class, bufferSize);
    getImageBufferFunction.invoke(status, new Parameter [] {
        new UInt64(cameraImageIndex),
        new Pointer(buffer)
    });
    if (status.getCode() > 0) {
      throw new E57Exception(status.getMessage());
    }
    return buffer.getBytes();
  }

  /**
   * Returns the native boolean result and never throws.
   */
  public final boolean setImageColorPriority(int priority) {
    Bool status = new Bool();
    setImageColorPriorityFunction.invoke(status, new Parameter[] { new Int32(priority) });
    return status.getValue();
  }

  /**
   * Whether the index-th image of the open scan (as in getImage2D) has a pinhole representation.
   */
  public final boolean hasImagePinholeRep(int index) {
    Bool present = new Bool();
    getImagePinholeRepFunction.invoke(present, new Parameter[] { new UInt64(index) });
    return present.getValue();
  }

  /**
   * Same call pattern as hasImagePinholeRep, for the spherical representation.
   */
  public final boolean hasImageSphericalRep(int index) {
    Bool present = new Bool();
    getImageSphericalRepFunction.invoke(present, new Parameter[] { new UInt64(index) });
    return present.getValue();
  }

  /**
   * Releases the colour limits when the red-colour field is absent, checking red only, and the
   * intensity limits when intensity is absent. Callers must not read released limits.
   */
  private static Data3D releaseUnused(Data3D data3D) {
    if (!data3D.getPointFields().getColorRedField()) {
      data3D.getColorLimits().release();
    }
    if (!data3D.getPointFields().getIntensityField()) {
      data3D.getIntensityLimits().release();
    }
    return data3D;
  }

}
