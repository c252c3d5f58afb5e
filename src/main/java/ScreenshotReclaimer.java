import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Screenshot extraction engine that handles Xbox 360 screenshot files.
 * Supports STFS containers, DDS, TGA, and raw texture formats commonly used for screenshots.
 * Converts extracted images to JPEG format.
 */
public class ScreenshotReclaimer {
    
    // Halo 3 screenshot resolution
    private static final int HALO3_SCREENSHOT_WIDTH = 1280;
    private static final int HALO3_SCREENSHOT_HEIGHT = 720;
    
    /**
     * The DDS magic is read little-endian, so the four bytes "DDS " as stored in the file compare
     * equal to this constant.
     */
    private static final int DDS_MAGIC = 0x20534444; // "DDS "
    private static final int DDS_HEADER_SIZE = 124;
    private static final int DDS_PIXELFORMAT_SIZE = 32;
    private static final int FOURCC_DXT1 = 0x31545844; // "DXT1"
    private static final int FOURCC_DXT3 = 0x33545844; // "DXT3"
    private static final int FOURCC_DXT5 = 0x35545844; // "DXT5"
    /**
     * The STFS magics are read big-endian, so each constant matches its four ASCII bytes in file
     * order.
     */
    private static final int STFS_MAGIC_CON = 0x434F4E20; // "CON "
    private static final int STFS_MAGIC_LIVE = 0x4C495645; // "LIVE"
    private static final int STFS_MAGIC_PIRS = 0x50495253; // "PIRS"
    /**
     * Name of the embedded metadata entry looked up inside an STFS package to read the screenshot
     * title.
     */
    private static final String SCREENSHOT_FILE = "screen.shot";
    
    /**
     * Extracts screenshot from Xbox 360 screenshot file
     */
    public void extractScreenshot(File inputFile, File outputDir) throws Exception {

        // Read file data
        byte[] fileData = readFile(inputFile);
        // Diagnostic output goes to stdout. Errors are reported separately through ErrorHandler.
        System.out.println("File size: " + fileData.length + " bytes");
        
        // Fewer than 4 bytes cannot hold any of the four-byte magics checked below.
        if (fileData.length < 4) {
            throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS);
        }
        
        // Print file header for debugging
        System.out.print("File header: ");
        // Dumps at most the first 16 bytes in hex, fewer when the file is shorter.
        for (int i = 0; i < Math.min(16, fileData.length); i++) {
            System.out.printf("%02X ", fileData[i] & 0xFF);
        }
        System.out.println();
        
        // Try to detect screenshot format based on file header
        BufferedImage image = null;
        
        // Check for STFS container
        if (isSTFSFile(fileData)) {
            System.out.println("Detected STFS file format");
            // Detection order matters. STFS, DDS and BLF are exact magic matches, but the TGA test
            // looks only at one byte, so it must come after them.
            image = extractFromSTFS(fileData);
        }
        // Check for DDS format
        else if (isDDSFile(fileData)) {
            System.out.println("Detected DDS file format");
            image = extractFromDDS(fileData);
        }
        // Check for a bare screenshot (BLF) file, its JPEG is searched for as in a package
        else if (MapReclaimer.isBLFFile(fileData)) {
            System.out.println("Detected screenshot (BLF) file");
            image = findAndExtractJPEG(fileData);
        }
        // Check for TGA format
        else if (isTGAFile(fileData)) {
            System.out.println("Detected TGA file format");
            try {
                image = extractFromTGA(fileData);
            } catch (Exception e) {
                // The TGA test matches any third byte of 2, 3 or 10, so raw texture data can land here
                System.out.println("Not a TGA image, trying raw Xbox texture extraction");
                image = extractFromRawXboxTexture(fileData);
            }
        }
        // Try raw Xbox 360 texture data
        else {
            System.out.println("Unknown format, trying raw Xbox texture extraction");
            // Anything unrecognised falls back to guessing raw pixel layouts. This may return
            // null, which is rejected just below.
            image = extractFromRawXboxTexture(fileData);
        }
        
        if (image == null) {
            throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS);
        }
        
        System.out.println("Successfully extracted image: " + image.getWidth() + "x" + image.getHeight());
        
        // A JPEG has no alpha, so an image with alpha has each pixel's colour copied and its alpha dropped
        if (image.getColorModel().hasAlpha()) {
            int w = image.getWidth(), h = image.getHeight();
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            rgb.setRGB(0, 0, w, h, image.getRGB(0, 0, w, h, null, 0, w), 0, w);
            image = rgb;
        }

        // Convert to JPEG byte array and save via shared file-writing
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO.write returns false when no registered writer accepts this image type, so that
        // case is treated as a failure too.
        if (!ImageIO.write(image, "jpg", jpeg)) {
            throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS);
        }

        // LinkedHashMap keeps the entries in insertion order for saveFiles.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(".jpg", jpeg.toByteArray());
        // The title comes from embedded metadata and may be an empty string. The base name comes
        // from the input file.
        Arbiter.saveFiles(outputDir, readScreenshotName(fileData), MapReclaimer.baseName(inputFile), files);
    }

    /** Reads the screenshot title from the embedded screen.shot metadata, or "" if unavailable. */
    private String readScreenshotName(byte[] data) {
        try {
            // For a package, only the screen.shot entry holds the metadata. Any other input is
            // parsed as metadata directly.
            byte[] shot = isSTFSFile(data) ? MapReclaimer.readPackageFile(data, SCREENSHOT_FILE) : data;
            MapReclaimer.ContentInfo ci = shot == null ? null : MapReclaimer.readContentInfo(shot);
            // A missing or empty name falls through to return "", and so does any exception below.
            if (ci != null && !ci.name.isEmpty()) {
                System.out.println("Screenshot: \"" + ci.name + "\"");
                return ci.name;
            }
        } catch (Exception e) {
            // Non-fatal; no name available.
        }
        return "";
    }
    
    /**
     * Reads the entire file into a byte array
     */
    private byte[] readFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The whole file is buffered in memory. The length is cast to int, and the file must
            // be read in one read call.
            byte[] data = new byte[(int) file.length()];
            int bytesRead = fis.read(data);
            // A short read fails the whole extraction rather than working on partial data.
            if (bytesRead != data.length) {
                throw new IOException(ErrorHandler.CANT_PROCESS + ": Could not read entire file");
            }
            return data;
        }
    }
    
    /**
     * Checks if the file is a STFS container file by examining magic bytes
     * STFS files start with "CON ", "LIVE", or "PIRS" (big endian)
     */
    private boolean isSTFSFile(byte[] data) {
        // Needs four bytes for the magic, so shorter arrays are simply "not STFS".
        if (data.length < 4) return false;
        
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        int magic = buffer.getInt(0);
        
        return magic == STFS_MAGIC_CON || magic == STFS_MAGIC_LIVE || magic == STFS_MAGIC_PIRS;
    }
    
    /**
     * Checks if the file is a DDS file by examining magic bytes
     * DDS files start with "DDS " in little-endian
     */
    private boolean isDDSFile(byte[] data) {
        if (data.length < 4) return false;
        
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt(0);
        
        return magic == DDS_MAGIC;
    }
    
    /**
     * Checks if the file is a TGA file by examining header structure
     */
    private boolean isTGAFile(byte[] data) {
        // 18 bytes is the fixed TGA header length read by extractFromTGA.
        if (data.length < 18) return false;
        
        // TGA files have specific header structure
        int imageType = data[2] & 0xFF;
        // Only the image-type byte is checked, so this can match arbitrary data. Types 3 and 10
        // pass here, but extractFromTGA accepts only type 2 and throws for the rest.
        return (imageType == 2 || imageType == 3 || imageType == 10); // Common TGA types
    }
    
    /**
     * Extracts image from STFS container file
     */
    private BufferedImage extractFromSTFS(byte[] data) throws Exception {
        // First try to find JPEG data
        BufferedImage jpegImage = findAndExtractJPEG(data);
        if (jpegImage != null) {
            return jpegImage;
        }
        
        // Then look for raw image data at a set of candidate offsets
        int[] commonOffsets = {0xA000, 0xB000, 0xC000, 0xD000, 0xE000, 0xF000, 0x10000, 0x11000, 0x12000, 0x13000, 0x14000, 0x15000, 0x16000, 0x8000, 0x9000};
        
        for (int offset : commonOffsets) {
            // Offsets beyond the data are skipped. tryExtractFromOffset applies a stricter bound
            // of its own.
            if (offset < data.length) {
                BufferedImage image = tryExtractFromOffset(data, offset);
                if (image != null) {
                    return image;
                }
            }
        }
        
        // If we can't find it in common locations, scan more systematically
        return scanForImageData(data);
    }
    
    /**
     * Attempts to find and extract JPEG data from the file using clean endpoint detection
     */
    private BufferedImage findAndExtractJPEG(byte[] data) {
        // Look for JPEG file header (0xFF 0xD8)
        for (int i = 0; i < data.length - 10; i++) {
            // Scans every position for FF D8 and stops 10 bytes before the end. Each failed
            // candidate moves on to the next one.
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                // Found JPEG start marker, now find the end marker (0xFF 0xD9)
                int jpegEnd = findJPEGEnd(data, i);
                // A missing end marker gives -1, which fails this test, as does any span of 100
                // bytes or less.
                if (jpegEnd > i + 100) { // Must be reasonable size
                    
                    try {
                        // Extract exactly the JPEG data between start and end markers
                        byte[] jpegData = new byte[jpegEnd - i];
                        // The copy includes the FF D9 end marker, because findJPEGEnd returns the
                        // index just past it.
                        System.arraycopy(data, i, jpegData, 0, jpegData.length);
                        
                        // Try to decode the clean JPEG
                        ByteArrayInputStream bais = new ByteArrayInputStream(jpegData);
                        BufferedImage image = ImageIO.read(bais);
                        
                        // Decoded images must also pass the size and colour-variety checks, to
                        // reject small thumbnails or stray marker pairs.
                        if (image != null && isReasonableImage(image)) {
                            return image;
                        }
                    } catch (Exception e) {
                        continue; // Try next JPEG marker
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Tries to extract image from a specific offset
     */
    private BufferedImage tryExtractFromOffset(byte[] data, int offset) {
        // At least 1000 bytes must follow the offset. Shorter pixel spans still fail inside the
        // extractors and yield null.
        if (offset >= data.length - 1000) return null;
        
        // Halo 3 screenshot resolution first, then other sizes
        int[][] resolutions = {
            {HALO3_SCREENSHOT_WIDTH, HALO3_SCREENSHOT_HEIGHT},  // Halo 3 screenshot resolution
            {1024, 768},
            {800, 600},
            {640, 480},
            {1152, 648},
            {960, 540}
        };
        
        for (int[] res : resolutions) {
            int width = res[0];
            int height = res[1];
            
            // Try different color formats for each resolution
            // Priority order: ARGB32, then other formats
            BufferedImage image = tryExtractARGB32(data, width, height, offset);
            if (image != null && isReasonableImage(image)) {
                return image;
            }
            
            image = tryExtractRGB565(data, width, height, offset);
            if (image != null && isReasonableImage(image)) {
                return image;
            }
            
            // Try raw RGBA format 
            image = tryExtractRawRGBA(data, width, height, offset);
            if (image != null && isReasonableImage(image)) {
                return image;
            }
            
            // Try raw RGB format
            image = tryExtractRawRGB(data, width, height, offset);
            if (image != null && isReasonableImage(image)) {
                return image;
            }
            
            // Try XRGB32
            image = tryExtractXRGB32(data, width, height, offset);
            if (image != null && isReasonableImage(image)) {
                return image;
            }
        }
        
        return null;
    }
    
    /**
     * More systematic scanning for image data - only used if smart detection fails
     */
    private BufferedImage scanForImageData(byte[] data) {
        // Only scan at reasonable intervals to avoid spending too much time
        int chunkSize = 4096;
        
        // Steps by 1024 bytes (4096 / 4) and stops a full chunk before the end. For a 1 MiB file
        // that is about 1020 attempts, each trying 6 resolutions and 5 formats.
        for (int offset = 0; offset < data.length - chunkSize; offset += chunkSize / 4) {
            BufferedImage image = tryExtractFromOffset(data, offset);
            if (image != null) {
                return image;
            }
        }
        
        return null;
    }
    
    /**
     * Finds the end of a JPEG file by looking for the end marker (0xFF 0xD9)
     */
    private int findJPEGEnd(byte[] data, int start) {
        // Look for JPEG end marker after the start marker
        for (int i = start + 2; i < data.length - 1; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD9) {
                return i + 2; // Return position after the end marker
            }
        }
        return -1; // No end marker found
    }
    
    /**
     * Extracts image from DDS file
     */
    private BufferedImage extractFromDDS(byte[] data) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        
        // Read DDS magic (already checked)
        int magic = buffer.getInt();
        
        // Read DDS header
        int headerSize = buffer.getInt();
        // Only the standard 124-byte DDS header layout is parsed. Any other size is rejected
        // before fields are read.
        if (headerSize != DDS_HEADER_SIZE) {
            throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS);
        }
        
        int flags = buffer.getInt();
        // DDS stores height before width.
        int height = buffer.getInt();
        int width = buffer.getInt();
        int pitchOrLinearSize = buffer.getInt();
        int depth = buffer.getInt();
        int mipMapCount = buffer.getInt();
        
        // Skip reserved fields
        for (int i = 0; i < 11; i++) {
            // Skips 11 reserved ints (44 bytes) to reach the pixel format block at offset 76.
            buffer.getInt();
        }
        
        // Read pixel format
        int pfSize = buffer.getInt();
        int pfFlags = buffer.getInt();
        int pfFourCC = buffer.getInt();
        int pfRGBBitCount = buffer.getInt();
        int pfRBitMask = buffer.getInt();
        int pfGBitMask = buffer.getInt();
        int pfBBitMask = buffer.getInt();
        int pfABitMask = buffer.getInt();
        
        // Skip caps and reserved
        buffer.getInt(); // caps
        buffer.getInt(); // caps2
        buffer.getInt(); // caps3
        buffer.getInt(); // caps4
        // After these five ints the buffer sits at offset 128 (4-byte magic plus 124-byte header),
        // which is where the pixel data starts.
        buffer.getInt(); // reserved2
        
        // Handle different compression formats
        if (pfFourCC == FOURCC_DXT1 || pfFourCC == FOURCC_DXT3 || pfFourCC == FOURCC_DXT5) {
            return extractDXTCompressed(buffer, width, height, pfFourCC);
        } else if (pfRGBBitCount == 32) {
            // 32-bit pixels are split using the header's channel masks, so any channel order in
            // the file is handled.
            return extractRGBA32(buffer, width, height, pfRBitMask, pfGBitMask, pfBBitMask, pfABitMask);
        } else if (pfRGBBitCount == 24) {
            return extractRGB24(buffer, width, height);
        } else {
            throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS);
        }
    }
    
    /**
     * Extracts image from TGA file
     */
    private BufferedImage extractFromTGA(byte[] data) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        
        // Read TGA header
        int idLength = buffer.get() & 0xFF;
        int colorMapType = buffer.get() & 0xFF;
        // Header fields are read in file order. The reads only advance the buffer, so skipped
        // fields must still be consumed.
        int imageType = buffer.get() & 0xFF;
        
        // Color map specification
        buffer.getShort(); // first entry index
        buffer.getShort(); // color map length
        buffer.get();      // color map entry size
        
        // Image specification
        buffer.getShort(); // x origin
        buffer.getShort(); // y origin
        // Width and height are unsigned 16-bit values, hence the 0xFFFF mask.
        int width = buffer.getShort() & 0xFFFF;
        int height = buffer.getShort() & 0xFFFF;
        int pixelDepth = buffer.get() & 0xFF;
        int imageDescriptor = buffer.get() & 0xFF;
        
        // Skip ID field
        if (idLength > 0) {
            // The optional ID field sits between the 18-byte header and the pixel data.
            buffer.position(buffer.position() + idLength);
        }
        
        // Handle uncompressed RGB images
        if (imageType == 2) {
            if (pixelDepth == 24) {
                return extractTGARGB24(buffer, width, height, (imageDescriptor & 0x20) != 0);
            } else if (pixelDepth == 32) {
                return extractTGARGBA32(buffer, width, height, (imageDescriptor & 0x20) != 0);
            }
        }
        
        // Reached for any type other than 2, or for type 2 with a depth other than 24 or 32.
        throw ErrorHandler.makeException(ErrorHandler.CANT_PROCESS);
    }
    
    /**
     * Extracts image from raw Xbox 360 texture data
     */
    private BufferedImage extractFromRawXboxTexture(byte[] data) throws Exception {
        // Try Halo 3's 1280x720 first, then other common resolutions
        int[][] resolutions = {
            {HALO3_SCREENSHOT_WIDTH, HALO3_SCREENSHOT_HEIGHT},  // Halo 3 default
            {1024, 768},
            {800, 600},
            {640, 480},
            {1920, 1080}  // Full HD
        };
        
        // Try different offsets within the data
        int[] headerOffsets = {0, 128, 256, 512, 1024, 2048, 4096, 0xB000, 0x10000};
        
        for (int[] res : resolutions) {
            int width = res[0];
            int height = res[1];
            
            for (int offset : headerOffsets) {
                // Each branch checks that the full pixel span fits first. For 1920x1080 at 4 bytes
                // that is 8,294,400 bytes after the offset.
                if (data.length >= offset + width * height * 4) { // Assuming 32-bit RGBA
                    // Try ARGB32 format first
                    BufferedImage image = tryExtractARGB32(data, width, height, offset);
                    if (image != null && isReasonableImage(image)) {
                        return image;
                    }
                    
                    // Try RGBA32 format as backup
                    image = tryExtractRawRGBA(data, width, height, offset);
                    if (image != null && isReasonableImage(image)) {
                        return image;
                    }
                }
                
                // 16-bit formats need half the bytes, so smaller files can still be tried as
                // RGB565 after failing the 32-bit checks.
                if (data.length >= offset + width * height * 2) { // Assuming 16-bit
                    BufferedImage image = tryExtractRGB565(data, width, height, offset);
                    if (image != null && isReasonableImage(image)) {
                        return image;
                    }
                }
                
                if (data.length >= offset + width * height * 3) { // Assuming 24-bit RGB
                    BufferedImage image = tryExtractRawRGB(data, width, height, offset);
                    if (image != null && isReasonableImage(image)) {
                        return image;
                    }
                }
                
                // Try XRGB32 format
                if (data.length >= offset + width * height * 4) {
                    BufferedImage image = tryExtractXRGB32(data, width, height, offset);
                    if (image != null && isReasonableImage(image)) {
                        return image;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Tries to extract raw RGBA data assuming Xbox 360 texture format
     */
    private BufferedImage tryExtractRawRGBA(byte[] data, int width, int height, int offset) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // wrap with offset and length throws if the range exceeds the array. That exception is
            // caught below and returns null.
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, width * height * 4)
                                          .order(ByteOrder.LITTLE_ENDIAN);
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int b = buffer.get() & 0xFF;  // Blue first
                    int g = buffer.get() & 0xFF;  // Green second  
                    int r = buffer.get() & 0xFF;  // Red third
                    int a = buffer.get() & 0xFF;  // Alpha fourth
                    // Bytes are read as B, G, R, A in memory order and packed into the int ARGB
                    // layout BufferedImage expects.
                    int argb = (a << 24) | (r << 16) | (g << 8) | b;
                    image.setRGB(x, y, argb);
                }
            }
            
            if (!isReasonableImage(image)) {
                return null;
            }
            
            return image;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Tries to extract raw RGB data assuming Xbox 360 texture format
     */
    private BufferedImage tryExtractRawRGB(byte[] data, int width, int height, int offset) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, width * height * 3)
                                          .order(ByteOrder.LITTLE_ENDIAN);
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int b = buffer.get() & 0xFF;  // Blue first
                    int g = buffer.get() & 0xFF;  // Green second
                    int r = buffer.get() & 0xFF;  // Red third
                    // Bytes are read as B, G, R in memory order, three per pixel with no padding.
                    int rgb = (r << 16) | (g << 8) | b;
                    image.setRGB(x, y, rgb);
                }
            }
            
            if (!isReasonableImage(image)) {
                return null;
            }
            
            return image;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Tries to extract ARGB32 data (Alpha, Red, Green, Blue format)
     */
    private BufferedImage tryExtractARGB32(byte[] data, int width, int height, int offset) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, width * height * 4)
                                          .order(ByteOrder.LITTLE_ENDIAN);
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // A little-endian int puts byte 3 in the top bits, so memory order B, G, R, A
                    // becomes 0xAARRGGBB.
                    int pixel = buffer.getInt();
                    
                    // Extract ARGB components directly
                    int a = (pixel >>> 24) & 0xFF;
                    int r = (pixel >>> 16) & 0xFF;
                    int g = (pixel >>> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    
                    // Combine into standard ARGB format for BufferedImage
                    int argb = (a << 24) | (r << 16) | (g << 8) | b;
                    image.setRGB(x, y, argb);
                }
            }
            
            return isReasonableImage(image) ? image : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Tries to extract XRGB32 data (X, Red, Green, Blue format - 4th byte "X" is padding)
     */
    private BufferedImage tryExtractXRGB32(byte[] data, int width, int height, int offset) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, width * height * 4)
                                          .order(ByteOrder.LITTLE_ENDIAN);
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Same layout as ARGB32, but the top byte is dropped and the image has no
                    // alpha channel.
                    int pixel = buffer.getInt();
                    
                    // Extract XRGB components (ignore the X/padding byte)
                    int r = (pixel >>> 16) & 0xFF;
                    int g = (pixel >>> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    
                    // Combine into RGB format for BufferedImage
                    int rgb = (r << 16) | (g << 8) | b;
                    image.setRGB(x, y, rgb);
                }
            }
            
            return isReasonableImage(image) ? image : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Tries to extract RGB565 data (16-bit per pixel)
     */
    private BufferedImage tryExtractRGB565(byte[] data, int width, int height, int offset) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, width * height * 2)
                                          .order(ByteOrder.LITTLE_ENDIAN);
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = buffer.getShort() & 0xFFFF;
                    
                    // Extract RGB565 components
                    int r = ((pixel >> 11) & 0x1F) * 255 / 31;  // 5 bits red
                    // Green has 6 bits, so 63 becomes 255 and 32 becomes 129.
                    int g = ((pixel >> 5) & 0x3F) * 255 / 63;   // 6 bits green
                    int b = (pixel & 0x1F) * 255 / 31;          // 5 bits blue
                    
                    int rgb = (r << 16) | (g << 8) | b;
                    image.setRGB(x, y, rgb);
                }
            }
            
            if (!isReasonableImage(image)) {
                return null;
            }
            
            return image;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Extracts RGBA32 format image
     */
    private BufferedImage extractRGBA32(ByteBuffer buffer, int width, int height, 
                                      int rMask, int gMask, int bMask, int aMask) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = buffer.getInt();
                
                int r = extractMaskedValue(pixel, rMask);
                int g = extractMaskedValue(pixel, gMask);
                int b = extractMaskedValue(pixel, bMask);
                // A zero alpha mask means the format has no alpha, so the pixel is made fully
                // opaque.
                int a = aMask != 0 ? extractMaskedValue(pixel, aMask) : 255;
                
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                image.setRGB(x, y, argb);
            }
        }
        
        return image;
    }
    
    /**
     * Extracts RGB24 format image
     */
    private BufferedImage extractRGB24(ByteBuffer buffer, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bytes are read as B, G, R in memory order, with no per-row padding assumed.
                int b = buffer.get() & 0xFF;
                int g = buffer.get() & 0xFF;
                int r = buffer.get() & 0xFF;
                
                int rgb = (r << 16) | (g << 8) | b;
                image.setRGB(x, y, rgb);
            }
        }
        
        return image;
    }
    
    /**
     * Extracts TGA RGB24 format image
     */
    private BufferedImage extractTGARGB24(ByteBuffer buffer, int width, int height, boolean topLeftOrigin) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        
        // TGA stores images bottom-up, unless the descriptor's bit 5 marks a top-left origin
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int b = buffer.get() & 0xFF;
                int g = buffer.get() & 0xFF;
                int r = buffer.get() & 0xFF;
                
                int rgb = (r << 16) | (g << 8) | b;
                image.setRGB(x, topLeftOrigin ? height - 1 - y : y, rgb);
            }
        }
        
        return image;
    }
    
    /**
     * Extracts TGA RGBA32 format image
     */
    private BufferedImage extractTGARGBA32(ByteBuffer buffer, int width, int height, boolean topLeftOrigin) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        // TGA stores images bottom-up, unless the descriptor's bit 5 marks a top-left origin
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int b = buffer.get() & 0xFF;
                int g = buffer.get() & 0xFF;
                int r = buffer.get() & 0xFF;
                int a = buffer.get() & 0xFF;
                
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                image.setRGB(x, topLeftOrigin ? height - 1 - y : y, argb);
            }
        }
        
        return image;
    }
    
    /**
     * Extracts DXT1, DXT3 or DXT5 compressed image: 4x4 blocks, left to right, top to bottom
     */
    BufferedImage extractDXTCompressed(ByteBuffer buffer, int width, int height, int fourCC) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] alphas = new int[16];
        
        for (int blockY = 0; blockY < height; blockY += 4) {
            for (int blockX = 0; blockX < width; blockX += 4) {
                if (fourCC == FOURCC_DXT3) {
                    // 4 bits of explicit alpha per pixel, stretched to 0-255
                    long bits = buffer.getLong();
                    for (int i = 0; i < 16; i++) {
                        alphas[i] = (int) ((bits >>> (4 * i)) & 0xF) * 17;
                    }
                } else if (fourCC == FOURCC_DXT5) {
                    // Two alpha values, then 48 bits of 3-bit indices into the values between them
                    int a0 = buffer.get() & 0xFF;
                    int a1 = buffer.get() & 0xFF;
                    long bits = (buffer.getShort() & 0xFFFFL) | ((buffer.getInt() & 0xFFFFFFFFL) << 16);
                    for (int i = 0; i < 16; i++) {
                        alphas[i] = interpolateDXT5Alpha(a0, a1, (int) ((bits >>> (3 * i)) & 7));
                    }
                }
                
                int[] colors = readDXTColors(buffer, fourCC == FOURCC_DXT1);
                int indices = buffer.getInt();
                
                for (int i = 0; i < 16; i++) {
                    int x = blockX + i % 4;
                    int y = blockY + i / 4;
                    // Blocks at the right and bottom edges may reach past the image
                    if (x < width && y < height) {
                        int argb = colors[(indices >>> (2 * i)) & 3];
                        if (fourCC != FOURCC_DXT1) {
                            argb = (alphas[i] << 24) | (argb & 0xFFFFFF);
                        }
                        image.setRGB(x, y, argb);
                    }
                }
            }
        }
        
        return image;
    }
    
    /**
     * Reads the two RGB565 colours of a DXT colour block and returns the four colours they give.
     * In DXT1, c0 <= c1 gives three colours and transparent black.
     */
    private int[] readDXTColors(ByteBuffer buffer, boolean dxt1) {
        int c0 = buffer.getShort() & 0xFFFF;
        int c1 = buffer.getShort() & 0xFFFF;
        int[] first = expandRGB565(c0);
        int[] second = expandRGB565(c1);
        boolean fourColors = !dxt1 || c0 > c1;
        
        int[] colors = new int[4];
        colors[0] = toOpaqueARGB(first, second, 1, 0, 1);
        colors[1] = toOpaqueARGB(first, second, 0, 1, 1);
        colors[2] = fourColors ? toOpaqueARGB(first, second, 2, 1, 3) : toOpaqueARGB(first, second, 1, 1, 2);
        colors[3] = fourColors ? toOpaqueARGB(first, second, 1, 2, 3) : 0;
        return colors;
    }
    
    private int[] expandRGB565(int pixel) {
        return new int[] {
            ((pixel >> 11) & 0x1F) * 255 / 31,
            ((pixel >> 5) & 0x3F) * 255 / 63,
            (pixel & 0x1F) * 255 / 31
        };
    }
    
    /**
     * Mixes two colours as (w0 * first + w1 * second) / sum per channel
     */
    private int toOpaqueARGB(int[] first, int[] second, int w0, int w1, int sum) {
        int argb = 0xFF;
        for (int c = 0; c < 3; c++) {
            argb = (argb << 8) | (w0 * first[c] + w1 * second[c]) / sum;
        }
        return argb;
    }
    
    /**
     * a0 > a1 gives eight alpha values between them, otherwise six plus 0 and 255
     */
    private int interpolateDXT5Alpha(int a0, int a1, int index) {
        if (index == 0) return a0;
        if (index == 1) return a1;
        if (a0 > a1) return ((8 - index) * a0 + (index - 1) * a1) / 7;
        if (index == 6) return 0;
        if (index == 7) return 255;
        return ((6 - index) * a0 + (index - 1) * a1) / 5;
    }
    
    /**
     * Extracts a masked value from a pixel
     */
    private int extractMaskedValue(int pixel, int mask) {
        // A zero mask would give a shift of 32 and a divide by zero, so it maps straight to 0.
        if (mask == 0) return 0;
        
        int value = pixel & mask;
        
        // Find how many bits to shift right
        int shift = Integer.numberOfTrailingZeros(mask);
        value = value >> shift;
        
        // Scale to 0-255 range
        int bitCount = Integer.bitCount(mask);
        if (bitCount < 8) {
            // Narrow channels are stretched to 0..255. A 5-bit mask 0xF800 turns 31 into 255.
            // Masks of 8 bits or more are only shifted, not scaled.
            value = (value * 255) / ((1 << bitCount) - 1);
        }
        
        return value;
    }
    
    /**
     * Checks if an image looks reasonable (not just noise)
     */
    private boolean isReasonableImage(BufferedImage image) {
        if (image == null) return false;
        
        int width = image.getWidth();
        int height = image.getHeight();
        
        // Only sizes from 320x240 up to 1920x1080 are accepted. Every candidate resolution tried
        // above falls in this range.
        if (width < 320 || height < 240 || width > 1920 || height > 1080) {
            return false;
        }
        
        // Sample some pixels to see if there's variation (not all one color)
        int sampleCount = Math.min(200, (width * height) / 100);
        int colorVariety = 0;
        int totalSamples = 0;
        int[] sampleColors = new int[sampleCount];
        
        // Sample pixels across the image
        int stepX = Math.max(1, width / 20);
        int stepY = Math.max(1, height / 20);
        
        for (int y = 0; y < height && totalSamples < sampleCount; y += stepY) {
            for (int x = 0; x < width && totalSamples < sampleCount; x += stepX) {
                int rgb = image.getRGB(x, y) & 0xFFFFFF; // Ignore alpha
                boolean isNewColor = true;
                
                // Check if we've seen this color before
                for (int i = 0; i < colorVariety; i++) {
                    if (sampleColors[i] == rgb) {
                        isNewColor = false;
                        break;
                    }
                }
                
                // Distinct colours are counted by a linear scan over at most sampleCount entries.
                if (isNewColor && colorVariety < sampleCount) {
                    sampleColors[colorVariety] = rgb;
                    colorVariety++;
                }
                
                totalSamples++;
            }
        }
        
        // Reasonable images should have decent color variety and not be all one color
        if (colorVariety < 10) return false; // Too little color variety
        
        // Require at least one sampled color that is not pure black and one that is not pure white
        boolean hasNonBlack = false;
        boolean hasNonWhite = false;
        
        for (int i = 0; i < colorVariety; i++) {
            int color = sampleColors[i];
            if (color != 0x000000) hasNonBlack = true;
            if (color != 0xFFFFFF) hasNonWhite = true;
        }
        
        return hasNonBlack && hasNonWhite;
    }
}
