import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts Forge maps from Halo 3 Xbox 360 package files.
 *
 * A Forge map package is a small STFS file system containing a map variant
 * file, "sandbox.map". This program reads the package, checks the map
 * variant and saves it together with the package.
 */
public class MapReclaimer {

	/**
	 * Maximum size of an input file. Anything bigger is rejected without
	 * buffering it in memory.
	 */
	private static final long MAX_INPUT_SIZE = 16L * 1024 * 1024;

	// --- STFS / Xbox 360 package format constants ---

	private static final int STFS_MAGIC_CON = 0x434F4E20;  // "CON "
	private static final int STFS_MAGIC_LIVE = 0x4C495645; // "LIVE"
	private static final int STFS_MAGIC_PIRS = 0x50495253; // "PIRS"

	private static final int STFS_BLOCK_SIZE = 0x1000;
	private static final int STFS_BLOCKS_PER_TABLE = 170;           // 0xAA
	private static final int STFS_BLOCKS_PER_LEVEL1 = 28900;        // 170 * 170
	private static final int STFS_HASH_ENTRY_SIZE = 0x18;
	private static final int STFS_FILE_ENTRY_SIZE = 0x40;

	/** Title id of Halo 3. */
	private static final int HALO3_TITLE_ID = 0x4D5307E6;

	// --- Map variant (BLF) format constants ---

	/** Name of the map variant file inside a package. */
	static final String MAP_VARIANT_FILE = "sandbox.map";

	/** Extension of an Xbox 360 package. */
	static final String PACKAGE_EXTENSION = ".package";

	private static final int BLF_START = 0x5F626C66;          // "_blf"
	private static final int BLF_END = 0x5F656F66;            // "_eof"
	private static final int BLF_CONTENT_HEADER = 0x63686472; // "chdr"
	private static final int BLF_MAP_VARIANT = 0x6D766172;    // "mvar"
	private static final int BLF_MAP_VARIANT_PC = 0x6D617076; // "mapv"

	private static final int BLF_CHUNK_HEADER_SIZE = 12;

	private static final int METADATA_OFFSET = BLF_CHUNK_HEADER_SIZE + 4;

	private static final int METADATA_NAME = 8;
	private static final int METADATA_DESCRIPTION = 40;
	private static final int METADATA_AUTHOR = 168;

	private static final int METADATA_FILE_TYPE = 184;
	private static final int METADATA_MAP_ID = 224;

	/** Value of METADATA_FILE_TYPE for a Forge map (map variant). */
	static final int FILE_TYPE_MAP_VARIANT = 10;

	/** Value of METADATA_FILE_TYPE for a screenshot. */
	static final int FILE_TYPE_SCREENSHOT = 13;

	private static final String[] FILE_TYPE_NAMES = {
		"campaign save", "Capture the Flag game type", "Slayer game type",
		"Oddball game type", "King of the Hill game type",
		"Juggernaut game type", "Territories game type", "Assault game type",
		"Infection game type", "VIP game type", "Forge map", "saved film",
		"film clip", "screenshot",
	};

	/**
	 * Extracts the Forge map from a package or a map variant file and saves it.
	 */
	public void extractMap (File inputFile, File outputDir) throws Exception {
		byte[] file = readInputFile (inputFile);
		System.out.println("File size: " + file.length + " bytes");

		byte[] mapVariant;
		byte[] packageBytes = null;
		ContentInfo mapInfo;

		try {
			if (isSTFSFile (file)) {
				System.out.println("Detected STFS file format");

				mapVariant = readPackageFile (file, MAP_VARIANT_FILE);
				if (mapVariant == null)
					throw ErrorHandler.makeException(
							ErrorHandler.CANT_PROCESS + ": no Forge map inside");
				packageBytes = file;
			}
			else if (isBLFFile (file)) {
				System.out.println("Detected extracted map variant (BLF) file");
				mapVariant = file;
			}
			else {
				System.out.println("Not an Xbox 360 package or map variant");
				throw ErrorHandler.makeException(
						ErrorHandler.CANT_PROCESS + ": not a Forge map");
			}

			mapInfo = readMapInfo (mapVariant);
		}
		catch (RuntimeException ex) {
			// untrusted data hits a number of unchecked exceptions when it is
			// damaged (index out of bounds, bad buffer size, ...)
			ex.printStackTrace();
			throw ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": damaged or unsupported file");
		}

		System.out.println("Forge map: \"" + mapInfo.name + "\"");
		if (!mapInfo.description.isEmpty())
			System.out.println("Description: " + mapInfo.description);
		if (!mapInfo.author.isEmpty())
			System.out.println("Author: " + mapInfo.author);
		if (mapInfo.mapId >= 0)
			System.out.println("Base map ID: " + mapInfo.mapId);
		System.out.println("Map variant size: " + mapVariant.length + " bytes");

		Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
		result.put(".map", mapVariant);
		if (packageBytes != null)
			result.put(PACKAGE_EXTENSION, packageBytes);
		else
			System.out.println("No package to save, "
					+ "the input was a bare map variant");

		Arbiter.saveFiles(outputDir, mapInfo.name,
				baseName (inputFile), result);
	}

	/**
	 * Reads the whole input file into memory, bounded by MAX_INPUT_SIZE.
	 *
	 * @throws Exception if the file is too big or cannot be read
	 */
	static byte[] readInputFile (File inputFile) throws Exception {
		long length = inputFile.length ();
		// The size is checked before allocating, which also keeps the int cast below from
		// overflowing.
		if (length > MAX_INPUT_SIZE)
			throw ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": file too big");

		byte[] buffer = new byte[(int) length];
		try (DataInputStream input =
				new DataInputStream (new FileInputStream (inputFile))) {

			input.readFully (buffer);
		}
		catch (IOException ex) {
			throw ErrorHandler.makeException(
					ErrorHandler.BAD_INPUT + ": " + ex.getMessage());
		}
		return buffer;
	}

	/**
	 * Returns the file name without its extension.
	 */
	static String baseName (File inputFile) {

		String name = inputFile.getName ();
		int dotPos = name.lastIndexOf('.');
		// A dot at position 0 is kept, so a name like ".package" stays whole.
		return dotPos > 0 ? name.substring(0, dotPos) : name;
	}

	/**
	 * Returns whether the file is an Xbox 360 package.
	 */
	static boolean isSTFSFile (byte[] file) {

		if (file.length < 4)
			return false;
		int magic = readInt32 (file, 0);
		return magic == STFS_MAGIC_CON || magic == STFS_MAGIC_LIVE
				|| magic == STFS_MAGIC_PIRS;
	}

	/**
	 * Returns whether the file is a map variant (BLF) file.
	 */
	static boolean isBLFFile (byte[] file) {

		return file.length >= BLF_CHUNK_HEADER_SIZE
				&& readInt32 (file, 0) == BLF_START;
	}

	/**
	 * Returns the files contained in a (Halo 3) package.
	 *
	 * @throws Exception if the file is not a readable Halo 3 package
	 */
	static List<String> listPackageFiles (byte[] packageBytes)
			throws Exception {

		StfsPackage pkg = new StfsPackage (packageBytes);
		if (pkg.titleId != HALO3_TITLE_ID) {
			System.out.printf("Package belongs to title %08X, not Halo 3%n",
					pkg.titleId);
			throw ErrorHandler.makeException(
					ErrorHandler.UNKNOWN_FILE + ": not a Halo 3 package");
		}

		List<String> fileNames = new ArrayList<String>();
		for (StfsEntry entry : pkg.entries) {
			if (!entry.isDirectory)
				fileNames.add(entry.name);
		}
		return fileNames;
	}

	/**
	 * Reads a single file from a (Halo 3) package.
	 *
	 * @return the file contents, or null if it does not exist
	 * @throws Exception if the file is not a readable Halo 3 package
	 */
	static byte[] readPackageFile (byte[] packageBytes, String fileName)
			throws Exception {

		StfsPackage pkg = new StfsPackage (packageBytes);
		System.out.printf("Package: \"%s\", title ID %08X%n",
				pkg.displayName, pkg.titleId);

		if (pkg.titleId != HALO3_TITLE_ID)
			throw ErrorHandler.makeException(
					ErrorHandler.UNKNOWN_FILE + ": not a Halo 3 package");

		StfsEntry target = null;
		for (StfsEntry entry : pkg.entries) {
			System.out.println("Package contains: " + entry.name
					+ (entry.isDirectory ? " (folder)"
									: " (" + entry.size + " bytes)"));
			// Names compare case-insensitively and the first matching non-folder entry wins; every
			// entry is still printed.
			if (target == null && !entry.isDirectory
					&& entry.name.equalsIgnoreCase(fileName))
				target = entry;
		}
		if (target == null)
			return null;

		byte[] fileBytes = pkg.readFile(target);

		// Hash mismatches only warn, so a damaged map can still be saved.
		if (pkg.badBlocks > 0) {
			System.out.println("Warning: " + pkg.badBlocks
					+ " block(s) of " + target.name
					+ " do not match the package hashes,"
					+ " the package may be damaged");
		}
		else
			System.out.println("Package hashes OK");

		return fileBytes;
	}

	/**
	 * Returns the file type field (METADATA_FILE_TYPE) of a BLF file.
	 */
	static int readBlfFileType (byte[] blfFile) {

		ContentInfo info = readContentInfo (blfFile);
		if (info == null)
			return -1;
		if (info.fileType >= 0)
			return info.fileType;
		// without metadata, a map variant chunk still identifies a Forge map
		return info.hasMapVariant ? FILE_TYPE_MAP_VARIANT : -1;
	}

	/**
	 * The map details found in a BLF file.
	 */
	static final class ContentInfo {

		String name = "";
		String description = "";
		String author = "";
		int fileType = -1;
		int mapId = -1;
		boolean complete;
		boolean hasMapVariant;
	}

	/**
	 * Reads the map details of a BLF file out of its metadata. Without
	 * metadata, the text fields stay empty and the numbers stay -1.
	 *
	 * @return null if the file is not a BLF file or has a broken chunk
	 */
	static ContentInfo readContentInfo (byte[] blfFile) {

		if (!isBLFFile (blfFile))
			return null;

		int[] chunkOffsets = findBlfChunks (blfFile);
		if (chunkOffsets == null)
			return null;

		ContentInfo info = new ContentInfo();
		info.hasMapVariant = chunkOffsets[1] >= 0;
		info.complete = chunkOffsets[2] >= 0;

		// metadata of the content header, else of the map variant chunk
		int metadataOffset = -1;
		// The content header's metadata is preferred; the map variant chunk is used only when the
		// header is missing or too small.
		if (hasMetadata (blfFile, chunkOffsets[0]))
			metadataOffset = chunkOffsets[0] + METADATA_OFFSET;
		else if (hasMetadata (blfFile, chunkOffsets[1]))
			metadataOffset = chunkOffsets[1] + METADATA_OFFSET;

		if (metadataOffset >= 0) {
			info.name = readUtf16 (blfFile, metadataOffset
							+ METADATA_NAME, 32);
			info.description = readUtf8 (blfFile, metadataOffset
							+ METADATA_DESCRIPTION, 128);
			info.author = readUtf8 (blfFile, metadataOffset
							+ METADATA_AUTHOR, 16);
			info.fileType = readInt32 (blfFile, metadataOffset
							+ METADATA_FILE_TYPE);
			info.mapId = readInt32 (blfFile, metadataOffset
							+ METADATA_MAP_ID);
		}
		return info;
	}

	/**
	 * Reads and validates the metadata of a map variant (BLF) file.
	 *
	 * @throws Exception if the file is not a readable Forge map
	 */
	private ContentInfo readMapInfo (byte[] mapVariant) throws Exception {

		if (!isBLFFile (mapVariant)) {
			System.out.println(MAP_VARIANT_FILE
					+ " is not a map variant (BLF) file");
			throw ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": not a Forge map");
		}

		ContentInfo mapInfo = readContentInfo (mapVariant);
		if (mapInfo == null) {
			System.out.println("Map variant has a broken chunk");
			throw ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": damaged map variant");
		}

		// a map variant without the "_eof" chunk is broken
		if (!mapInfo.complete) {
			System.out.println("Map variant is incomplete,"
					+ " its end of file chunk is missing");
			throw ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": damaged map variant");
		}

		// naming the actual file type gives a better error message
		if (!mapInfo.hasMapVariant
				&& mapInfo.fileType != FILE_TYPE_MAP_VARIANT) {

			// The range check keeps an unknown or negative type from indexing past
			// FILE_TYPE_NAMES.
			if (mapInfo.fileType >= 0
					&& mapInfo.fileType < FILE_TYPE_NAMES.length) {

				System.out.println("This file is a "
						+ FILE_TYPE_NAMES[mapInfo.fileType]);
			}
			throw ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": not a Forge map");
		}

		return mapInfo;
	}

	/**
	 * Scans the BLF chunks from the beginning and returns the displacements of
	 * the content header, map variant and end of file chunks (-1 if the chunk
	 * does not exist). Returns null if the file is cut off in the middle of a
	 * chunk.
	 */
	private static int[] findBlfChunks (byte[] blfFile) {

		int contentHeader = -1;
		int mapVariant = -1;
		int end = -1;

		for (int offset = 0;
				offset + BLF_CHUNK_HEADER_SIZE <= blfFile.length;) {

			int magic = readInt32 (blfFile, offset);
			int size = readInt32 (blfFile, offset + 4);

			// a chunk is never smaller than its header and never goes past the
			// end of the file
			if (size < BLF_CHUNK_HEADER_SIZE
					|| size > blfFile.length - offset)
				return null;

			// Only the first content header and the first map variant chunk count; scanning stops
			// at the first "_eof".
			if (magic == BLF_CONTENT_HEADER && contentHeader < 0)
				contentHeader = offset;
			else if ((magic == BLF_MAP_VARIANT || magic == BLF_MAP_VARIANT_PC)
					&& mapVariant < 0)
				mapVariant = offset;
			else if (magic == BLF_END) {
				end = offset;
				break;
			}

			offset += size;
		}

		return new int[] { contentHeader, mapVariant, end };
	}

	/**
	 * Returns whether a BLF chunk (content header or map variant) is big
	 * enough to contain the METADATA_FILE_TYPE and METADATA_MAP_ID fields.
	 */
	private static boolean hasMetadata (byte[] blfFile, int chunk) {

		if (chunk < 0)
			return false;
		int chunkSize = readInt32 (blfFile, chunk + 4);
		// The map id is the last field read, so a chunk this size holds every metadata field.
		// Example: 16 + 224 + 4 = 244 bytes.
		return chunkSize >= METADATA_OFFSET + METADATA_MAP_ID + 4;
	}

	// --- STFS package reader ---

	private static final class StfsEntry {

		final String name;
		final boolean isDirectory;
		final boolean consecutive;
		final int blockCount;
		final int startBlock;
		final int size;

		StfsEntry (byte[] file, int offset) {

			int nameFlags = file[offset + 0x28] & 0xFF;
			// The low 6 bits hold the name length, capped at the 40-byte name field; the name also
			// ends early at a null byte.
			int nameLen = Math.min(nameFlags & 0x3F, 40);
			int end = offset;
			while (end < offset + nameLen && file[end] != 0)
				end++;
			name = new String(file, offset, end - offset,
					StandardCharsets.ISO_8859_1);

			isDirectory = (nameFlags & 0x80) != 0;
			consecutive = (nameFlags & 0x40) != 0;
			// Block numbers in the file entry are 24-bit little-endian, unlike the big-endian
			// numbers elsewhere.
			blockCount = readUInt24LE(file, offset + 0x29);
			startBlock = readUInt24LE(file, offset + 0x2F);
			size = readInt32(file, offset + 0x34);
		}
	}

	/**
	 * Read-only parser for STFS packages (Xbox 360 file system).
	 */
	private static final class StfsPackage {

		final byte[] data;
		final int titleId;
		final String displayName;
		final List<StfsEntry> entries = new ArrayList<StfsEntry>();
		int badBlocks = 0;

		private final int blockSeparation;
		private final int tableShift;
		private final int allocatedBlocks;
		private final long firstHashTable;
		private final int topLevel; // 0 or 1
		private final long topTable;

		StfsPackage (byte[] file) throws Exception {

			data = file;
			// 0x3AD is the end of the volume descriptor, the last header field read here.
			if (file.length < 0x3AD)
				throw damaged("header is cut off");

			int headerSize = readInt32(file, 0x340);
			if (headerSize < 0x3AD || headerSize > file.length)
				throw damaged("bad header size");

			titleId = readInt32(file, 0x360);
			// UTF-16BE display name, cut at the null terminator
			displayName = readUtf16(file, 0x411, 0x80);

			// volume descriptor (0x24 bytes at 0x379)
			if ((file[0x379] & 0xFF) != 0x24
					|| readInt32(file, 0x3A9) != 0) {
				System.out.println("Package does not use the STFS file system");
				throw ErrorHandler.makeException(
						ErrorHandler.CANT_PROCESS + ": unsupported package type");
			}

			blockSeparation = file[0x37B] & 0xFF;
			int fileTableBlockCount = readUInt16LE(file, 0x37C);
			int fileTableBlockNum = readUInt24LE(file, 0x37E);
			allocatedBlocks = readInt32(file, 0x395);
			// tableShift is 1 when bit 0 of blockSeparation is clear, meaning every hash table is
			// kept in two copies and takes two blocks.
			tableShift = (~blockSeparation) & 1;

			// The first hash table starts at the first 4 KiB boundary after the header. Example:
			// headerSize 0x971A gives 0xA000.
			firstHashTable = (headerSize + 0xFFFL) & ~0xFFFL;
			if (allocatedBlocks <= 0)
				throw damaged("no data blocks");

			// At most 170 blocks need only one level 0 table; up to 28900 need one level 1 table
			// above them. Anything bigger is refused, since no deeper levels are handled here.
			if (allocatedBlocks <= STFS_BLOCKS_PER_TABLE)
				topLevel = 0;
			else if (allocatedBlocks <= STFS_BLOCKS_PER_LEVEL1)
				topLevel = 1;
			else {
				System.out.println("Package has " + allocatedBlocks
						+ " blocks,"
						+ " far more than a Forge map needs");
				throw ErrorHandler.makeException(
						ErrorHandler.CANT_PROCESS + ": file too big for a Forge map");
			}

			// The top table is the level 0 table at block 0 for small packages, otherwise the
			// level 1 table after the first group.
			long topBlock = topLevel == 0 ? 0 : levelOneTableBlock();
			boolean secondFirst = (blockSeparation & 2) != 0;
			topTable = firstHashTable + (topBlock << 12)
					+ secondCopyOffset(secondFirst);

			readFileTable(fileTableBlockNum, fileTableBlockCount);
		}

		private void readFileTable (int block, int blockCount)
				throws Exception {

			for (int i = 0; i < blockCount; i++) {
				// checkBlock runs before every block is turned into an offset, because block
				// numbers read from the package can point anywhere.
				long offset = blockOffset(checkBlock(block));
				requireBytes(offset, STFS_BLOCK_SIZE);

				for (int entry = 0; entry < STFS_BLOCK_SIZE
						/ STFS_FILE_ENTRY_SIZE; entry++) {

					int entryOffset = (int) offset
							+ entry * STFS_FILE_ENTRY_SIZE;
					int nameFlags = data[entryOffset + 0x28] & 0xFF;
					int nameLen = nameFlags & 0x3F;

					// A zero name length skips only this entry, while an empty name ends the whole
					// table, including any later blocks.
					if (nameLen == 0)
						continue;
					if (data[entryOffset] == 0)
						return;

					entries.add(new StfsEntry(data, entryOffset));
				}

				// The link is followed only between blocks, so the last table block's link is
				// never read.
				if (i + 1 < blockCount)
					block = nextBlock(block);
			}
		}

		/**
		 * Reads the data of a file and verifies the data block hashes found on
		 * the way.
		 */
		byte[] readFile (StfsEntry finfo) throws Exception {

			// The size must fit in the blocks the entry claims, otherwise the read loop below
			// would run past the end of the chain.
			if (finfo.isDirectory || finfo.size < 0
					|| finfo.size > (long) finfo.blockCount
							* STFS_BLOCK_SIZE)
				throw damaged("bad file table entry");

			byte[] buffer = new byte[finfo.size];
			int pos = 0;
			int block = finfo.startBlock;

			for (int i = 0; pos < finfo.size; i++) {
				// blockCount bounds the loop, so a cyclic or overlong chain ends in an exception
				// and never loops forever.
				if (i >= finfo.blockCount)
					throw damaged("block chain is too short");

				long offset = blockOffset(checkBlock(block));
				int len = Math.min(STFS_BLOCK_SIZE, finfo.size - pos);
				requireBytes(offset, len);
				System.arraycopy(data, (int) offset, buffer, pos, len);
				verifyBlock(block, offset);

				pos += len;
				if (pos < finfo.size) {
					// A consecutive file lies in ascending blocks and needs no hash table lookup;
					// the next block is only looked up while data remains, so the last block's
					// link is never followed.
					block = finfo.consecutive ? block + 1
									: nextBlock(block);
				}
			}
			return buffer;
		}

		// the package data blocks are grouped in runs of 170, and each group
		// is preceded by its hash tables

		private long blockOffset (int block) {

			long hashBlocks = (block + (long) STFS_BLOCKS_PER_TABLE)
					/ STFS_BLOCKS_PER_TABLE;
			// Each group of 170 data blocks is preceded by one level 0 hash table block, or two
			// when tableShift is 1. Example with tableShift 1: block 0 gives hashBlocks 1 and
			// realBlock 2; block 170 gives hashBlocks 2, realBlock 174, plus 2 for the level 1
			// tables, so 176.
			long realBlock = block + (hashBlocks << tableShift);
			// From the second group on, the level 1 hash tables sit between the first and the
			// second group and push every later block back.
			if (block >= STFS_BLOCKS_PER_TABLE)
				realBlock += 1L << tableShift;
			return firstHashTable + (realBlock << 12);
		}

		private long levelZeroTableBlock (int block) {

			if (block < STFS_BLOCKS_PER_TABLE)
				return 0;
			// Each group takes 170 data blocks plus its hash table blocks, and the level 1 tables
			// come before the second group. Example with tableShift 1: block 200 gives 1 * 172 + 2
			// = 174.
			long stride = STFS_BLOCKS_PER_TABLE + (1L << tableShift);
			return block / STFS_BLOCKS_PER_TABLE * stride
					+ (1L << tableShift);
		}

		private long levelOneTableBlock () {

			return STFS_BLOCKS_PER_TABLE + (1L << tableShift);
		}

		private long secondCopyOffset (boolean second) {

			// The second copy of a table is the block right after the first one, so it only exists
			// when tables are doubled.
			return tableShift == 1 && second ? STFS_BLOCK_SIZE : 0;
		}

		private long hashEntryOffset (int block) throws Exception {

			boolean secondCopy;
			if (topLevel == 0)
				secondCopy = (blockSeparation & 2) != 0;
			else {
				// With a level 1 table, each of its entries covers one group of 170 blocks, and
				// bit 0x40 of the entry's flag byte picks which copy of the group's level 0 table
				// is current.
				long entry = topTable + (block / STFS_BLOCKS_PER_TABLE)
						* (long) STFS_HASH_ENTRY_SIZE;
				secondCopy = (readByte(entry + 0x14) & 0x40) != 0;
			}

			return firstHashTable + (levelZeroTableBlock(block) << 12)
					+ secondCopyOffset(secondCopy)
					+ (block % STFS_BLOCKS_PER_TABLE) * (long) STFS_HASH_ENTRY_SIZE;
		}

		private int nextBlock (int block) throws Exception {

			long entry = hashEntryOffset(block);
			// The next block number is stored big-endian in the last three bytes of the 24-byte
			// hash entry, after the 20-byte SHA-1.
			return (readByte(entry + 0x15) << 16)
					| (readByte(entry + 0x16) << 8)
					| readByte(entry + 0x17);
		}

		private void verifyBlock (int block, long offset) throws Exception {

			long entry = hashEntryOffset(block);
			// A block cut off by the end of the file, or a hash entry that is, counts as bad
			// instead of failing, since readFile already copied the bytes that exist.
			if (offset + STFS_BLOCK_SIZE > data.length
					|| entry + 0x14 > data.length) {
				badBlocks++;
				return;
			}

			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// The hash always covers a whole 4 KiB block, even when the file uses only part of its
			// last block.
			sha1.update(data, (int) offset, STFS_BLOCK_SIZE);
			byte[] hash = Arrays.copyOfRange(data, (int) entry,
					(int) entry + 0x14);
			if (!Arrays.equals(sha1.digest(), hash))
				badBlocks++;
		}

		private int checkBlock (int block) throws Exception {

			if (block < 0 || block >= allocatedBlocks)
				throw damaged("block chain points outside the package");
			return block;
		}

		private void requireBytes (long offset, int len) throws Exception {

			if (offset < 0 || offset + len > data.length)
				throw damaged("file is cut off");
		}

		private int readByte (long offset) throws Exception {

			requireBytes(offset, 1);
			return data[(int) offset] & 0xFF;
		}

		private static Exception damaged (String reason) {

			System.out.println("Damaged package: " + reason);
			return ErrorHandler.makeException(
					ErrorHandler.CANT_PROCESS + ": damaged package");
		}
	}

	// --- Reading helpers ---

	private static int readInt32 (byte[] data, int offset) {

		return ((data[offset] & 0xFF) << 24)
				| ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}

	private static int readUInt16LE (byte[] data, int offset) {

		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	private static int readUInt24LE (byte[] data, int offset) {

		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
				| ((data[offset + 2] & 0xFF) << 16);
	}

	/**
	 * Reads a null-terminated (or buffer-sized) UTF-16BE string.
	 */
	private static String readUtf16 (byte[] data, int offset, int maxLen) {

		if (offset >= data.length)
			return "";
		int limit = Math.min(data.length, offset + maxLen);
		int end = offset;
		// Characters are read in pairs, and the scan stops at a two-byte zero or before an odd
		// trailing byte.
		while (end + 1 < limit
				&& (data[end] != 0 || data[end + 1] != 0))
			end += 2;
		return clean(new String(data, offset, end - offset,
				StandardCharsets.UTF_16BE));
	}

	/**
	 * Reads a null-terminated (or buffer-sized) UTF-8 string.
	 */
	private static String readUtf8 (byte[] data, int offset, int maxLen) {

		if (offset >= data.length)
			return "";
		int limit = Math.min(data.length, offset + maxLen);
		int end = offset;
		while (end < limit && data[end] != 0)
			end++;
		return clean(new String(data, offset, end - offset,
				StandardCharsets.UTF_8));
	}

	/**
	 * Replaces the control characters (possible binary metadata) and trims the
	 * string for printing.
	 */
	private static String clean (String s) {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Control characters become spaces instead of being dropped, so the string keeps its
			// length before trimming.
			builder.append(Character.isISOControl(c) ? ' ' : c);
		}
		return builder.toString().trim();
	}
}
