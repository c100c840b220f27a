/*
 * Tests the remote access dialog against a local server on API_PORT and TUNNEL_PORT that reads its
 * single user and gateway from a users.json written for each case. Each case starts the program,
 * opens the dialog and finds its RemoteAccessPanel; afterward the dialog is hidden and the server
 * closed. Buttons and labels are found by their bundle texts, and modal option panes are opened
 * with invokeLater and then found by dialog title, so the test thread is not blocked while they
 * show. The last case starts two separate processes to check that only the "wram" argument starts
 * the edge controller.
 */
package gateway;

import static gateway.TestApp.awaitWindow;
import static gateway.TestApp.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.gui.remoteaccess.RemoteAccessPanel;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;

import standin.RemoteAccessServerStandIn;

class RemoteAccessTest {

    /** The test conf points RemoteAccessConfig at this port. */
    private static final int API_PORT = 18088;
    /**
     * The gateway entry in users.json gives this as its serverPort.
     */
    private static final int TUNNEL_PORT = 18089;

    private DesktopApplicationGateway app;
    private Closeable server;
    private RemoteAccessPanel panel;

    @BeforeEach
    void openDialog(@TempDir Path dir) throws Exception {
        app = TestApp.start();
        Path users = dir.resolve("users.json");
        Files.writeString(users, "{\"users\":[{\"email\":\"operator@example.com\",\"password\":\"operator\",\"gateways\":["
                + "{\"name\":\"Plant A\",\"user\":\"ec2-user\",\"address\":\"127.0.0.1\",\"serverPort\":" + TUNNEL_PORT + ",\"port\":5020}]}]}");
        server = RemoteAccessServerStandIn.start(API_PORT, TUNNEL_PORT, users);
        // The remoteAccess action must already be enabled before it is invoked.
        assertTrue(app.getContext().getActionMap().get("remoteAccess").isEnabled());
        EventQueue.invokeAndWait(app::remoteAccess);
        // The panel is found inside whichever window holds it, once that window shows.
        panel = (RemoteAccessPanel) find(awaitWindow(w -> find(w, RemoteAccessPanel.class::isInstance) != null),
                RemoteAccessPanel.class::isInstance);
    }

    @AfterEach
    void closeDialog() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // The dialog is hidden, not disposed, before the server it talks to is closed.
            panel.getTopLevelAncestor().setVisible(false);
        });
        server.close();
    }

    @Test
    void connectListsTheUsersGatewaysAndOkConnectsUntilDisconnect() throws Exception {
        signIn("operator");
        // Connect opens a modal list of gateways, so the click is queued and optionPane waits for
        // the dialog.
        EventQueue.invokeLater(button("jbConnect")::doClick);
        JOptionPane list = optionPane("Connection");
        JTable table = (JTable) find(list, JTable.class::isInstance);
        assertEquals(1, table.getRowCount());
        assertEquals("Plant A", table.getValueAt(0, table.getColumn("name").getModelIndex()));
        EventQueue.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        EventQueue.invokeAndWait(() -> list.setValue(JOptionPane.OK_OPTION));
        // Waits up to 100 × 50 ms = 5 s for the panel to show the connected text.
        for (int i = 0; i < 100 && !shows(text("RemoteAccessPanel.Connected")); i++) {
            Thread.sleep(50);
        }
        assertTrue(shows(text("RemoteAccessPanel.Connected")));
        // A label must read 18090, one more than TUNNEL_PORT.
        assertTrue(shows(String.valueOf(TUNNEL_PORT + 1)));

        // After Disconnect the panel shows the disconnected text, and a label reads "-".
        EventQueue.invokeAndWait(button("jbDisconnect")::doClick);
        assertTrue(shows(text("RemoteAccessPanel.Disconnected")));
        assertTrue(shows("-"));
    }

    @Test
    void wrongPasswordCancelAndAMissingServerLeaveItDisconnected() throws Exception {
        signIn("wrong");
        EventQueue.invokeLater(button("jbConnect")::doClick);
        // Runs after the queued click, so the buttons are checked once it has been handled.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(button("jbDisconnect").isEnabled());
        assertTrue(button("jbConnect").isEnabled());

        signIn("operator");
        EventQueue.invokeLater(button("jbConnect")::doClick);
        JOptionPane list = optionPane("Connection");
        JTable table = (JTable) find(list, JTable.class::isInstance);
        EventQueue.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // Cancel with a row picked must not connect.
        EventQueue.invokeAndWait(() -> list.setValue(JOptionPane.CANCEL_OPTION));
        EventQueue.invokeAndWait(() -> { });
        assertFalse(button("jbDisconnect").isEnabled());

        // OK after the picked row is unselected again picks nothing.
        EventQueue.invokeLater(button("jbConnect")::doClick);
        JOptionPane again = optionPane("Connection");
        JTable rows = (JTable) find(again, JTable.class::isInstance);
        EventQueue.invokeAndWait(() -> {
            rows.setRowSelectionInterval(0, 0);
            rows.clearSelection();
        });
        EventQueue.invokeAndWait(() -> again.setValue(JOptionPane.OK_OPTION));
        EventQueue.invokeAndWait(() -> { });
        assertFalse(button("jbDisconnect").isEnabled());

        // With the server closed, Connect must show "Connection failed" in a "Remote Access"
        // dialog and leave the panel disconnected.
        server.close();
        EventQueue.invokeLater(button("jbConnect")::doClick);
        JOptionPane failed = optionPane("Remote Access");
        assertEquals("Connection failed", failed.getMessage());
        EventQueue.invokeAndWait(() -> failed.setValue(JOptionPane.OK_OPTION));
        EventQueue.invokeAndWait(() -> { });
        assertTrue(shows(text("RemoteAccessPanel.Disconnected")));
        assertTrue(button("jbConnect").isEnabled());
    }

    @Test
    void theWramArgumentStartsTheEdgeController(@TempDir Path with, @TempDir Path without) throws Exception {
        TestApp.writeConf(with, "english");
        TestApp.writeConf(without, "english");
        // Both processes get a fresh English configuration; only the first is given the "wram"
        // argument.
        Process edge = TestApp.startProcess(with, "wram");
        Process plain = TestApp.startProcess(without);
        try {
            TestApp.awaitOutput(with, "Remote access edge controller started");
            // msg is made after the argument is looked at.
            for (int i = 0; i < 300 && !Files.exists(without.resolve("msg")); i++) {
                Thread.sleep(100);
            }
            // Output up to the version line is read to show that no edge controller line was
            // printed without "wram".
            String out = TestApp.awaitOutput(without, "Version: 1.0");
            assertTrue(Files.exists(without.resolve("msg")));
            assertFalse(out.contains("edge controller"), out);
        } finally {
            // Both processes keep running until stopped, so each is destroyed and given up to 30 s
            // to end.
            for (Process p : new Process[]{edge, plain}) {
                p.destroy();
                p.waitFor(30, TimeUnit.SECONDS);
            }
        }
    }

    private void signIn(String password) throws Exception {
        EventQueue.invokeAndWait(() -> {
            ((JTextField) find(panel, JTextField.class::isInstance)).setText("operator@example.com");
            ((JPasswordField) find(panel, JPasswordField.class::isInstance)).setText(password);
        });
    }

    private AbstractButton button(String key) {
        // Buttons are matched by their shown text from the panel's bundle, so the lookup works
        // whichever language is in use.
        String label = text("RemoteAccessPanel." + key + ".text");
        return (AbstractButton) find(panel, c -> c instanceof AbstractButton b && label.equals(b.getText()));
    }

    private boolean shows(String label) {
        return find(panel, c -> c instanceof JLabel l && label.equals(l.getText())) != null;
    }

    private static String text(String key) {
        return NbBundle.getMessage(RemoteAccessPanel.class, key);
    }

    /** The option pane of the modal dialog with this title, once it shows. */
    private static JOptionPane optionPane(String title) throws InterruptedException {
        // Only a JDialog with this exact title that contains a JOptionPane is accepted.
        Window dialog = awaitWindow(w -> w instanceof JDialog d && title.equals(d.getTitle())
                && find(d, JOptionPane.class::isInstance) != null);
        return (JOptionPane) find(dialog, JOptionPane.class::isInstance);
    }
}
