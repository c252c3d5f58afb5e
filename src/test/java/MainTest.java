/*
 * Runs the command line in a child JVM and checks its exit status and its merged output text. The
 * child uses the same JDK's java binary with target/classes as its classpath, relative to the
 * working directory, so the classes must be compiled there first. The tests cover version and
 * help, three error cases and one reclaim of a bare map file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, run in a child JVM as a user runs it, since its errors end the process. */
class MainTest {

    /**
     * Reads all output before waitFor so the child cannot block on a full pipe; the output is also
     * the assertion message, so a wrong status shows what was printed.
     */
    static String run(int status, String... args) throws Exception {
        String[] command = new String[args.length + 4];
        // java.home belongs to the JVM running the tests, so the child runs on the same Java.
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = "target/classes";
        command[3] = "Main";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(status, process.waitFor(), output);
        return output;
    }

    @Test
    void versionAndHelp() throws Exception {
        assertTrue(run(0, "--version").contains("Version: 0.3"));
        assertTrue(run(0, "-h").contains("java -jar halo3-reclaimer.jar <command> <input> [output]"));
    }

    @Test
    void errors() throws Exception {
        assertTrue(run(1, "--bogus").contains("Error 500: Unknown command: --bogus"));
        // Status 1 shows that a second argument after -v ends the process with a failure code.
        assertTrue(run(1, "-v", "extra").contains("Error 002: Too many arguments"));
        // A missing input path is named back in the message.
        assertTrue(run(1, "--file", "missing.map").contains("Error 123: Input file problem: missing.map"));
    }

    @Test
    void reclaimsABareMap(@TempDir File dir) throws Exception {
        File map = new File(dir, "sandbox.map");
        Files.write(map.toPath(), Inputs.map("Guardian Forge"));
        File out = new File(dir, "out");

        // The out folder does not exist yet; the reclaim creates it.
        String output = run(0, "--file", map.getPath(), out.getPath());

        File reclaimed = new File(out, "halo-3-reclaimed-files");
        assertTrue(output.contains("Reclaimed 1 map into: " + reclaimed.getAbsolutePath()), output);
        // The saved file is named from the BLF name "Guardian Forge", not from sandbox.map.
        assertTrue(new File(reclaimed, "maps/guardian_forge.map").isFile());
    }
}
