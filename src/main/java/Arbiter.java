/*
 * Sorts input files into screenshots, Forge maps and game modes, hands each group to its reclaimer
 * and gathers the results under one output folder. processFile picks the source: a storage that
 * Cortana finds is copied, scanned and then has its copies deleted; a directory is walked
 * recursively; anything else is tried as a single file. reclaim runs detect on every file and
 * prints why files were skipped. It then extracts each group in turn, counting successes and
 * failures, and returns a summary line or throws when nothing was reclaimed. saveFiles and
 * toFileName name and write outputs without overwriting files whose content differs.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Arbiter {

    /**
     * Top-level folder inside the chosen output directory; the three group folders below are
     * created inside it only when their group is non-empty.
     */
    public static final String OUTPUT_DIR = "halo-3-reclaimed-files";
    public static final String SCREENSHOTS_DIR = "screenshots";
    public static final String MAPS_DIR = "maps";
    public static final String GAME_MODES_DIR = "game-modes";

    /**
     * Along with OUTPUT_DIR, these folder names are skipped while walking, so results already
     * written are not scanned again as input.
     */
    private static final String[] OLD_OUTPUT_DIRS = {"screenshots-reclaimed", "maps-reclaimed"};

    private static final String SCREENSHOT_FILE = "screen.shot";

    /**
     * 16 MiB; larger files are rejected before they are read, which also keeps the int cast in
     * readFile in range for scanned files.
     */
    private static final long MAX_FILE_SIZE = 16 * 1024 * 1024;
    /**
     * The starting folder is depth 0, so folders up to nine levels deep are read.
     */
    private static final int MAX_FOLDER_DEPTH = 8;

    private enum Kind { SCREENSHOT, MAP, GAME_MODE, OTHER }

    public static String processFile(File inputFile, File outputDir) throws Exception {

        // The storage check comes first, so a path Cortana recognises is never walked directly as
        // a plain folder.
        File storage = Cortana.findStorage(inputFile);
        if (storage != null) {
            File copies = Cortana.copyHalo3Files(storage);
            try {
                return reclaim(listFiles(copies), outputDir, true, copies);
            } finally {
                // Runs even when reclaim throws, so the temporary copies do not outlive the call.
                Cortana.deleteCopies(copies);
            }
        }

        if (inputFile.isDirectory()) {
            return reclaim(listFiles(inputFile), outputDir, true, inputFile);
        }

        List<File> files = new ArrayList<>();
        files.add(inputFile);
        return reclaim(files, outputDir, false, null);
    }

    private static String reclaim(List<File> files, File outputDir,
                                  boolean directorySource, File root) throws Exception {

        List<File> screenshots = new ArrayList<>();
        List<File> maps = new ArrayList<>();
        List<File> gameModes = new ArrayList<>();
        // Keeps only the last skipped file's reason; it is only thrown when a single file was
        // given, where there is at most one.
        String reason = null;

        for (File file : files) {

            StringBuilder skipReason = new StringBuilder();
            StringBuilder skipDetail = new StringBuilder();

            Kind kind = detect(file, skipReason, skipDetail);
            if (kind == Kind.SCREENSHOT) {
                screenshots.add(file);
            } else if (kind == Kind.MAP) {
                maps.add(file);
            } else if (kind == Kind.GAME_MODE) {
                gameModes.add(file);
            } else {

                reason = skipReason.toString();
                if (directorySource) {

                    // The human-readable detail is preferred; the coded reason is shown only when
                    // detect gave no detail.
                    System.out.println("Skipping " + shown(root, file) + " ("
                            + (skipDetail.length() > 0 ? skipDetail : reason) + ")");
                } else if (skipDetail.length() > 0) {
                    System.out.println("Not reclaimed: " + skipDetail);
                }
            }
        }

        // Every file returned OTHER here. For a single file, detect always left a non-empty
        // reason, which becomes the error.
        if (screenshots.isEmpty() && maps.isEmpty() && gameModes.isEmpty()) {
            if (directorySource) {
                throw ErrorHandler.makeException(ErrorHandler.UNKNOWN_FILE + ": no Halo 3 files found");
            }
            throw ErrorHandler.makeException(reason);
        }

        if (directorySource) {
            System.out.println("Found "
                    + list(count(screenshots.size(), "screenshot"),
                           count(maps.size(), "map"),
                           count(gameModes.size(), "game mode")));
        }

        File reclaimedDir = new File(outputDir, OUTPUT_DIR);

        int failed = 0;
        Exception lastError = null;
        int pictures = 0;

        if (!screenshots.isEmpty()) {
            File dir = outputFolder(reclaimedDir, SCREENSHOTS_DIR);
            for (File file : screenshots) {
                System.out.println("Detected as screenshot: " + shown(root, file));
                try {
                    new ScreenshotReclaimer().extractScreenshot(file, dir);
                    pictures++;
                } catch (Exception e) {
                    failed++;
                    lastError = e;
                    System.out.println("Could not reclaim " + shown(root, file) + ": " + e.getMessage());
                }
            }
        }

        int reclaimedMaps = 0;
        if (!maps.isEmpty()) {
            File dir = outputFolder(reclaimedDir, MAPS_DIR);
            for (File file : maps) {
                System.out.println("Detected as Forge map: " + shown(root, file));
                try {
                    new MapReclaimer().extractMap(file, dir);
                    reclaimedMaps++;
                } catch (Exception e) {
                    failed++;
                    lastError = e;
                    System.out.println("Could not reclaim " + shown(root, file) + ": " + e.getMessage());
                }
            }
        }

        int reclaimedGameModes = 0;
        if (!gameModes.isEmpty()) {
            File dir = outputFolder(reclaimedDir, GAME_MODES_DIR);
            for (File file : gameModes) {
                System.out.println("Detected as game mode: " + shown(root, file));
                try {
                    new GameModeReclaimer().extractGameMode(file, dir);
                    reclaimedGameModes++;
                } catch (Exception e) {
                    failed++;
                    lastError = e;
                    System.out.println("Could not reclaim " + shown(root, file) + ": " + e.getMessage());
                }
            }
        }

        // With exactly one failure its own exception is rethrown, so the user sees the specific
        // cause rather than a count.
        if (pictures + reclaimedMaps + reclaimedGameModes == 0) {
            if (failed == 1) {
                throw lastError;
            }
            throw ErrorHandler.makeException(
                    ErrorHandler.CANT_PROCESS + ": all " + failed + " files failed");
        }

        // list drops the null parts, so with 2 pictures, 0 maps and 1 game mode this reads
        // "Reclaimed 2 pictures and 1 game mode".
        String summary = "Reclaimed " + list(
                pictures > 0 ? count(pictures, "picture") : null,
                reclaimedMaps > 0 ? count(reclaimedMaps, "map") : null,
                reclaimedGameModes > 0 ? count(reclaimedGameModes, "game mode") : null);

        if (failed > 0) {
            summary += " (" + failed + " failed)";
        }
        return summary;
    }

    /**
     * Checks run in order: size, readability, STFS package contents, BLF file type, then the file
     * name as a last guess. reason gets a message starting with an ErrorHandler code, and detail
     * gets an optional plain description; both are filled only for OTHER, though reason may
     * already hold text when a name guess succeeds.
     */
    private static Kind detect(File file, StringBuilder reason, StringBuilder detail) {

        if (file.length() > MAX_FILE_SIZE) {
            reason.append(ErrorHandler.CANT_PROCESS + ": file too big");
            detail.append(file.length() + " bytes, too big for a Halo 3 save");
            return Kind.OTHER;
        }

        byte[] data;
        try {
            data = readFile(file);
        } catch (IOException e) {

            reason.append(ErrorHandler.BAD_INPUT + ": " + e.getMessage());
            return Kind.OTHER;
        }

        if (MapReclaimer.isSTFSFile(data)) {

            try {
                List<String> names = MapReclaimer.listPackageFiles(data);
                // A screenshot entry wins over a map entry, and both win over a game mode file, if
                // a package holds several.
                if (containsName(names, SCREENSHOT_FILE)) {
                    return Kind.SCREENSHOT;
                }
                if (containsName(names, MapReclaimer.MAP_VARIANT_FILE)) {
                    return Kind.MAP;
                }
                if (GameModeReclaimer.findGameModeFile(names) != null) {
                    return Kind.GAME_MODE;
                }
                reason.append(ErrorHandler.CANT_PROCESS + ": not a screenshot, map or game mode");
                detail.append(names.isEmpty() ? "the package is empty"
                        : "the package holds " + String.join(", ", names));
                return Kind.OTHER;
            } catch (Exception e) {
                // A package that cannot be listed falls through to the file-name guess below,
                // keeping this reason in case that fails too.
                reason.append(e.getMessage() != null ? e.getMessage()
                        : ErrorHandler.CANT_PROCESS);
            }

        } else if (MapReclaimer.isBLFFile(data)) {

            int fileType = MapReclaimer.readBlfFileType(data);
            if (fileType == MapReclaimer.FILE_TYPE_SCREENSHOT) {
                return Kind.SCREENSHOT;
            }
            if (fileType == MapReclaimer.FILE_TYPE_MAP_VARIANT) {
                return Kind.MAP;
            }
            if (GameModeReclaimer.isGameModeType(fileType)) {
                return Kind.GAME_MODE;
            }
            // A negative type counts as unreadable and falls through to the name guess instead of
            // being reported as some other Halo type.
            if (fileType >= 0) {
                reason.append(ErrorHandler.CANT_PROCESS + ": not a screenshot, map or game mode");
                detail.append("Halo file of type " + fileType + " (film, campaign save...)");
                return Kind.OTHER;
            }
        }

        // Name matching is a case-insensitive substring test, so "MyForgeThing.bin" counts as a
        // map.
        String fileName = file.getName().toLowerCase();
        if (isScreenshotFile(fileName)) {
            return Kind.SCREENSHOT;
        }
        if (isMapFile(fileName)) {
            return Kind.MAP;
        }

        if (reason.length() == 0) {
            reason.append(ErrorHandler.UNKNOWN_FILE);
        }
        return Kind.OTHER;
    }

    private static boolean isScreenshotFile(String fileName) {
        // Any name containing "shot" matches, which already covers "screenshot".
        return fileName.contains("screenshot") || fileName.contains("shot");
    }

    private static boolean isMapFile(String fileName) {
        return fileName.contains("map")
                || fileName.contains("variant")
                || fileName.contains("forge");
    }

    private static boolean containsName(List<String> names, String wanted) {
        for (String name : names) {
            if (name.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each map key is a suffix appended to one shared base name, so all outputs of an item share a
     * name. Candidates are tried as name, name_2, name_3 … up to name_9999. The base name actually
     * used is returned.
     */
    static String saveFiles(File directory, String inGameName, String fileLabel,
                            Map<String, byte[]> files) throws Exception {

        String name = toFileName(inGameName);
        if (name.isEmpty()) {
            name = toFileName(fileLabel);
        }
        if (name.isEmpty()) {
            name = "unnamed";
        }

        for (int tried = 1; tried < 10000; tried++) {
            String candidate = (tried == 1) ? name : name + "_" + tried;

            // A candidate that already holds identical content is reused, so reclaiming the same
            // input twice rewrites the same files instead of adding name_2 copies.
            if (isFree(directory, candidate, files)) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    File output = new File(directory, candidate + file.getKey());
                    writeFile(output, file.getValue());
                    System.out.println("Saved as: " + output.getPath());
                }
                return candidate;
            }
        }

        System.out.println("Too many files named " + name + " in " + directory.getPath());
        throw ErrorHandler.makeException(
                ErrorHandler.BAD_OUTPUT + ": too many same names");
    }

    /**
     * Lower-cases and replaces spaces, control characters and characters Windows forbids in file
     * names with underscores. For example, " My Map: v2 " is trimmed to "my map: v2" and becomes
     * "my_map__v2". A null or blank name yields "", which saveFiles treats as missing.
     */
    static String toFileName(String name) {
        if (name == null) {
            return "";
        }

        String lower = name.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean forbidden = (c == ' ')
                    || Character.isISOControl(c)
                    || "\\/:*?\"<>|".indexOf(c) >= 0;
            sb.append(forbidden ? '_' : c);
        }
        String fileName = sb.toString();

        // Windows drops a trailing dot from file names, so one is protected with an underscore.
        if (fileName.endsWith(".")) {
            fileName += "_";
        }

        // Only whole reserved device names match: "con" becomes "con_" while "console" is left
        // alone.
        if (fileName.matches("con|prn|aux|nul|com[1-9]|lpt[1-9]")) {
            fileName += "_";
        }

        return fileName;
    }

    /**
     * Free means each output path either does not exist or is a regular file with exactly the same
     * bytes; an unreadable existing file counts as taken.
     */
    private static boolean isFree(File directory, String candidate, Map<String, byte[]> files) {

        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File output = new File(directory, candidate + file.getKey());
            if (!output.exists()) {
                continue;
            }

            try {
                // The length comparison comes first, so a file of another size is never read in
                // full.
                if (output.isFile()
                        && output.length() == file.getValue().length
                        && Arrays.equals(readFile(output), file.getValue())) {
                    continue;
                }
                return false;
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    private static void writeFile(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw ErrorHandler.makeException(
                    ErrorHandler.BAD_OUTPUT + ": " + e.getMessage());
        }
    }

    private static List<File> listFiles(File directory) {
        List<File> files = new ArrayList<>();
        collectFiles(directory, files, 0);
        return files;
    }

    /**
     * Gives paths relative to the scanned root in messages. The full path is used when there is no
     * root or the two paths cannot be relativized, for example when they have different roots.
     */
    private static String shown(File root, File file) {
        if (root == null) {
            return file.getPath();
        }
        try {
            return root.toPath().relativize(file.toPath()).toString();
        } catch (IllegalArgumentException e) {
            return file.getPath();
        }
    }

    /**
     * Children are sorted by path, so files are processed and reported in a stable order. A folder
     * that cannot be listed returns null and is skipped silently.
     */
    private static void collectFiles(File directory, List<File> files, int depth) {
        if (depth > MAX_FOLDER_DEPTH) {
            return;
        }

        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);

        for (File child : children) {
            if (child.isDirectory()) {
                // Output folders are skipped at any depth, not only at the top.
                if (!isOutputFolder(child.getName())) {
                    collectFiles(child, files, depth + 1);
                }
            } else if (child.isFile()) {
                files.add(child);
            }
        }
    }

    private static boolean isOutputFolder(String name) {
        if (name.equals(OUTPUT_DIR)) {
            return true;
        }
        for (String old : OLD_OUTPUT_DIRS) {
            if (name.equals(old)) {
                return true;
            }
        }
        return false;
    }

    private static File outputFolder(File outputDir, String name) throws Exception {
        File dir = new File(outputDir, name);
        // An existing folder is reused; mkdirs also creates the parent reclaimed folder on first
        // use.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw ErrorHandler.makeException(
                    ErrorHandler.BAD_OUTPUT + ": " + dir.getPath());
        }
        return dir;
    }

    private static byte[] readFile(File file) throws IOException {
        // The whole file is held in memory, and readFully throws if the file is shorter than its
        // reported length.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    private static String count(int number, String word) {
        // count(1, "map") gives "1 map" and count(0, "map") gives "0 maps".
        return number + " " + word + (number == 1 ? "" : "s");
    }

    // Joins parts already counted, so the line reads naturally however many
    // kinds of files were found (ex. "2 pictures, 4 maps and 1 game mode").
    private static String list(String... parts) {
        List<String> used = new ArrayList<>();
        for (String part : parts) {
            if (part != null) {
                used.add(part);
            }
        }
        // With no parts the result is "", and a single part is returned unchanged with no "and".
        if (used.size() <= 1) {
            return used.isEmpty() ? "" : used.get(0);
        }
        return String.join(", ", used.subList(0, used.size() - 1))
                + " and " + used.get(used.size() - 1);
    }
}
