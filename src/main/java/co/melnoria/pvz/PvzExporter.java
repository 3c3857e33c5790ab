/*
 * Exports one scan. Points streamed from a MultiThreadReader go to a PointWriter for the pvz file
 * and to an ImageBuilder for a JPEG, and progress is logged about every tenth of the points. Both
 * files are then written at once on two pool threads. If panorama extraction is on and the scan
 * has images, either six cube faces are merged into one equirectangular image shifted by a north
 * offset, or each image is written on its own. Failures after reading are gathered and thrown
 * together as one MultiThreadException, and the reader is closed in every case.
 */
package co.melnoria.pvz;

import co.melnoria.components.e57pvz.Utils;
import co.melnoria.components.e57pvz.data.E57FileContext;
import co.melnoria.components.e57pvz.i18n.Messages;
import co.melnoria.components.geometry.GeometryUtils;
import co.melnoria.components.imaging.panorama.CubemapConverter;
import co.melnoria.components.imaging.panorama.PanoramaWriter;
import co.melnoria.e57.exception.E57Exception;
import co.melnoria.e57.io.ImageBuilder;
import co.melnoria.e57.io.PointWriter;
import co.melnoria.e57.io.ScanWriter;
import co.melnoria.e57.structs.North;
import co.melnoria.e57.structs.Quaternion;
import co.melnoria.e57.structs.Translation;
import co.melnoria.pvz.concurrent.MultiThreadReader;
import co.melnoria.pvz.concurrent.NamedThreadFactory;
import co.melnoria.pvz.concurrent.exception.MultiThreadException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is responsible to create the pvz and pano images
 */
public class PvzExporter {
	
	private static final Logger logger = LoggerFactory.getLogger(PvzExporter.class);
	
	public final void exportScan(E57FileContext context) {
		
		// Shared by all reader callbacks. Every access inside the callback holds its monitor, so
		// the increment and the modulo check see the same count.
		ProgressCounter progress = new ProgressCounter(this);
		AtomicInteger invalid	= new AtomicInteger(),
					  inRange	= new AtomicInteger();
		
		MultiThreadReader reader	= new MultiThreadReader(context);
		try {
			ScanWriter        writer	= reader.openScan();
			// Preview gamma follows the data: the color value when the scan has image pixels,
			// otherwise the black-and-white one.
			ImageBuilder      builder	= new ImageBuilder(writer.getHeader().getWidth(), writer.getHeader().getHeight(), 
												reader.hasImagePixels() ? context.gammaCorrectionColor() 
														: context.gammaCorrectionBlackAndWhite());
			PointWriter       pwriter	= new PointWriter(reader.getScanWriter());
			
			final int cnt   = (int)reader.getPointCount();
			// Logging interval is a tenth of the points, at least 1. For 1,000,000 points that is
			// every 100,000; for 5 points every point is logged.
			final int stp   = Math.max(1, cnt / 10);
			// Pad width is the length of the total as MessageFormat renders it, so running counts
			// right-align. A total rendered as 1,234,567 gives %9s.
			final String pf = "%"+MessageFormat.format("{0}", cnt).length()+"s";
			
			reader.readPoints(point -> {
				synchronized (progress) {
					progress.increment();
					if (progress.getCount()  % stp == 0) {
						context.info(logger, "pvz.point_cloud.read", Utils.percentage(cnt, progress.getCount()), 
								String.format(pf, MessageFormat.format("{0}", progress.getCount())));
					}
				}
				
				// Points with a negative row index are not written and only add to inRange.
				if (point.getRowIndex() >= 0) {
					// Only points whose Cartesian invalid state is 0 reach the pvz writer and the
					// image; the others add to invalid.
					if (point.getCartesianInvalidState() == 0) {
						pwriter.writePoint(point);
						builder.setPixel(point);
					}
					else {
						invalid.incrementAndGet();
					}
				}
				else {
					inRange.incrementAndGet();
				}
			});
		
			context.info(logger, "pvz.point_cloud.read.total", progress.getCount());
			
			if (context.verbose()) {
				context.info(logger, "pvz.point_cloud.invalid.total", invalid.get());
			}
			
			// Two threads let the pvz file and the JPEG be written in parallel from the fully
			// filled writer and builder.
			ExecutorService svc = Executors.newFixedThreadPool(2, new NamedThreadFactory("finalizer-%1$02d"));
			Path pvz	= context.getPvzPath();
			Path img	= context.getImagePath();
			
			Future<?> pvzFuture = svc.submit(() -> {
				pwriter.writeFile(pvz);
				context.info(logger, "pvz.asset.created", pvz.toString());
			});
			
			Future<?> imageFuture = svc.submit(() -> {
				builder.writeJpeg(img, context.imageCompressionQuality());
				context.info(logger, "pvz.asset.created", img.toString());
			});
			
			final List<Exception> excps = new ArrayList<>();
			
			// Each get is wrapped on its own, so a failure in one asset is recorded and the other
			// is still awaited.
			try {
				imageFuture.get();
			}
			catch(Exception e) {
				excps.add(new RuntimeException(Messages.getMessage("io.save.error", img.toString()), e));
			}
			
			try {
				pvzFuture.get();
			}
			catch(Exception e) {
				excps.add(new RuntimeException(Messages.getMessage("io.save.error", pvz.toString()), e));
			}
			
			// Both futures have completed by now, so shutdownNow only releases the pool threads.
			svc.shutdownNow();
			
			// The label lets a failed cube-to-equirectangular conversion leave the whole panorama
			// step while keeping the errors collected so far.
			panorama:
			if (context.isExtractPanorama() && !reader.getImages().isEmpty()) {
				North north				= reader.getNorth();
				Quaternion rotation		= reader.getRotation();
				Translation translation	= reader.getTranslation();
				
				double[] northRaw		= new double[]{north.getCartesianX(), north.getCartesianY(), north.getCartesianZ()};
				double[] translRaw		= new double[]{translation.getX(), translation.getY(), translation.getZ()};
				double[] rotationRaw	= new double[]{rotation.getW(), rotation.getX(), rotation.getY(), rotation.getZ()};
				List<ImageInfo> images		= reader.getImages();
			
				// Six images with equirectangular output on are treated as cube faces. Each
				// ImageInfo is then cast to CubeFaceInfo, and the output file is named after the
				// first image.
				if (images.size() == 6 && context.isPanoramaEquirec()) {
					Path opath				= context.getPanoramaOutput().resolve(images.get(0).getEquirecFileName());
					Map<CubeFace, BufferedImage> fmap = new HashMap<>();
					PanoramaImage facefront = null;
					
					for (ImageInfo imgnfo : images) {
						try {
							byte[] buffer = reader.readImageData(imgnfo);
							CubeFaceInfo face = (CubeFaceInfo)imgnfo;
							fmap.put(face.cubeFace, ImageIO.read(new ByteArrayInputStream(buffer)));
							// The front face's pose supplies the rotation used for the north
							// offset below.
							if (CubeFace.f.equals(face.cubeFace)) facefront = face.getPanoramaImage();
						}
						catch (E57Exception e) {
							excps.add(new RuntimeException(Messages.getMessage("io.pano.buffer_error", 
								imgnfo.getIndex(), imgnfo.getName(), e.getMessage()), e));
						}
						catch (IOException e) {
							excps.add(new RuntimeException(Messages.getMessage("io.pano.buffer_image_error", 
									imgnfo.getIndex(), imgnfo.getName(), e.getMessage()), e));
						}
					}
					
					// The equirectangular image is built only when six distinct faces were decoded
					// into the map; otherwise no panorama is written for this scan.
					if (fmap.size() == 6) {
						context.debug(logger, "proc.e57.cubics_to_equi.starts");
						BufferedImage equir = null;
						try {
							equir = CubemapConverter.toEquirectangular(fmap.get(CubeFace.b), fmap.get(CubeFace.d), fmap.get(CubeFace.f), 
								fmap.get(CubeFace.l), fmap.get(CubeFace.r), fmap.get(CubeFace.u), true);
						}
						catch(Exception e) {
							excps.add(new RuntimeException(Messages.getMessage("io.pano.equirec.error", e.getMessage()), e));
							break panorama;
						}
						
						Quaternion facePr		= facefront.image2D.getPose().getRotation();
						double[] facePrRaw		= new double[]{facePr.getW(), facePr.getX(), facePr.getY(), facePr.getZ()};
						
						// Column offset derived from the north vector, scan translation,
						// front-face rotation, scan rotation and image width, then applied as a
						// cyclic shift of columns.
						int northOffset			= GeometryUtils.sectorIndexFlipped(
							northRaw[0], northRaw[1],  northRaw[2], 
							translRaw[0], translRaw[1], translRaw[2], 
							facePrRaw, rotationRaw, equir.getWidth(), false);
						
						if (context.verbose()) {
							context.info(logger, "io.pano.equirec.front_face_pose", facePr.getW(), facePr.getX(), facePr.getY(), facePr.getZ());
							context.info(logger, "io.pano.equirec.north_shift", northOffset);
						}
						
						BufferedImage finalImg = GeometryUtils.cyclicShiftColumns(equir, northOffset);
						
						try {
							PanoramaWriter.write(finalImg, opath);
							context.info(logger, "pvz.asset.created", opath.toString());
						} catch (IOException e) {
							excps.add(new RuntimeException(Messages.getMessage("io.pano.equirec.save_error", opath.toString(), e.getMessage()), e));
						}
					}
				}
				else {
					
					// Each image is written separately under the panorama folder, using its own
					// file name.
					Path panopath = context.getPanoramaOutput();
					int northOffset;
					for (ImageInfo pano : images) {
						byte[] buffer;
						Path p = panopath.resolve(pano.getFileName());
						
						try {
							buffer = reader.readImageData(pano);
						}
						catch(Exception e) {
							excps.add(new RuntimeException(Messages.getMessage("io.pano.buffer_error", pano.getIndex(), pano.getName(), e.getMessage()), e));
							// A failed read stops the loop, so later images are not written.
							break;
						}
						
						// Spherical images are decoded, shifted by their own north offset and
						// re-encoded; other kinds are copied as the raw stored bytes.
						if (pano instanceof SphericalImageInfo) {
							BufferedImage image    = null;
							
							try {
								image = ImageIO.read(new ByteArrayInputStream(buffer));
							}
							catch(Exception e) {
								excps.add(new RuntimeException(Messages.getMessage("io.pano.buffer_error", pano.getIndex(), pano.getName(), e.getMessage()), e));
								// An undecodable image is recorded and skipped, and the remaining
								// images are still handled.
								continue;
							}
							
							Quaternion imgPr		= pano.getPanoramaImage().image2D.getPose().getRotation();
							double[] imgPrRaw		= new double[]{imgPr.getW(), imgPr.getX(), imgPr.getY(), imgPr.getZ()};

							northOffset				= GeometryUtils.sectorIndex(
									northRaw[0], northRaw[1],  northRaw[2], 
									translRaw[0], translRaw[1], translRaw[2], 
									imgPrRaw, rotationRaw, image.getWidth());
							
							if (context.verbose()) {
								context.info(logger, "io.pano.equirec.north_shift", northOffset);
							}
							
							BufferedImage buff = GeometryUtils.cyclicShiftColumns(image, northOffset);
							
							try {
								PanoramaWriter.write(buff, p);
								context.info(logger, "pvz.asset.created", p.toString());
							}
							catch(Exception e) {
								excps.add(new RuntimeException(Messages.getMessage("io.pano.save_error", pano.getIndex(), pano.getName(), p.toString()), e));
							}
						}
						else {
							try {
								Files.write(p, buffer);
								context.info(logger, "pvz.asset.created", p.toString());
							}
							catch(Exception e) {
								excps.add(new RuntimeException(Messages.getMessage("io.pano.save_error", pano.getIndex(), pano.getName(), p.toString()), e));
							}
						}
					}
				}
				
			}
			
			// All saving and panorama failures surface here together, after every asset that could
			// be written was written.
			if (!excps.isEmpty()) {
				throw new MultiThreadException(excps);
			}
		}
		finally {
			// The reader is closed even when opening, reading or the thrown MultiThreadException
			// ends the method early.
			reader.close();
		}
	}

}
