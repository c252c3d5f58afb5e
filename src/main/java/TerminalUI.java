/*
 * Command-line front end: processFile takes the arguments that follow the command, checks that the
 * input path exists and settles an output directory. It then hands both to Arbiter.processFile and
 * prints one line for the result or the error. The help and version methods only print fixed text,
 * and the unknown-command and too-many-arguments helpers pass straight to
 * ErrorHandler.exitWithError.
 */
import java.io.File;

public class TerminalUI {

    public static void showVersion() {
        System.out.println("Halo 3 Reclaimer");
        System.out.println("Version: 0.3");
        System.out.println("player data extractor from Xbox 360 version of Halo 3");
        System.out.println("copyright 2025, 2026, Alex Sample, licensed under GPLv3");
    }

    public static void showHelp() {
        System.out.println("Halo 3 Reclaimer");
        System.out.println("Usage:");
        System.out.println("  GUI Mode:");
        System.out.println("    java -jar halo3-reclaimer.jar");
        System.out.println("");
        System.out.println("  Command Line Mode:");
        System.out.println("    java -jar halo3-reclaimer.jar <command> <input> [output]");
        System.out.println("");
        System.out.println("  Commands:");
        System.out.println("    -f, --file                    Process file (auto-detects screenshot or map)");
        System.out.println("    -v, --version                 Show version information");
        System.out.println("    -h, --help                    Show this help message");
        System.out.println("");
        System.out.println("  Examples:");
        System.out.println("    java -jar halo3-reclaimer.jar -f /path/to/screenshot_file");
        System.out.println("    java -jar halo3-reclaimer.jar --file /path/to/map_variant /output/dir");
        System.out.println("    java -jar halo3-reclaimer.jar --version");
    }

    /**
     * args[0] is the command itself, so the input is args[1], and args[2] is taken as the output
     * directory only when exactly three arguments are given.
     */
    public static void processFile(String[] args) {
        if (args.length < 2) {
            ErrorHandler.exitWithError(ErrorHandler.BAD_INPUT);
        }

        String inputPath = args[1];
        String outputPath = null;

        if (args.length == 3) {
            outputPath = args[2];
        }

        // Validate input
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            ErrorHandler.exitWithError(ErrorHandler.BAD_INPUT, inputPath);
        }

        // Handle output directory
        File outputDir;
        if (outputPath != null) {
            outputDir = new File(outputPath);
            // Create output directory if it doesn't exist
            if (!outputDir.exists()) {
                // A false result from mkdirs means the directory could not be made; the
                // isDirectory check after it also rejects an existing path that is a plain file.
                if (!outputDir.mkdirs()) {
                    ErrorHandler.exitWithError(ErrorHandler.BAD_OUTPUT, outputPath);
                }
            }
            
            if (!outputDir.isDirectory()) {
                ErrorHandler.exitWithError(ErrorHandler.BAD_OUTPUT, outputPath);
            }
        } else {
            // Use same directory as input file
            outputDir = inputFile.getParentFile();
            if (outputDir == null) {
                outputDir = new File(".");
            }
        }

        try {
            System.out.println((inputFile.isDirectory() ? "Processing folder: " : "Processing file: ") + inputFile.getName());

            // The input may be a folder as well as a file, and it is passed on unchanged.
            String kind = Arbiter.processFile(inputFile, outputDir);

            System.out.println(reclaimedLine(kind, outputDir));

        } catch (Exception e) {
            System.err.println(errorLine(e));
            System.exit(1);
        }
    }

    /**
     * The line that reports a finished reclaim, also shown by the window.
     */
    static String reclaimedLine(String kind, File outputDir) {
        // The reported path is the Arbiter.OUTPUT_DIR subfolder of the chosen output directory,
        // made absolute, so a relative output such as "." is shown in full.
        return kind + " into: " + new File(outputDir, Arbiter.OUTPUT_DIR).getAbsolutePath();
    }

    /**
     * The line that reports a failed reclaim, also shown by the window.
     */
    static String errorLine(Exception e) {
        String msg = e.getMessage();
        // A message such as "3: bad file" prints as "Error 3: bad file"; any other message,
        // including null, prints after "Error: ", for example "Error: null".
        if (msg != null && msg.matches("^\\d+:.*")) {
            return "Error " + msg;
        } else {
            return "Error: " + msg;
        }
    }



    public static void showUnknownCommand(String command) {
        ErrorHandler.exitWithError(ErrorHandler.UNKNOWN_COMMAND, command);
    }

    public static void showTooManyArguments() {
        ErrorHandler.exitWithError(ErrorHandler.TOO_MANY_ARGS);
    }

}
