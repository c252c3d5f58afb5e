/*
 * Drives the window end to end. The test writes a bare map into a temp folder, starts Main with no
 * arguments and waits for the titled frame to show. On the event thread it then fills the input
 * and clicks Reclaim twice, first with no output folder and then with one. It checks both result
 * texts and the saved map. find walks the component tree using the names GraphicalUI gives its
 * fields, button and result area.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window that Main opens without arguments; it needs a display (Xvfb in CI). */
class GraphicalUITest {

    /**
     * Depth-first search that checks the parent before its children and returns the first match,
     * or null when no component has the name; unnamed components have a null name, which equals
     * treats as no match.
     */
    static Component find(Component parent, String name) {
        if (name.equals(parent.getName())) {
            return parent;
        }
        if (parent instanceof Container) {
            for (Component child : ((Container) parent).getComponents()) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void reclaimsFromTheWindow(@TempDir File dir) throws Exception {
        File map = new File(dir, "sandbox.map");
        Files.write(map.toPath(), Inputs.map("Window Map"));
        File out = new File(dir, "out");

        Main.main(new String[0]);
        JFrame window = null;
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, since open only queues
        // the window; if it never shows, frame stays null and find fails on it.
        for (int tries = 0; window == null && tries < 100; tries++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && frame.getTitle().equals("Halo 3 Reclaimer")) {
                    window = (JFrame) frame;
                }
            }
        }
        // Copied into an effectively final local so the lambda below can use it.
        JFrame frame = window;
        // The lambda cannot assign locals, so the two result texts leave it through this array.
        String[] shown = new String[2];
        // invokeAndWait runs the lookups and clicks on the event thread and blocks until they
        // finish, so shown is filled before the asserts.
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton reclaim = (AbstractButton) find(frame, "reclaim");
            JTextComponent outcome = (JTextComponent) find(frame, "outcome");
            ((JTextComponent) find(frame, "input")).setText(map.getPath());
            // At this point the output field is still empty, so this click gives the selection
            // error.
            reclaim.doClick();
            shown[0] = outcome.getText();
            ((JTextComponent) find(frame, "output")).setText(out.getPath());
            reclaim.doClick();
            shown[1] = outcome.getText();
            // dispose closes the frame without a window-closing event, so EXIT_ON_CLOSE does not
            // end the test JVM.
            frame.dispose();
        });

        assertEquals("Error 001: Please select file and directory", shown[0]);
        File reclaimed = new File(out, "halo-3-reclaimed-files");
        assertEquals("Reclaimed 1 map into: " + reclaimed.getAbsolutePath(), shown[1]);
        // The saved name comes from the BLF name "Window Map", lowercased with the space turned
        // into an underscore.
        assertTrue(new File(reclaimed, "maps/window_map.map").isFile());
    }
}
