/*
 * Exercises Arbiter.processFile directly on inputs made by Inputs in a per-test temp folder. The
 * inputs include packages, bare BLF files, a mixed folder, a USB stick, rejected or damaged inputs
 * and name clashes. write puts input files under that folder, and reclaimed points into
 * out/halo-3-reclaimed-files. reclaim returns the summary string, and error returns the message of
 * whatever exception processFile throws.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reclaim jobs, through Arbiter.processFile as TerminalUI and the window call it. */
class ReclaimTest {

    /**
     * A fresh folder is made for each test, so files saved by one test never change another test's
     * counts or suffixes.
     */
    @TempDir
    File dir;

    /**
     * Parent folders are created first, so nested names such as "in/sub/variant.king" work.
     */
    File write(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    File reclaimed(String path) {
        return new File(dir, "out/halo-3-reclaimed-files/" + path);
    }

    String reclaim(File input) throws Exception {
        return Arbiter.processFile(input, new File(dir, "out"));
    }

    /**
     * Any Exception subclass passes; only its message is compared.
     */
    String error(File input) {
        return assertThrows(Exception.class, () -> reclaim(input)).getMessage();
    }

    @Test
    void forgeMapPackage() throws Exception {
        byte[] pack = Inputs.pack(Inputs.HALO3, "sandbox.map", Inputs.map("Blood Gulch"));

        // The input is named MAP1 with no extension, yet it is still recognised and reclaimed as a
        // map.
        assertEquals("Reclaimed 1 map", reclaim(write("MAP1", pack)));

        assertTrue(reclaimed("maps/blood_gulch.map").isFile());
        // Beside the extracted map, the whole package is kept byte for byte under the map's name
        // with a .package extension.
        assertArrayEquals(pack, Files.readAllBytes(reclaimed("maps/blood_gulch.package").toPath()));
    }

    @Test
    void gameModes() throws Exception {
        reclaim(write("GAME1", Inputs.pack(Inputs.HALO3, "variant.slayer", Inputs.blf(2, "Team Slayer"))));
        reclaim(write("variant.oddball", Inputs.blf(3, "Ball Game")));

        assertTrue(reclaimed("game-modes/team_slayer.slayer").isFile());
        assertTrue(reclaimed("game-modes/team_slayer.package").isFile());
        assertTrue(reclaimed("game-modes/ball_game.oddball").isFile());
        // Three entries: the two variants plus one package copy, since the bare oddball file gets
        // no .package copy.
        assertEquals(3, reclaimed("game-modes").list().length);
    }

    @Test
    void folder() throws Exception {
        write("in/A", Inputs.pack(Inputs.HALO3, "sandbox.map", Inputs.map("Narrows")));
        write("in/B", Inputs.pack(Inputs.HALO3, "variant.ctf", Inputs.blf(1, "Flags")));
        write("in/C", Inputs.pack(Inputs.HALO3, "screen.shot",
                Inputs.blf(13, "Sunset", Inputs.chunk("data", Inputs.jpeg(640, 360)))));
        write("in/notes.txt", "not a save".getBytes());
        write("in/sub/variant.king", Inputs.blf(4, "Hill"));

        // Recognised files are counted across the folder and its subfolder, and notes.txt is
        // skipped without an error. The summary lists pictures, maps, then game modes with
        // plurals: the capture flag variant and the nested king variant make 2 game modes.
        assertEquals("Reclaimed 1 picture, 1 map and 2 game modes", reclaim(new File(dir, "in")));
    }

    @Test
    void usbStick() throws Exception {
        File stick = new File(dir, "stick");
        stick.mkdirs();
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Only this package sits under the 4D5307E6 folder, which matches Inputs.HALO3; the second
        // sits under another title folder and is not reclaimed, hence "1 map".
        files.put("Content/E000000000000001/4D5307E6/00000002/F00D", Inputs.pack(Inputs.HALO3, "sandbox.map",
                Inputs.map("Stick Map")));
        files.put("Content/E000000000000001/FFFE07D1/00000002/CAFE", Inputs.pack(Inputs.HALO3, "sandbox.map",
                Inputs.map("Outside")));
        Inputs.stick(stick, files);
        File temp = new File(System.getProperty("java.io.tmpdir"));
        // Snapshots the temp entries with this prefix so the end of the test can check that
        // reading the stick leaves none behind.
        String[] before = temp.list((d, name) -> name.startsWith("halo3-reclaimer-"));

        assertEquals("Reclaimed 1 map", reclaim(stick));
        assertTrue(reclaimed("maps/stick_map.map").isFile());
        // Without the delete, the second reclaim would save a renamed copy alongside the first,
        // and the isFile check would pass without proving anything.
        assertTrue(reclaimed("maps/stick_map.map").delete());
        // Naming the Data0000 file instead of the stick folder reaches the same content.
        assertEquals("Reclaimed 1 map", reclaim(new File(stick, "Data0000")));
        assertTrue(reclaimed("maps/stick_map.map").isFile());

        assertEquals(Arrays.asList(before),
                Arrays.asList(temp.list((d, name) -> name.startsWith("halo3-reclaimer-"))));
    }

    @Test
    void filesThatAreNotReclaimed() throws Exception {
        assertEquals("343: Not a Halo game (file): not a Halo 3 package",
                error(write("OTHER", Inputs.pack(0x4D530877, "sandbox.map", Inputs.map("Other")))));
        assertEquals("003: Cannot process file: not a screenshot, map or game mode",
                error(write("film", Inputs.blf(11, "Film"))));
        write("empty/notes.txt", "nothing".getBytes());
        // A folder with nothing recognised raises an error instead of reporting zero files.
        assertEquals("343: Not a Halo game (file): no Halo 3 files found", error(new File(dir, "empty")));
        byte[] pack = Inputs.pack(Inputs.HALO3, "sandbox.map", Inputs.map("Cut"));
        // The full package here is 0xD000 bytes: the hash table at 0xA000, the file table at
        // 0xB000 and the 633-byte map at 0xC000. Cutting it to 0xB800 keeps half of the file table
        // and none of the content.
        assertEquals("003: Cannot process file: damaged package",
                error(write("CUT", Arrays.copyOf(pack, 0xB800))));
    }

    @Test
    void damagedBlockIsSavedWithWarning() throws Exception {
        byte[] pack = Inputs.pack(Inputs.HALO3, "sandbox.map", Inputs.map("Damaged"));
        // Flipping the low bit of the last byte changes the content block, the second block
        // hashed, so only its SHA-1 mismatches.
        pack[pack.length - 1] ^= 1;
        // System.out is swapped to capture the warning and restored in finally, even when the
        // assert fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            assertEquals("Reclaimed 1 map", reclaim(write("BAD", pack)));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(output.toString().contains("Warning: 1 block(s) of sandbox.map do not match the package hashes"));
        assertTrue(reclaimed("maps/damaged.map").isFile());
    }

    @Test
    void savedNames() throws Exception {
        File map = write("sandbox.map", Inputs.map("Same Name"));
        reclaim(map);
        // Reclaiming the same file again adds no second copy; only the different file with the
        // same name, here a 400-byte mvar, gets the "_2" suffix.
        reclaim(map);
        reclaim(write("other.map", Inputs.blf(10, "Same Name", Inputs.chunk("mvar", 400))));

        assertEquals(Arrays.asList("same_name.map", "same_name_2.map"),
                Arrays.asList(reclaimed("maps").list()).stream().sorted().toList());
        // No screenshots folder is created when no picture was saved.
        assertFalse(reclaimed("screenshots").exists());
    }
}
