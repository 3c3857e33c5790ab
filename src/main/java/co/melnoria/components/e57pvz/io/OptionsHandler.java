/*
 * Defines the program's command line options with Apache Commons CLI, parses arguments against
 * them and prints usage text. The constructor builds each Option into optionMap, keyed by its
 * short name or, for long-only options, by its long name, then copies every map entry into options
 * for parsing. The static ADVANCED flag decides which extra options get registered, which help
 * header is used and which entries the help lists. printHelp pulls a fixed subset back out of
 * optionMap by key, so it relies on the map having been filled under the same ADVANCED value it
 * sees when it runs.
 */
package co.melnoria.components.e57pvz.io;

import co.melnoria.components.e57pvz.i18n.Messages;
import co.melnoria.e57.io.PropertyLookup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Handles command line program options
 */
public class OptionsHandler {

    /**
     * Show advanced command line options
     */
    public static boolean ADVANCED;
    static {
        // A missing property falls back to false, so advanced options are neither parsed nor shown
        // unless the property is set. The field is public and not final, so an assignment made
        // later is seen only by constructors and printHelp calls that run after it.
        ADVANCED = PropertyLookup.getBooleanProperty("advanced").orElse(Boolean.FALSE);
    }

    /**
     * Option to tell app that it should receive request by stdin
     * The code is not a header for command line options
     */
    public static final String OPT_REQUEST_STREAM = "stdin";
    /**
     * Option to tell app that it should return response by stdout
     * The code is not a header for command line options
     */
    public static final String OPT_RESPONSE_STREAM = "stdout";

    /**
     * Short names are the keys used both in optionMap and in cmd.hasOption lookups. A *_LONG
     * constant has an effect only where a builder passes it to longOpt; for example
     * OPT_OUTPUT_LONG is never passed, so the output folder can be given as -d only.
     */
    public static final String OPT_HELP = "h";
    public static final String OPT_HELP_LONG = "help";
    public static final String OPT_INDEX = "i";
    public static final String OPT_INDEX_LONG = "index";
    public static final String OPT_OUTPUT = "d";
    public static final String OPT_OUTPUT_LONG = "dir";
    public static final String OPT_PANORAMAS = "p";
    public static final String OPT_PANORAMAS_LONG = "pano";
    public static final String OPT_PANORAMAS_EQUI = "e";
    public static final String OPT_PANORAMAS_EQUI_LONG = "equirect";
    public static final String OPT_PANORAMAS_OUTPUT = "n";
    public static final String OPT_PANORAMAS_OUTPUT_LONG = "panodir";
    public static final String OPT_SPHERICAL= "s";
    public static final String OPT_SPHERICAL_LONG = "spherical";
    public static final String OPT_MILLI = "m";
    public static final String OPT_MILLI_LONG = "milli";
    public static final String OPT_FLOAT = "f";
    public static final String OPT_FLOAT_LONG = "float";
    public static final String OPT_NO_APPLY_REVERSE_LONG = "noapplyreverse";
    public static final String OPT_NO_APPLY_NORTH_LONG = "noapplynorth";
    public static final String OPT_NO_APPLY_REMOVE_BLACK_LONG = "noapplyremoveblack";
    public static final String OPT_NO_APPLY_REMOVE_STRIPES_LONG = "noapplyremovestripes";
    public static final String OPT_ORIGINAL = "o";
    public static final String OPT_ORIGINAL_LONG = "original";
    public static final String OPT_NORTH_DELTA_X_TOLERANCE_LONG = "ntx";
    public static final String OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG = "ntzu";
    public static final String OPT_NORTH_DELTA_Z_TOLERANCE_DOWN = "g";
    public static final String OPT_NORTH_DELTA_Z_TOLERANCE_DOWN_LONG = "ntzg";
    public static final String OPT_NORTH_POINT_CHOICE_LONG = "np";
    public static final String OPT_GAMMA_BW = "w";
    public static final String OPT_GAMMA_BW_LONG = "gbw";
    public static final String OPT_GAMMA_C = "c";
    public static final String OPT_GAMMA_C_LONG = "gc";
    public static final String OPT_IMAGE_TYPE_PRIORITY_BW = "b";
    public static final String OPT_IMAGE_TYPE_PRIORITY_BW_LONG = "bw";
    public static final String OPT_IMAGE_COMPRESSION_QUALITY = "q";
    public static final String OPT_IMAGE_COMPRESSION_QUALITY_LONG = "quality";
    public static final String OPT_OVERLAP = "t";
    public static final String OPT_OVERLAP_LONG = "trim";
    public static final String OPT_REVERSE = "r";
    public static final String OPT_REVERSE_LONG = "reverse";
    public static final String OPT_VERBOSE = "v";
    public static final String OPT_VERBOSE_LONG = "verbose";

    /**
     * Holds every registered Option, keyed by the short name or, for long-only options, the long
     * name. printHelp looks options up here by those keys, and a LinkedHashMap keeps them in
     * insertion order when they are copied into options.
     */
    private final Map<String, Option> optionMap = new LinkedHashMap<>();
    /**
     * The full option set used by parse, which is wider than the set printHelp lists.
     */
    private final Options options;
    /**
     * One parser instance is reused for every parse call on this handler.
     */
    private final CommandLineParser parser = new DefaultParser();
    /**
     * Configured once in the constructor and reused by both printHelp overloads.
     */
    private final HelpFormatter helper;

    public OptionsHandler() {

        // The stream options are long-only, so optionMap keys them by their long names. Because
        // the argument is optional, --stdin is accepted with or without a file value. printHelp
        // never adds them, so they work without appearing in the usage text.
        optionMap.put(OPT_REQUEST_STREAM, Option.builder()
                .longOpt(OPT_REQUEST_STREAM)
                .hasArg()
                .argName("file")
                .optionalArg(true)
                .desc("input stream")
                .build());
        optionMap.put(OPT_RESPONSE_STREAM, Option.builder()
                .longOpt(OPT_RESPONSE_STREAM)
                .hasArg()
                .argName("file")
                .optionalArg(true)
                .desc("output stream")
                .build());

        // Help is registered under the short name -h alone.
        optionMap.put(OPT_HELP, Option.builder(OPT_HELP)
                .desc(Messages.getMessage("cmd.arg.help"))
                .build());

        optionMap.put(OPT_OUTPUT, Option.builder(OPT_OUTPUT)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.output.name"))
                .desc(Messages.getMessage("cmd.arg.output"))
                .build());

        // No hasArg call is made, so -p is a plain flag and cmd.getOptionValue would give null for
        // it.
        optionMap.put(OPT_PANORAMAS, Option.builder(OPT_PANORAMAS)
                .argName(Messages.getMessage("cmd.arg.panoramas.name"))
                .desc(Messages.getMessage("cmd.arg.panoramas"))
                .build());
        optionMap.put(OPT_PANORAMAS_EQUI, Option.builder(OPT_PANORAMAS_EQUI)
                .desc(Messages.getMessage("cmd.arg.panoramas_equi"))
                .build());

        optionMap.put(OPT_PANORAMAS_OUTPUT, Option.builder(OPT_PANORAMAS_OUTPUT)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.panoramas_output.name"))
                .desc(Messages.getMessage("cmd.arg.panoramas_output"))
                .build());

        optionMap.put(OPT_NORTH_DELTA_Z_TOLERANCE_DOWN, Option.builder(OPT_NORTH_DELTA_Z_TOLERANCE_DOWN)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.ndzg.name"))
                .desc(Messages.getMessage("cmd.arg.ndzg"))
                .build());

        optionMap.put(OPT_GAMMA_BW, Option.builder(OPT_GAMMA_BW)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.gamma_bw.name"))
                .desc(Messages.getMessage("cmd.arg.gamma_bw"))
                .build());

        optionMap.put(OPT_GAMMA_C, Option.builder(OPT_GAMMA_C)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.gamma_c.name"))
                .desc(Messages.getMessage("cmd.arg.gamma_c"))
                .build());

        optionMap.put(OPT_IMAGE_TYPE_PRIORITY_BW, Option.builder(OPT_IMAGE_TYPE_PRIORITY_BW)
                .desc(Messages.getMessage("cmd.arg.image.type.priority.bw"))
                .build());

        optionMap.put(OPT_IMAGE_COMPRESSION_QUALITY, Option.builder(OPT_IMAGE_COMPRESSION_QUALITY)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.quality.name"))
                .desc(Messages.getMessage("cmd.arg.quality"))
                .build());

        optionMap.put(OPT_OVERLAP, Option.builder(OPT_OVERLAP)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.overlap.name"))
                .desc(Messages.getMessage("cmd.arg.overlap"))
                .build());

        optionMap.put(OPT_REVERSE, Option.builder(OPT_REVERSE)
                .hasArg()
                .argName(Messages.getMessage("cmd.arg.reverse.name"))
                .desc(Messages.getMessage("cmd.arg.reverse"))
                .build());

        // -m is a flag; CmdLineService also requires it whenever the advanced -f option is used.
        optionMap.put(OPT_MILLI, Option.builder(OPT_MILLI)
                .desc(Messages.getMessage("cmd.arg.higher_precision"))
                .build());
        // Verbose is one of the few non-advanced options that can be given by both its short and
        // long name.
        optionMap.put(OPT_VERBOSE, Option.builder(OPT_VERBOSE)
                .longOpt(OPT_VERBOSE_LONG)
                .desc(Messages.getMessage("cmd.arg.verbose"))
                .build());

        // These options are registered only in advanced mode, so outside it DefaultParser rejects
        // them as unrecognized instead of ignoring them.
        if (ADVANCED) {
            optionMap.put(OPT_INDEX, Option.builder(OPT_INDEX)
                    .longOpt(OPT_INDEX_LONG)
                    .hasArg()
                    .argName(Messages.getMessage("cmd.arg.index.name"))
                    .desc(Messages.getMessage("cmd.arg.index"))
                    .build());

            // Options built with a bare builder have no short name, so their long name serves as
            // the map key and must match the key printHelp uses.
            optionMap.put(OPT_NORTH_DELTA_X_TOLERANCE_LONG, Option.builder()
                    .longOpt(OPT_NORTH_DELTA_X_TOLERANCE_LONG)
                    .hasArg()
                    .argName(Messages.getMessage("cmd.arg.ndx.name"))
                    .desc(Messages.getMessage("cmd.arg.ndx"))
                    .build());
            optionMap.put(OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG, Option.builder()
                    .longOpt(OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG)
                    .hasArg()
                    .argName(Messages.getMessage("cmd.arg.ndzu.name"))
                    .desc(Messages.getMessage("cmd.arg.ndzu"))
                    .build());
            optionMap.put(OPT_NORTH_POINT_CHOICE_LONG, Option.builder()
                    .longOpt(OPT_NORTH_POINT_CHOICE_LONG)
                    .hasArg()
                    .argName(Messages.getMessage("cmd.arg.np.name"))
                    .desc(Messages.getMessage("cmd.arg.np"))
                    .build());

            optionMap.put(OPT_SPHERICAL, Option.builder(OPT_SPHERICAL)
                    .longOpt(OPT_SPHERICAL_LONG)
                    .desc(Messages.getMessage("cmd.arg.spherical"))
                    .build());
            optionMap.put(OPT_FLOAT, Option.builder(OPT_FLOAT)
                    .longOpt(OPT_FLOAT_LONG)
                    .desc(Messages.getMessage("cmd.arg.extreme_precision"))
                    .build());

            optionMap.put(OPT_NO_APPLY_REVERSE_LONG, Option.builder()
                    .longOpt(OPT_NO_APPLY_REVERSE_LONG)
                    .desc(Messages.getMessage("cmd.arg.noapplyreverse"))
                    .build());
            optionMap.put(OPT_NO_APPLY_NORTH_LONG, Option.builder()
                    .longOpt(OPT_NO_APPLY_NORTH_LONG)
                    .desc(Messages.getMessage("cmd.arg.noapplynorth"))
                    .build());
            optionMap.put(OPT_NO_APPLY_REMOVE_BLACK_LONG, Option.builder()
                    .longOpt(OPT_NO_APPLY_REMOVE_BLACK_LONG)
                    .desc(Messages.getMessage("cmd.arg.noapplyremoveblack"))
                    .build());
            optionMap.put(OPT_NO_APPLY_REMOVE_STRIPES_LONG, Option.builder()
                    .longOpt(OPT_NO_APPLY_REMOVE_STRIPES_LONG)
                    .desc(Messages.getMessage("cmd.arg.noapplyremovestripes"))
                    .build());

        } else {
            // -o is offered only outside advanced mode; CmdLineService treats it as the four
            // --noapply* options combined, which advanced mode offers one by one.
            optionMap.put(OPT_ORIGINAL, Option.builder(OPT_ORIGINAL)
                    .longOpt(OPT_ORIGINAL_LONG)
                    .desc(Messages.getMessage("cmd.arg.original"))
                    .build());
        }

        // Built only after the whole map is filled, so options receives every option registered
        // above in map order.
        options = new Options();
        for (Option option : optionMap.values()) {
            options.addOption(option);
        }

        helper = new HelpFormatter();
        // A null comparator makes HelpFormatter keep the order in which options were added, which
        // means the order of the addOption calls in printHelp decides the listing.
        helper.setOptionComparator(null);
        // Help text is wrapped at 85 characters per line.
        helper.setWidth(85);
    }

    /**
     * Parse command line options
     * @param args command line arguments
     * @return command line
     * @throws AlreadySelectedException if an option of an already selected option group is specified
     * @throws MissingArgumentException if a specified option has an argument but not assigned a value is passed
     * @throws MissingOptionException if a required option is not specified
     * @throws UnrecognizedOptionException if an unrecognized option is specified
     */
    public CommandLine parse(String[] args) throws ParseException {
        // Any positional arguments are returned in CommandLine.getArgs(). CmdLineService accepts
        // at most one of them as the input path.
        return parser.parse(options, args);
    }

    /**
     * Show options on standart out stream
     */
    public void printHelp() {
        // A fresh Options instance is built for each call, so the help lists a chosen subset in a
        // chosen order. Registered options such as -g, -t, -r, -v, -o, --stdin and --stdout are
        // accepted by parse but left out of the listing. Every key added here must exist in
        // optionMap for the current ADVANCED value, because a missing key would pass null to
        // addOption.
        Options opts = new Options();
        opts.addOption(optionMap.get(OptionsHandler.OPT_HELP));
        opts.addOption(optionMap.get(OptionsHandler.OPT_OUTPUT));
        opts.addOption(optionMap.get(OptionsHandler.OPT_PANORAMAS));
        opts.addOption(optionMap.get(OptionsHandler.OPT_PANORAMAS_EQUI));
        opts.addOption(optionMap.get(OptionsHandler.OPT_PANORAMAS_OUTPUT));
        opts.addOption(optionMap.get(OptionsHandler.OPT_IMAGE_TYPE_PRIORITY_BW));
        opts.addOption(optionMap.get(OptionsHandler.OPT_GAMMA_C));
        opts.addOption(optionMap.get(OptionsHandler.OPT_GAMMA_BW));
        opts.addOption(optionMap.get(OptionsHandler.OPT_IMAGE_COMPRESSION_QUALITY));
        if (ADVANCED) {
            opts.addOption(optionMap.get(OptionsHandler.OPT_INDEX));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NORTH_DELTA_X_TOLERANCE_LONG));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NORTH_DELTA_Z_TOLERANCE_UP_LONG));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NORTH_POINT_CHOICE_LONG));
            opts.addOption(optionMap.get(OptionsHandler.OPT_SPHERICAL));
            opts.addOption(optionMap.get(OptionsHandler.OPT_FLOAT));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NO_APPLY_REVERSE_LONG));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NO_APPLY_NORTH_LONG));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NO_APPLY_REMOVE_BLACK_LONG));
            opts.addOption(optionMap.get(OptionsHandler.OPT_NO_APPLY_REMOVE_STRIPES_LONG));
        }
        opts.addOption(optionMap.get(OptionsHandler.OPT_MILLI));
        // The header message key gains an "_advanced" suffix in advanced mode, so both keys must
        // exist in the messages. The footer is prefixed with a line separator so it starts on a
        // new line after the option list.
        helper.printHelp(
                Messages.getMessage("cmd.help.syntax"),
                    Messages.getMessage("cmd.help.header".concat(ADVANCED ? "_advanced": "")),
                opts,
                System.lineSeparator()
                    .concat(Messages.getMessage("cmd.help.footer")));
    }

    /**
     * Show options on standart out stream
     * @param e parse exception for better error message
     */
    public void printHelp(ParseException e) {
        // The parser's own message is printed first, naming what went wrong, and the usage text
        // follows.
        System.out.println(e.getMessage());
        printHelp();
    }
}
