import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Halo 3 files sitting on an Xbox 360 USB stick.
 *
 * The stick is read in place: we open the "Data0000", "Data0001" files it holds and
 * look inside them for the FATX file system the Xbox wrote there. Everything under
 * the Halo 3 folder is copied off to a temporary folder.
 */
public class Cortana {

	// The file system directly, without a partition table in between, starting
	// at this byte inside the Data files
	private static final long CONTENT_PARTITION = 0x20000000L;

	private static final int FATX_MAGIC = 0x58544146; // "XTAF"
	private static final int FATX_HEADER_SIZE = 0x1000;
	private static final int ENTRY_SIZE = 64;
	private static final int ENTRY_NAME_LENGTH = 42;
	private static final int ENTRY_DELETED = 0xE5;
	private static final int ATTRIBUTE_DIRECTORY = 0x10;

	private static final long MAX_FILE_SIZE = 16L * 1024 * 1024; // the biggest screenshot or map
	private static final int MAX_DEPTH = 6;
	private static final int MAX_FOLDER_CLUSTERS = 1024;

	private static final class Entry {

		String name;
		int attributes;
		long firstCluster;
		long size;

		boolean isDirectory() {
			return (attributes & ATTRIBUTE_DIRECTORY) != 0;
		}

	}

	private static final class Drive implements Closeable {

		private final RandomAccessFile[] files;
		private final long[] starts;
		private final long[] lengths;
		final long length;

		Drive(List<File> dataFiles) throws IOException {
			files = new RandomAccessFile[dataFiles.size()];
			starts = new long[files.length];
			lengths = new long[files.length];

			long total = 0;
			try {
				// Offsets are laid out in list order, so Data0000 starts at 0 and each later file
				// starts where the one before ends.
				for (int i = 0; i < files.length; i++) {
					files[i] = new RandomAccessFile(dataFiles.get(i), "r");
					starts[i] = total;
					lengths[i] = files[i].length();
					total += lengths[i];
				}
			} catch (IOException e) {
				// Closes the files already opened, close skips the null slots not yet filled.
				close();
				throw e;
			}
			length = total;
		}

		/** Reads from an offset that runs across the Data files as if they were one. */
		byte[] read(long position, int count) throws Exception {
			// Rejects reads that start before 0 or end past the joined length of all Data files.
			if (position < 0 || count < 0 || position + count > length) {
				// Something points farther than all of the Data files put together
				throw damaged("something points past the end of the Data files");
			}

			byte[] out = new byte[count];
			int file = 0;
			int copied = 0;

			while (copied < count) {
				long inFile = position + copied;
				// Skips files whose range ends before the position; the bounds check above keeps
				// file inside the array.
				while (inFile >= starts[file] + lengths[file]) {
					file++;
				}

				inFile -= starts[file];
				// A read crossing into the next Data file is split, taking only what this file
				// still holds.
				int take = (int)Math.min(count - copied, lengths[file] - inFile);

				files[file].seek(inFile);
				files[file].readFully(out, copied, take);

				copied += take;
			}
			return out;
		}

		@Override
		public void close() {
			for (RandomAccessFile file : files) {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * The FATX file system on the stick, read out of the Data files as one
	 * continuous disk.
	 */
	private static final class Volume {

		private final Drive drive;
		private final long rootCluster;
		private final int clusterSize;
		private final int fatEntrySize; // 4 bytes for FATX32, 2 for FATX16
		private final long fatStart;
		private final long clusterStart;
		private final long clusterCount;

		Volume(Drive drive, long start, long size, boolean usbContent) throws Exception {
			this.drive = drive;

			byte[] header = drive.read(start, 16);
			if (readInt32(header, 0) != FATX_MAGIC) {
				throw unreadable("no Xbox file system where the content should start");
			}

			int sectorsPerCluster = readInt32(header, 8);
			rootCluster = readInt32(header, 12) & 0xFFFFFFFFL;

			switch (sectorsPerCluster) {
				case 2:
				case 4:
				case 8:
				case 16:
				case 32:
				case 64:
				case 128:
					// All accepted cluster sizes
					break;

				default:
					throw damaged("unknown cluster size");
			}

			clusterSize = sectorsPerCluster * 512;
			int clusterShift = 31 - Integer.numberOfLeadingZeros(clusterSize);

			// One extra cluster covers a partial tail, e.g. a 0x40000000-byte partition with 16
			// KiB clusters gives 0x10000 + 1 = 65537 clusters.
			long clusters = (size >> clusterShift) + 1;
			// USB content always uses 4-byte table entries; otherwise 65520 or more clusters need
			// 4 bytes, fewer fit in 2.
			int fatShift = usbContent || clusters >= 0xFFF0 ? 2 : 1;
			// The allocation table starts right on the next page, after the header
			long fatSize = ((clusters << fatShift) + (FATX_HEADER_SIZE - 1)) & ~(FATX_HEADER_SIZE - 1) & 0xFFFFFFFFL;

			// The header takes the first page, the table and the clusters share what is left.
			long rest = size - FATX_HEADER_SIZE;
			if (rest < fatSize) {
				throw damaged("partition too small for its allocation table");
			}

			fatEntrySize = 1 << fatShift;
			fatStart = start + FATX_HEADER_SIZE;
			clusterStart = fatStart + fatSize;
			// Only whole clusters count, a partial tail after the table is never addressed.
			clusterCount = (rest - fatSize) >> clusterShift;
		}

		/** The root directory of the file system. */
		Entry root() {
			Entry root = new Entry();
			root.name = "";
			root.attributes = ATTRIBUTE_DIRECTORY;
			root.firstCluster = rootCluster;
			return root;
		}

		List<Entry> list(Entry folder) throws Exception {
			List<Entry> entries = new ArrayList<>();

			long cluster = folder.firstCluster;
			int seen = 0;
			while (isCluster(cluster)) {
				// A looping allocation table would otherwise keep a folder walk running forever.
				if (++seen > MAX_FOLDER_CLUSTERS) {
					throw damaged("a folder never ends");
				}

				byte[] data = drive.read(clusterOffset(cluster), clusterSize);
				for (int at = 0; at + ENTRY_SIZE <= data.length; at += ENTRY_SIZE) {
					int nameLength = data[at] & 0xFF;
					// Both an unused slot and an erased one mark the end of the folder listing.
					if (nameLength == 0x00 || nameLength == 0xFF) {
						// This folder ends right here, the empty slots behind belong to nobody
						return entries;
					}
					// Names are at most 42 bytes, a longer length byte cannot be a real entry.
					if (nameLength == ENTRY_DELETED || nameLength > ENTRY_NAME_LENGTH) {
						continue; // Deleted or bogus name, skip
					}

					Entry entry = new Entry();
					entry.attributes = data[at + 1] & 0xFF;
					entry.name = new String(data, at + 2, nameLength, StandardCharsets.ISO_8859_1);
					entry.firstCluster = readInt32(data, at + 0x2C) & 0xFFFFFFFFL;
					entry.size = readInt32(data, at + 0x30) & 0xFFFFFFFFL;
					entries.add(entry);
				}
				cluster = nextCluster(cluster);
			}
			return entries;
		}

		byte[] read(Entry file) throws Exception {
			// Sizes above MAX_FILE_SIZE are skipped by copyFolder, so the cast to int never
			// overflows there.
			byte[] out = new byte[(int)file.size];

			long cluster = file.firstCluster;
			int copied = 0;
			while (copied < out.length) {
				if (!isCluster(cluster)) {
					// The cluster chain ends before the file does
					throw damaged("a file is cut off");
				}

				int take = Math.min(clusterSize, out.length - copied);
				byte[] data = drive.read(clusterOffset(cluster), take);
				System.arraycopy(data, 0, out, copied, take);

				copied += take;
				// The next cluster is looked up only while data remains, so a file ending exactly
				// on a cluster boundary does not need a valid successor.
				if (copied < out.length) {
					cluster = nextCluster(cluster);
				}
			}
			return out;
		}

		private boolean isCluster(long cluster) {
			// Anything outside 1..clusterCount, such as an end-of-chain marker or 0, ends a chain.
			return cluster >= 1 && cluster <= clusterCount;
		}

		private long clusterOffset(long cluster) {
			// Cluster numbers start at 1, so cluster 1 sits right at clusterStart.
			return clusterStart + (cluster - 1) * clusterSize;
		}

		private long nextCluster(long cluster) throws Exception {
			// The table is indexed by cluster number including slot 0, so entry n sits n *
			// fatEntrySize bytes in.
			byte[] entry = drive.read(fatStart + cluster * fatEntrySize, fatEntrySize);
			if (fatEntrySize == 4) {
				return readInt32(entry, 0) & 0xFFFFFFFFL;
			} else {
				// Two-byte entries are big-endian like the four-byte ones.
				return ((entry[0] & 0xFF) << 8) | (entry[1] & 0xFF);
			}
		}

	}

	// Folder names on the stick
	private static final String STORAGE_FOLDER = "Xbox360";

	private static final String HALO3_FOLDER = "4D5307E6";

	/**
	 * Decides whether the input should be read as an Xbox 360 USB stick.
	 *
	 * @param input
	 *            The file or folder handed to the reclaimer
	 * @return The folder holding the Data files that should be read, null for anything
	 *         else. Accepted are one of the Data files itself, a folder holding the
	 *         Data files, or a folder whose "Xbox360" folder holds them.
	 */
	public static File findStorage(File input) {
		if (input == null) {
			return null;

		} else if (input.isFile()) {
			// One of the Data files was handed over
			File parent = input.getParentFile();
			return input.getName().matches("(?i)data\\d{4}") && parent != null && hasDataFiles(parent) ? parent : null;

		} else if (input.isDirectory()) {
			if (hasDataFiles(input)) {
				return input; // The Data files sit right in this folder
			}
			File storage = findChild(input, STORAGE_FOLDER);
			return storage != null && storage.isDirectory() && hasDataFiles(storage) ? storage : null;
		}
		return null;
	}

	/**
	 * Copies everything Halo 3 wrote on the stick over to a temporary folder.
	 *
	 * The folder has to be deleted by whoever called this, as soon as the copies are
	 * no longer needed.
	 *
	 * @param storage
	 *            A USB stick folder found by findStorage
	 * @return Temporary folder holding the files off of the stick
	 * @throws Exception
	 *             If the stick is not readable or the copies cannot be written
	 */
	public static File copyHalo3Files(File storage) throws Exception {
		List<File> dataFiles = listDataFiles(storage);
		System.out.println("Reading Xbox 360 USB storage: " + storage.getPath() + " (" + dataFiles.size() + " Data files)");

		File copies;
		try {
			copies = Files.createTempDirectory("halo3-reclaimer-").toFile();
		} catch (IOException e) {
			throw ErrorHandler.makeException(ErrorHandler.BAD_OUTPUT + ": no temporary folder");
		}

		try {
			try (Drive drive = new Drive(dataFiles)) {
				// The content starts at CONTENT_PARTITION and needs at least a full header beyond
				// it.
				if (drive.length <= CONTENT_PARTITION + FATX_HEADER_SIZE) {
					throw unreadable("the Data files hold only " + drive.length + " bytes");
				}

				Volume content = new Volume(drive, CONTENT_PARTITION, drive.length - CONTENT_PARTITION, true);
				int copied = copyFolder(content, content.root(), copies, "", false, 0);
				System.out.println("Copied " + copied + " Halo 3 file(s) off the stick");
			}
			return copies;

		} catch (RuntimeException e) {
			deleteCopies(copies);
			e.printStackTrace();
			throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": USB stick not readable");

		} catch (IOException e) {
			deleteCopies(copies);
			throw ErrorHandler.makeException(ErrorHandler.BAD_INPUT + ": " + e.getMessage());

		} catch (Exception e) {
			deleteCopies(copies);
			throw e;
		}
	}

	/**
	 * Deletes depth first, since a folder can only be removed once it is empty.
	 */
	public static void deleteCopies(File folder) {
		if (folder == null) {
			return;
		}

		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteCopies(child);
				} else {
					child.delete();
				}
			}
		}
		folder.delete();
	}

	private static int copyFolder(Volume volume, Entry folder, File target, String path, boolean inHalo3, int depth) throws Exception {
		// Folders nested deeper than MAX_DEPTH are skipped silently rather than read.
		if (depth > MAX_DEPTH) {
			return 0;
		}

		int copied = 0;
		for (Entry entry : volume.list(folder)) {
			String entryPath = path.isEmpty() ? entry.name : path + "\\" + entry.name;
			// Stick names may hold characters or dot names the host file system cannot take.
			File entryTarget = new File(target, safeName(entry.name));

			if (entry.isDirectory()) {
				// Once inside the Halo 3 folder every subfolder counts as Halo 3 too.
				boolean halo3 = inHalo3 || entry.name.equalsIgnoreCase(HALO3_FOLDER);
				if (halo3 && !inHalo3) {
					System.out.println("Found Halo 3 folder: " + entryPath);
				}
				copied += copyFolder(volume, entry, entryTarget, entryPath, halo3, depth + 1);

			} else if (inHalo3) {
				if (entry.size > MAX_FILE_SIZE) {
					System.out.println("Leaving " + entryPath + " on the stick (" + entry.size + " bytes, too big for a screenshot or map)");
					continue;
				}
				writeFile(entryTarget, volume.read(entry));
				copied++;
			}
		}
		return copied;
	}

	private static List<File> listDataFiles(File storage) {
		List<File> files = new ArrayList<>();

		// Data files must be numbered without gaps; the first missing number ends the list.
		for (int i = 0 ; i < 10000 ; i++) {
			File data = findChild(storage, String.format("Data%04d", i));
			if (data == null || !data.isFile()) {
				return files;
			}
			files.add(data);
		}
		return files;
	}

	private static boolean hasDataFiles(File folder) {
		File first = findChild(folder, "Data0000");
		return first != null && first.isFile();
	}

	/**
	 * Finds a folder child regardless of the capitalization of its name.
	 */
	private static File findChild(File folder, String name) {
		// Tries the exact spelling first so case-sensitive file systems need no folder listing.
		File exact = new File(folder, name);
		if (exact.exists()) {
			return exact;
		}

		String[] names = folder.list();
		if (names == null) {
			return null;
		}
		for (String candidate : names) {
			if (candidate.equalsIgnoreCase(name)) {
				return new File(folder, candidate);
			}
		}
		return null;
	}

	private static void writeFile(File file, byte[] data) throws Exception {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw ErrorHandler.makeException(ErrorHandler.BAD_OUTPUT + ": no temporary folder");
		}

		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw ErrorHandler.makeException(ErrorHandler.BAD_OUTPUT + ": " + e.getMessage());
		}
	}

	private static String safeName(String name) {
		// Replaces path separators, reserved characters and control characters, then trims.
		String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		// An empty, "." or ".." name would point at the folder itself or its parent.
		return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "_" : safe;
	}

	private static Exception damaged(String reason) {
		System.out.println("Damaged USB stick: " + reason);
		return ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": damaged USB stick");
	}

	private static Exception unreadable(String reason) {
		System.out.println("USB stick not readable: " + reason);
		return ErrorHandler.makeException(ErrorHandler.CANT_PROCESS + ": USB stick not readable");
	}

	/**
	 * Reads big-endian, the byte order the stick uses for its headers and tables.
	 */
	private static int readInt32(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

}
