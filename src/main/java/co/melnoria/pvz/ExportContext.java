/*
 * Exposes the reader, export options, gamma and image settings, and the input and output paths for
 * one scan export, and inherits logging from LoggingContext. The scan name is the only value with
 * a setter.
 */
package co.melnoria.pvz;

import co.melnoria.components.e57pvz.compressor.AbstractCompressorRequest.ImageTypePriority;
import co.melnoria.components.e57pvz.data.LoggingContext;
import co.melnoria.e57.Precision;
import co.melnoria.e57.Scale;
import co.melnoria.e57.ScanType;
import co.melnoria.e57.reader.E57Reader;

import java.nio.file.Path;
import java.util.Optional;

public interface ExportContext extends LoggingContext { 	
	E57Reader je57xreader();
	
	boolean verbose();
	
	ScanType scanType();
	
	Scale scale();
	
	Precision precision();
	
	/**
	 * IndexFlags is the flag type that FlagsBuilder fills and ScanIndexMapper reads to choose its
	 * remap steps.
	 */
	IndexFlags indexFlags();
	
	NorthFinderContext northFinderContext();
	
	double gammaCorrectionBlackAndWhite();
	
	double gammaCorrectionColor();
	
	ImageTypePriority imageTypePriority();
	
	int  imageCompressionQuality();
	
	Optional<Integer> optEdgeOverlap();
	
	Optional<Integer> optMiddleOverlap();
	
	Optional<Boolean> optReverseX();
	
	Optional<Boolean> optReverseY();
	
	boolean isExtractPanorama();
	
	boolean isPanoramaEquirec();
	
	Path getPanoramaOutput();
	
	Path getE57Path();
	
	int getScanIndex();
	
	Path getPvzPath();
	
	Path getImagePath();
	
	void setScanName(String name);
	
	Optional<String> getScanName();
}
