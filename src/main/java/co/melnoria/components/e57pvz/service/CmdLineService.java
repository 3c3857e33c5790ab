/*
 * Turns a parsed command line into a CmdLineCompressorRequest, runs CompressorEngine on it and
 * returns the filled CompressorResponse. buildCmdLineRequest reads the single positional input
 * path and the options registered by OptionsHandler. It converts malformed numbers, out-of-range
 * values and invalid option combinations into a ParseException whose localized message quotes the
 * offending value. compress rethrows these so the caller can deal with bad usage, but turns any
 * other failure while building into response code 12. Advanced options are read only when
 * OptionsHandler.ADVANCED is true, the same condition under which the handler registers them.
 */
package co.melnoria.components.e57pvz.service;

import co.melnoria.components.common.exception.ExceptionFormatter;
import co.melnoria.components.e57pvz.compressor.AbstractCompressorRequest;
import co.melnoria.components.e57pvz.compressor.CmdLineCompressorRequest;
import co.melnoria.components.e57pvz.compressor.CompressorResponse;
import co.melnoria.components.e57pvz.compressor.engine.CompressorEngine;
import co.melnoria.components.e57pvz.i18n.Messages;
import co.melnoria.components.e57pvz.io.MultiOptionValueParser;
import co.melnoria.components.e57pvz.io.OptionsHandler;
import co.melnoria.e57.Precision;
import co.melnoria.e57.Scale;
import co.melnoria.e57.ScanType;
import co.melnoria.pvz.NorthPoint;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance wraps one parsed command line and one response object, both fixed at construction.
 */
public class CmdLineService {

    private static final Logger logger = LoggerFactory.getLogger(CmdLineService.class);

    final ObjectMapper mapper;
    final CommandLine cmd;
    /**
     * Created once per service and filled in place by compress, so repeated compress calls write
     * into the same object.
     */
    final CompressorResponse response;

    public CmdLineService(ObjectMapper mapper, CommandLine cmd) {
        this.mapper = mapper;
        this.cmd = cmd;
        this.response = new CompressorResponse();
    }

    /**
     * Building the request is separated from running the engine: usage errors surface as
     * ParseException before any work starts, and only a fully built request reaches
     * CompressorEngine.
     */
    public CompressorResponse compress() throws ParseException {
        CmdLineCompressorRequest request;
        try {
            request = buildCmdLineRequest(cmd);
        } catch (Throwable t) {
            // A ParseException is logged and rethrown unchanged so the caller keeps the usage
            // error. Any other Throwable, including a failure from ensureOutputPath, is reported
            // in the response with code 12 and a formatted message instead of being thrown.
            if (t instanceof ParseException) {
                logger.error(t.getMessage());
                throw (ParseException) t;
            }
            response.setCode(12);
            response.setMessage(ExceptionFormatter.format(t));
            return response;
        }
        CompressorEngine engine = new CompressorEngine(mapper);
        engine.doWork(request, response);
        // Only when notConsumed() reports true are the message and error written to the log, the
        // message as a warning and the error as an error.
        if (response.notConsumed()) {
            if (response.getMessage() != null) {
                logger.warn(response.getMessage());
            }
            if (response.getError() != null) {
                logger.error(response.getError());
            }
        }
        return response;
    }

    /**
     * A directory input is returned as given, which may be relative. For a file input the parent
     * of its absolute path is used; for example "scans/a.e57" run from "/work" gives
     * "/work/scans".
     */
    private Path resolvePathFromInput(CmdLineCompressorRequest request) {
        return (Files.isDirectory(request.getInput())) ?
                request.getInput() :
                request.getInput().toAbsolutePath().getParent();
    }

    private CmdLineCompressorRequest buildCmdLineRequest(CommandLine cmd) throws ParseException {
        CmdLineCompressorRequest request = new CmdLineCompressorRequest();

        // No positional argument gives an empty path as input. Exactly one is taken as the input
        // path, and two or more are rejected with a ParseException.
        if (cmd.getArgs().length == 0) {
            request.setInput(Paths.get(""));
        } else if (cmd.getArgs().length == 1) {
            request.setInput(Paths.get(cmd.getArgs()[0]));
        } else {
            throw new ParseException(Messages.getMessage("cmd.parser.arg_overflow"));
        }

        // Output folder
        if (cmd.hasOption(OptionsHandler.OPT_OUTPUT)) {
            // An explicit output folder is made absolute; without -d the output folder is derived
            // from the input by resolvePathFromInput.
            request.setOutput(Paths.get(cmd.getOptionValue(OptionsHandler.OPT_OUTPUT)).toAbsolutePath());
        } else {
            request.setOutput(resolvePathFromInput(request));
        }

        // Extracting panoramas
        if (cmd.hasOption(OptionsHandler.OPT_PANORAMAS)) {
            request.setPanorama(AbstractCompressorRequest.Vendor.LEICA);
        } else if (cmd.hasOption(OptionsHandler.OPT_PANORAMAS_EQUI)) {
            throw new ParseException(Messages.getMessage("cmd.parser.panoramas_equi.combination_error"));
        }

        // Panoramas extraction
        if (request.isExtractPanorama()) {
            if (cmd.hasOption(OptionsHandler.OPT_PANORAMAS_EQUI)) {
                request.setPanoramaEquirec(true);
            }
            // Output
            if (cmd.hasOption(OptionsHandler.OPT_PANORAMAS_OUTPUT)) {
                request.setPanoramaOutput(Paths.get(cmd.getOptionValue(OptionsHandler.OPT_PANORAMAS_OUTPUT)).toAbsolutePath());
            } else {
                request.setPanoramaOutput(resolvePathFromInput(request));
            }
        }

        // Down tolerance for Z north delta
        if (cmd.hasOption(OptionsHandler.OPT_NORTH_DELTA_Z_TOLERANCE_DOWN)) {
            // Each numeric option is parsed here, and a NumberFormatException is rethrown as a
            // ParseException that names the bad value.
            String value = cmd.getOptionValue(OptionsHandler.OPT_NORTH_DELTA_Z_TOLERANCE_DOWN);
            try {
                request.setNorthDeltaZToleranceDown(Float.parseFloat(value));
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.north_delta_tolerance.format_error", value));
            }
        }

        // Gamma correction for black and white image
        if (cmd.hasOption(OptionsHandler.OPT_GAMMA_BW)) {
            String value = cmd.getOptionValue(OptionsHandler.OPT_GAMMA_BW);
            try {
                request.setGammaCorrectionBlackAndWhite(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.gamma.format_error", value));
            }
        }

        // Gamma correction for color image
        if (cmd.hasOption(OptionsHandler.OPT_GAMMA_C)) {
            String value = cmd.getOptionValue(OptionsHandler.OPT_GAMMA_C);
            try {
                request.setGammaCorrectionColor(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.gamma.format_error", value));
            }
        }

        // Give priority to getting a black and white image
        if (cmd.hasOption(OptionsHandler.OPT_IMAGE_TYPE_PRIORITY_BW)) {
            request.setImageTypePriority(AbstractCompressorRequest.ImageTypePriority.BLACK_WHITE);
        }

        // Compression quality
        if (cmd.hasOption(OptionsHandler.OPT_IMAGE_COMPRESSION_QUALITY)) {
            String value = cmd.getOptionValue(OptionsHandler.OPT_IMAGE_COMPRESSION_QUALITY);
            try {
                request.setImageCompressionQuality(Integer.parseInt(value));
                // The check runs after the value has been stored, but throwing aborts building
                // anyway. Reusing NumberFormatException lets one catch cover both cases: "abc"
                // fails to parse, while "101" parses but falls outside 0 to 100 inclusive.
                if (request.getImageCompressionQuality() < 0 || request.getImageCompressionQuality() > 100) {
                    throw new NumberFormatException(value);
                }
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.quality.format_error", value));
            }
        }

        // The same parser instance serves both -t and -r, and parse is called before each set of
        // reads.
        MultiOptionValueParser parser = new MultiOptionValueParser();

        // Overlap
        if (cmd.hasOption(OptionsHandler.OPT_OVERLAP)) {
            String value = cmd.getOptionValue(OptionsHandler.OPT_OVERLAP);
            try {
                parser.parse(value);
                // The first value is the edge overlap and the second the middle overlap; for
                // example, "10:5" gives edge 10 and middle 5.
                request.setEdgeOverlap(parser.getInteger(0));
                request.setMiddleOverlap(parser.getInteger(1));
            } catch (IllegalArgumentException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.overlap.format_error", value));
            }
        }

        // Reverse
        if (cmd.hasOption(OptionsHandler.OPT_REVERSE)) {
            String value = cmd.getOptionValue(OptionsHandler.OPT_REVERSE);
            try {
                parser.parse(value);
                // The first value sets reverse on Y and the second on X, which is the opposite
                // order to the setter names' usual X, Y.
                request.setReverseY(parser.getBoolean(0));
                request.setReverseX(parser.getBoolean(1));
            } catch (IllegalArgumentException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.reverse.format_error", value));
            }
        }

        // Another precision for transformation
        if (cmd.hasOption(OptionsHandler.OPT_MILLI)) {
            request.setScale(Scale.MILLIMETER);
        }

        // Extended options
        if (OptionsHandler.ADVANCED) {

            // E57 Scan index
            if (cmd.hasOption(OptionsHandler.OPT_INDEX)) {
                String value = cmd.getOptionValue(OptionsHandler.OPT_INDEX);
                try {
                    request.setIndex(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    throw new ParseException(Messages.getMessage("cmd.parser.scan_index.format_error", value));
                }
                // The index is checked against the input after it has been parsed, so a scan index
                // is refused for a directory input and kept for a single file.
                if (Files.isDirectory(request.getInput())) {
                    throw new ParseException(Messages.getMessage("cmd.parser.scan_index.e57_only"));
                }
            }

            // Tolerance for X north delta
            if (cmd.hasOption(OptionsHandler.OPT_NORTH_DELTA_X_TOLERANCE_LONG)) {
                String value = cmd.getOptionValue(OptionsHandler.OPT_NORTH_DELTA_X_TOLERANCE_LONG);
                try {
                    request.setNorthDeltaXTolerance(Float.parseFloat(value));
                } catch (NumberFormatException e) {
                    throw new ParseException(Messages.getMessage("cmd.parser.north_delta_tolerance.format_error", value));
                }
            }

            // Up tolerance for Z north delta
            if (cmd.hasOption(OptionsHandler.OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG)) {
                String value = cmd.getOptionValue(OptionsHandler.OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG);
                try {
                    request.setNorthDeltaZToleranceUp(Float.parseFloat(value));
                } catch (NumberFormatException e) {
                    throw new ParseException(Messages.getMessage("cmd.parser.north_delta_tolerance.format_error", value));
                }
            }

            // North point choice method
            if (cmd.hasOption(OptionsHandler.OPT_NORTH_POINT_CHOICE_LONG)) {
                String value = cmd.getOptionValue(OptionsHandler.OPT_NORTH_POINT_CHOICE_LONG);
                // Any name that NorthPoint.fromName does not resolve is reported as a format error
                // that quotes the given value.
                Optional<NorthPoint> optionalNp = NorthPoint.fromName(value);
                if (!optionalNp.isPresent()) {
                    throw new ParseException(Messages.getMessage("cmd.parser.north_pointer.format_error", value));
                } else {
                    request.setNorthPointChoice(optionalNp.get());
                }
            }

            if (cmd.hasOption(OptionsHandler.OPT_SPHERICAL)) {
                request.setScanType(ScanType.SPHERICAL_RANGE);
            }
            if (cmd.hasOption(OptionsHandler.OPT_FLOAT)) {
                // -f requires -m: "-f" alone throws, while "-m -f" gives millimeter scale with
                // single precision.
                if (!cmd.hasOption(OptionsHandler.OPT_MILLI)) {
                    throw new ParseException(Messages.getMessage("cmd.parser.extreme.combination_error"));
                }
                request.setPrecision(Precision.SINGLE);
            }
            if (cmd.hasOption(OptionsHandler.OPT_NO_APPLY_REVERSE_LONG)) {
                request.setApplyReverse(false);
            }
            if (cmd.hasOption(OptionsHandler.OPT_NO_APPLY_NORTH_LONG)) {
                request.setApplyNorth(false);
            }
            if (cmd.hasOption(OptionsHandler.OPT_NO_APPLY_REMOVE_BLACK_LONG)) {
                request.setApplyRemoveBlack(false);
            }
            if (cmd.hasOption(OptionsHandler.OPT_NO_APPLY_REMOVE_STRIPES_LONG)) {
                request.setApplyRemoveStripes(false);
            }

        } else {

            // -o turns off the same four steps that advanced mode controls through the separate
            // --noapply* options.
            if (cmd.hasOption(OptionsHandler.OPT_ORIGINAL)) {
                request.setApplyReverse(false);
                request.setApplyNorth(false);
                request.setApplyRemoveBlack(false);
                request.setApplyRemoveStripes(false);
            }

        }

        // Verbose is always set explicitly, to false when -v is absent.
        request.setVerbose(cmd.hasOption(OptionsHandler.OPT_VERBOSE));

        // These calls run last, once both output paths are final; an exception from them is caught
        // in compress and reported as code 12 unless it is a ParseException.
        request.ensureOutputPath();
        if (request.isExtractPanorama()) {
            request.ensurePanoramaOutputPath();
        }

        return request;
    }
}
