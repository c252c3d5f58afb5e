/*
 * Shows a small Swing window for running a reclaim on a chosen input and output. It has two path
 * fields, each with a Browse button that fills the field from a file chooser, a Reclaim button and
 * a read-only result area. open queues construction on the event dispatch thread, and the
 * constructor lays out and shows the frame. On each click, reclaim reads both fields, passes them
 * to Arbiter.processFile, and shows the returned summary or the thrown exception as built by
 * TerminalUI.reclaimedLine or TerminalUI.errorLine. The components carry names so that tests can
 * look them up.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GraphicalUI {

    /**
     * Both fields are read afresh on every Reclaim click, and each one also sets the start folder
     * of its own Browse chooser.
     */
    private final JTextField inputField = new JTextField(40);
    private final JTextField outputField = new JTextField(40);
    /**
     * Holds either the reclaimed line or an error line, replaced whole on each click; two rows of
     * forty columns.
     */
    private final JTextArea outcome = new JTextArea(2, 40);

    public static void open() {
        // Swing components must be built on the event dispatch thread, so open returns before the
        // window exists; GraphicalUITest polls for the frame for that reason.
        SwingUtilities.invokeLater(GraphicalUI::new);
    }

    private GraphicalUI() {
        // Titled with the program's name, the first line of TerminalUI.showVersion.
        JFrame frame = new JFrame("Halo 3 Reclaimer");
        // Closing the window ends the whole JVM, not just the frame.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Labels, fields and Browse buttons in three columns of two rows.
        JPanel labels = new JPanel(new GridLayout(2, 1, 5, 5));
        JPanel fields = new JPanel(new GridLayout(2, 1, 5, 5));
        JPanel buttons = new JPanel(new GridLayout(2, 1, 5, 5));
        labels.add(new JLabel("Input file or folder:"));
        fields.add(inputField);
        // Arbiter.processFile also takes a folder, or a USB stick's folder or Data file.
        buttons.add(browseButton(inputField, JFileChooser.FILES_AND_DIRECTORIES));
        labels.add(new JLabel("Output directory:"));
        fields.add(outputField);
        buttons.add(browseButton(outputField, JFileChooser.DIRECTORIES_ONLY));
        JPanel form = new JPanel(new BorderLayout(5, 5));
        form.add(labels, BorderLayout.WEST);
        form.add(fields, BorderLayout.CENTER);
        form.add(buttons, BorderLayout.EAST);

        JButton reclaim = new JButton("Reclaim");
        // GraphicalUITest.find looks up these four names, so renaming any of them breaks that
        // test.
        reclaim.setName("reclaim");
        reclaim.addActionListener(e -> reclaim());
        inputField.setName("input");
        outputField.setName("output");
        outcome.setName("outcome");
        // Long paths wrap instead of being cut off.
        outcome.setEditable(false);
        outcome.setLineWrap(true);

        frame.add(form, BorderLayout.NORTH);
        frame.add(reclaim, BorderLayout.CENTER);
        frame.add(outcome, BorderLayout.SOUTH);
        // pack sizes the frame from its components' preferred sizes first, because centring with
        // setLocationRelativeTo(null) uses the frame's current size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private JButton browseButton(JTextField field, int selectionMode) {
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            // The chooser opens at whatever path the field already holds.
            JFileChooser chooser = new JFileChooser(field.getText());
            chooser.setFileSelectionMode(selectionMode);
            // Only an approved choice overwrites the field; cancelling leaves the typed text as it
            // was.
            if (chooser.showOpenDialog(browse) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getPath());
            }
        });
        return browse;
    }

    private void reclaim() {
        String input = inputField.getText().trim();
        String output = outputField.getText().trim();
        // Fields holding only spaces count as empty. No File is built and nothing is read in that
        // case; with the output left empty, the test expects "Error 001: Please select file and
        // directory".
        if (input.isEmpty() || output.isEmpty()) {
            outcome.setText("Error " + ErrorHandler.NEED_SELECTION);
            return;
        }

        // The same output folder goes to processFile and to reclaimedLine, which reports the
        // halo-3-reclaimed-files folder under it, for example "Reclaimed 1 map into:
        // <out>/halo-3-reclaimed-files".
        File outputDir = new File(output);
        try {
            // This runs synchronously inside the click handler, so the text is set before doClick
            // returns, and the test relies on that.
            outcome.setText(TerminalUI.reclaimedLine(Arbiter.processFile(new File(input), outputDir), outputDir));
        } catch (Exception e) {
            outcome.setText(TerminalUI.errorLine(e));
        }
    }
}
