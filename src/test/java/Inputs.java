import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** Builds the small inputs of the tests: BLF files, STFS packages, DDS files and a USB stick. */
class Inputs {

    /**
     * The title id written at 0x360 of each package. The stick test's Content folder named
     * 4D5307E6 matches it.
     */
    static final int HALO3 = 0x4D5307E6;

    /** A BLF file: "_blf", a "chdr" content header with type and name, the given chunks, "_eof". */
    static byte[] blf(int type, String name, byte[]... chunks) {
        // A 256-byte header: a 12-byte chunk head plus 244 bytes of payload. The name goes in at
        // byte 24 and the type at byte 200, so a name over 88 characters runs into the type.
        ByteBuffer header = ByteBuffer.allocate(256);
        header.put(chunk("chdr", 256 - 12));
        header.position(16 + 8);
        header.put(name.getBytes(StandardCharsets.UTF_16BE));
        header.putInt(16 + 184, type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With 36 payload bytes the _blf chunk is 48 bytes long; the _eof chunk is 17.
        out.writeBytes(chunk("_blf", 36));
        out.writeBytes(header.array());
        for (byte[] c : chunks) {
            out.writeBytes(c);
        }
        out.writeBytes(chunk("_eof", 5));
        return out.toByteArray();
    }

    /** A BLF chunk: magic, size and version, then the payload (zeros when given a length). */
    static byte[] chunk(String magic, Object payload) {
        // An Integer payload gives that many zero bytes; any other non-array payload throws
        // ClassCastException.
        byte[] data = payload instanceof byte[] ? (byte[]) payload : new byte[(Integer) payload];
        // The size counts the 12-byte head and is big-endian, ByteBuffer's default. For example,
        // chunk("mvar", 300) is 312 bytes and says 312.
        return ByteBuffer.allocate(12 + data.length).put(magic.getBytes(StandardCharsets.US_ASCII))
                .putInt(12 + data.length).putInt(1).put(data).array();
    }

    static byte[] map(String name) {
        return blf(10, name, chunk("mvar", 300));
    }

    /**
     * An STFS package of the title holding one file: the file table in block 0, the file from
     * block 1 on, chained through the level 0 hash table, which holds each block's SHA-1.
     */
    static byte[] pack(int titleId, String fileName, byte[] content) throws Exception {
        // One block for the file table plus the content rounded up to 4096 bytes. A map of 633
        // bytes (48 + 256 + 312 + 17) gives 2 blocks.
        int blocks = 1 + (content.length + 0xFFF) / 0x1000;
        int hashTable = 0xA000;
        // The hash table sits at 0xA000, the file table at 0xB000 and the content from 0xC000. For
        // a map this makes 0xD000 bytes.
        ByteBuffer b = ByteBuffer.allocate(hashTable + (blocks + 1) * 0x1000);
        b.put("CON ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0x340, 0x971A).putInt(0x360, titleId);
        b.position(0x411);
        b.put("Test".getBytes(StandardCharsets.UTF_16BE));
        b.put(0x379, (byte) 0x24).put(0x37B, (byte) 1); // one copy of each hash table
        b.put(0x37C, (byte) 1).putInt(0x395, blocks);

        int table = hashTable + 0x1000;
        b.position(table);
        b.put(fileName.getBytes(StandardCharsets.US_ASCII));
        b.put(table + 0x28, (byte) fileName.length());
        // The content block count fits in one byte, so at most 255 content blocks.
        b.put(table + 0x29, (byte) (blocks - 1)).put(table + 0x2F, (byte) 1).putInt(table + 0x34, content.length);
        b.position(table + 0x1000);
        b.put(content);

        // Each hash entry is 0x18 bytes: a 20-byte SHA-1, then the next block at 0x14, with
        // 0xFFFFFF ending the chain. The content must already be in place before hashing.
        for (int block = 0; block < blocks; block++) {
            int entry = hashTable + block * 0x18;
            b.position(entry);
            b.put(MessageDigest.getInstance("SHA-1").digest(
                    java.util.Arrays.copyOfRange(b.array(), table + block * 0x1000, table + (block + 1) * 0x1000)));
            b.putInt(entry + 0x14, block + 1 < blocks ? block + 1 : 0xFFFFFF);
        }
        return b.array();
    }

    /** A JPEG of varied colours. */
    static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red grows with x, green with y, blue stays 0x40.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A DDS file: the 124 byte header with pixel format, then the pixel data. */
    static byte[] dds(int width, int height, String fourCC, int bits, int[] masks, byte[] pixels) {
        // DDS is little-endian. The header is "DDS " plus 124 bytes, and height comes before
        // width.
        ByteBuffer b = ByteBuffer.allocate(128 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("DDS ".getBytes(StandardCharsets.US_ASCII)).putInt(124).putInt(0).putInt(height).putInt(width);
        b.position(76);
        b.putInt(32).putInt(0);
        // A null fourCC leaves four zero bytes, so the pixels are read through the bit count and
        // masks.
        b.put(fourCC == null ? new byte[4] : fourCC.getBytes(StandardCharsets.US_ASCII)).putInt(bits);
        for (int mask : masks) {
            b.putInt(mask);
        }
        b.position(128);
        return b.put(pixels).array();
    }

    /**
     * A USB stick folder: a sparse Data0000 of 512 MiB, and Data0001 holding a FATX content
     * partition of 16 KiB clusters with the given files ("Content/.../name").
     */
    static void stick(File folder, Map<String, byte[]> files) throws Exception {
        // Paths become nested TreeMaps, so folder entries are written in name order, not insertion
        // order.
        Map<String, Object> root = new TreeMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Map<String, Object> dir = root;
            String[] parts = file.getKey().split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                dir = (Map<String, Object>) dir.computeIfAbsent(parts[i], k -> new TreeMap<String, Object>());
            }
            dir.put(parts[parts.length - 1], file.getValue());
        }
        Fatx fatx = new Fatx();
        fatx.part.put("XTAF".getBytes(StandardCharsets.US_ASCII)).putInt(8, 32);
        // write returns the root folder's first cluster, which is stored at byte 12.
        fatx.part.putInt(12, fatx.write(root));
        try (RandomAccessFile data = new RandomAccessFile(new File(folder, "Data0000"), "rw")) {
            // The file is sized to 0x20000000 bytes, 512 MiB, without writing data.
            data.setLength(0x20000000L);
        }
        Files.write(new File(folder, "Data0001").toPath(), fatx.part.array());
    }

    private static final class Fatx {

        /**
         * Cluster n starts at 0x2000 + (n - 1) * 0x4000, so this 1 MiB buffer holds 63 clusters.
         */
        final ByteBuffer part = ByteBuffer.allocate(1 << 20);
        /**
         * Clusters are numbered from 1.
         */
        int next = 1;

        /** Writes a folder or a file into the next free clusters and returns its first one. */
        int write(Object node) {
            int first = next;
            byte[] data = node instanceof byte[] ? (byte[]) node : new byte[0x4000];
            // Rounded up to 16 KiB, never less than one cluster: 0x4001 bytes take 2 clusters, and
            // an empty file takes 1.
            int clusters = Math.max(1, (data.length + 0x3FFF) / 0x4000);
            next += clusters;
            for (int c = first; c < next; c++) {
                // Each cluster has a 4-byte chain entry from 0x1000 pointing to the next cluster;
                // -1 ends the chain.
                part.putInt(0x1000 + c * 4, c + 1 < next ? c + 1 : -1);
            }
            int at = 0x2000 + (first - 1) * 0x4000;
            if (node instanceof byte[]) {
                part.position(at);
                part.put(data);
            } else {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                    boolean folder = entry.getValue() instanceof Map;
                    // Entries are 64 bytes: name length, 0x10 for a folder, and the name from byte
                    // 2. The name must end before the first cluster at 0x2C. One folder cluster
                    // holds 256 entries.
                    part.put(at, (byte) entry.getKey().length()).put(at + 1, (byte) (folder ? 0x10 : 0));
                    part.position(at + 2);
                    part.put(entry.getKey().getBytes(StandardCharsets.ISO_8859_1));
                    // The child takes the clusters after this one. at is local, so the remaining
                    // entries still go into this folder's cluster.
                    part.putInt(at + 0x2C, write(entry.getValue()));
                    part.putInt(at + 0x30, folder ? 0 : ((byte[]) entry.getValue()).length);
                    at += 64;
                }
            }
            return first;
        }
    }
}
