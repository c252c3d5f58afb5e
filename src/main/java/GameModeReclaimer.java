import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds game modes in files handed to the reclaimer, either bare game mode files
 * or Xbox 360 packages holding one.
 */
public class GameModeReclaimer {

	// Game mode files are named after their type, for example "variant.slayer"
	private static final String GAME_MODE_FILE_PREFIX = "variant";

	// Types 1 to 9 in the BLF file
	private static final int FIRST_GAME_MODE_TYPE = 1;
	private static final int LAST_GAME_MODE_TYPE = 9;

	// Type name, singular form, used in messages
	private static final String[] GAME_MODE_NAMES = new String[] {
		null, // No type 0
		"Capture the Flag",
		"Slayer",
		"Oddball",
		"King of the Hill",
		"Juggernaut",
		"Territories",
		"Assault",
		"Infection",
		"VIP"
	};

	// Type name, file extension for files that cannot be given any better name
	private static final String[] GAME_MODE_EXTENSIONS = new String[] {
		null, // No type 0
		"ctf",
		"slayer",
		"oddball",
		"king",
		"juggernaut",
		"territories",
		"assault",
		"infection",
		"vip"
	};

	/**
	 * Extracts the game mode behind a game mode file or an Xbox 360 package.
	 *
	 * @param inputFile
	 *            The file to be read
	 * @param outputDir
	 *            The place to save the game mode to
	 * @throws Exception
	 *             If the file holds no usable game mode or the output files cannot be written
	 */
	public void extractGameMode(File inputFile, File outputDir) throws Exception {
		byte[] fileData = MapReclaimer.readInputFile(inputFile);
		System.out.println("File size: " + fileData.length + " bytes");

		byte[] packageData = null;
		byte[] variantData;
		MapReclaimer.ContentInfo info;
		String extension;
		try {
			if (MapReclaimer.isSTFSFile(fileData)) {
				System.out.println("Detected STFS file format");

				String variantFile = findGameModeFile(MapReclaimer.listPackageFiles(fileData));
				variantData = variantFile == null ? null : MapReclaimer.readPackageFile(fileData, variantFile);
				if (variantData == null) {
					throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": no game mode inside");
				}
				extension = extensionOf(variantFile);
				packageData = fileData;

			} else if (MapReclaimer.isBLFFile(fileData)) {
				// Extracted game modes wear the name of their type
				System.out.println("Detected extracted game mode (BLF) file");
				variantData = fileData;
				extension = extensionOf(inputFile.getName());

			} else {
				System.out.println("Not an Xbox 360 package or game mode");
				throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": not a game mode");
			}
			info = readGameModeInfo(variantData);
		} catch (RuntimeException e) {
			// A package or file the map reading routines ran out of data on
			e.printStackTrace();
			throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": damaged or unsupported file");
		}
		// A package file named "variant" alone, or a bare file not named "variant.<type>", leaves
		// the extension open.
		if (extension == null) {
			// The file name did not say what it holds, the type byte does
			extension = GAME_MODE_EXTENSIONS[info.fileType];
		}

		System.out.println("Game mode: \"" + info.name + "\" (" + GAME_MODE_NAMES[info.fileType] + ")");
		if (!info.description.isEmpty()) {
			System.out.println("Description: " + info.description);
		}
		if (!info.author.isEmpty()) {
			System.out.println("Author: " + info.author);
		}
		System.out.println("Game mode size: " + variantData.length + " bytes");

		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		// The variant is saved first, LinkedHashMap keeps this order for saving.
		files.put("." + extension, variantData);
		if (packageData != null) {
			files.put(MapReclaimer.PACKAGE_EXTENSION, packageData);
		} else {
			// A bare game mode file has no package around it
			System.out.println("No package to save, the input was a bare game mode file");
		}
		Arbiter.saveFiles(outputDir, info.name, MapReclaimer.baseName(inputFile), files);
	}

	/**
	 * Picks the game mode file out of a list of package file names.
	 *
	 * @param names
	 *            The file names stored in a package
	 * @return The game mode file name, null if there is none
	 */
	static String findGameModeFile(List<String> names) {
		for (String name : names) {
			// Matches case-insensitively on the prefix only, so the first name starting with
			// "variant" wins.
			if (name.toLowerCase(Locale.ROOT).startsWith(GAME_MODE_FILE_PREFIX)) {
				return name;
			}
		}
		return null;
	}

	/**
	 * Determines whether a file type byte gives away a game mode file.
	 *
	 * @param fileType
	 *            A file type byte from a BLF file header
	 * @return Whether it belongs to a game mode
	 */
	static boolean isGameModeType(int fileType) {
		// Both GAME_MODE_NAMES and GAME_MODE_EXTENSIONS are indexed by this range.
		return fileType >= FIRST_GAME_MODE_TYPE && fileType <= LAST_GAME_MODE_TYPE;
	}

	/**
	 * Reads title, description and type of a game mode file.
	 *
	 * @param blf
	 *            The BLF file's data
	 * @return The title, description and type info of the game mode
	 * @throws Exception
	 *             If the file is not an intact game mode file
	 */
	private MapReclaimer.ContentInfo readGameModeInfo(byte[] blf) throws Exception {
		// The package path reaches here without a BLF check of its own.
		if (!MapReclaimer.isBLFFile(blf)) {
			System.out.println("The game mode file is not a BLF file");
			throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": not a game mode");
		}

		MapReclaimer.ContentInfo info = MapReclaimer.readContentInfo(blf);

		if (info == null) {
			System.out.println("Game mode has a broken chunk");
			throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": damaged game mode");
		} else if (!info.complete) {
			System.out.println("Game mode is incomplete, its end of file chunk is missing");
			throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": damaged game mode");
		} else if (!isGameModeType(info.fileType)) {
			System.out.println("This Halo file is of type " + info.fileType + ", not a game mode");
			throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": not a game mode");
		}

		return info;
	}

	/**
	 * Determines the file name extension of an extracted game mode file.
	 *
	 * @param fileName
	 *            The game mode file's name
	 * @return The extension, null if the name does not say what the file holds
	 */
	private static String extensionOf(String fileName) {
		String lower = fileName.toLowerCase(Locale.ROOT);
		if (!lower.startsWith(GAME_MODE_FILE_PREFIX + ".")) {
			return null;
		}
		// The part after "variant." is made file-name safe; an empty result counts as no
		// extension.
		String extension = Arbiter.toFileName(lower.substring(GAME_MODE_FILE_PREFIX.length() + 1));
		return extension.isEmpty() ? null : extension;
	}

}
