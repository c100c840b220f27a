/*
 * Tests the gateway's FTP server. The toggle in ModbusTCPSettings starts and stops it and records
 * FTPAutoStart in the device file. The password change checks its fields and writes
 * ftp_users.properties. SITE CONNECT picks the connection whose folder under ftp holds STOR and
 * RETR transfers. That the state lasts across a restart is checked by starting a separate gateway
 * process in a temporary directory, with FTP on PROCESS_FTP_PORT, and logging in there. The nested
 * Ftp class speaks the control protocol over a plain socket, one command and one final reply at a
 * time.
 */
package gateway;

import static gateway.TestApp.awaitWindow;
import static gateway.TestApp.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.ModbusTCPSettings;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

import org.jdesktop.application.ResourceMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpTest {

    /**
     * Child processes use this fixed port, so they do not clash with the in-process server on
     * TestApp.FTP_PORT.
     */
    private static final int PROCESS_FTP_PORT = 12122;
    private static final Path DEVICE_FILE = Path.of("conf", "device_configuration.xml");
    /**
     * Written by the password change and deleted at the end of that test.
     */
    private static final Path PASSWORD_FILE = Path.of("conf", "ftp_users.properties");

    @Test
    void toggleStartsAndStopsTheServerAndTheStateIsRestoredAtTheNextStart(@TempDir Path dir) throws Exception {
        DesktopApplicationGateway app = TestApp.start();
        ResourceMap texts = app.getContext().getResourceMap(ModbusTCPSettings.class);
        ModbusTCPSettings settings = openSettings(app);
        AbstractButton toggle = find(settings, "jtbStatus");
        try {
            EventQueue.invokeAndWait(toggle::doClick);
            assertTrue(app.isFtpServerOn());
            assertEquals(texts.getString("jtbStatusOn.text"), toggle.getText());
            assertTrue(Files.readString(DEVICE_FILE).contains("FTPAutoStart=\"true\""));
            try (Ftp ftp = new Ftp(TestApp.FTP_PORT)) {
                assertEquals(230, ftp.login("admin"));
            }
            TestApp.writeConf(dir, "english");
            // The device file is copied while the toggle is on, so the child process started after
            // the finally block finds FTPAutoStart set to true.
            Files.copy(DEVICE_FILE, dir.resolve(DEVICE_FILE), StandardCopyOption.REPLACE_EXISTING);

            EventQueue.invokeAndWait(toggle::doClick);
            assertFalse(app.isFtpServerOn());
            assertEquals(texts.getString("jtbStatus.text"), toggle.getText());
            assertTrue(Files.readString(DEVICE_FILE).contains("FTPAutoStart=\"false\""));
            // With the server off, the connection to the FTP port must be refused.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", TestApp.FTP_PORT).close());
        } finally {
            app.stopFtpServer();
            EventQueue.invokeAndWait(settings::dispose);
        }
        // The stored state (on) starts the server at the next start.
        Process gateway = startWithFtp(dir);
        try (Ftp ftp = new Ftp(PROCESS_FTP_PORT)) {
            assertEquals(230, ftp.login("admin"));
        } finally {
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void passwordChangeChecksTheFieldsAndTheNewPasswordHoldsAcrossARestart(@TempDir Path dir) throws Exception {
        DesktopApplicationGateway app = TestApp.start();
        ResourceMap texts = app.getContext().getResourceMap();
        ModbusTCPSettings settings = openSettings(app);
        AbstractButton change = find(settings, "jbPwdChange");
        try {
            // The server is started first and the password panel opened; each call below fills the
            // fields, clicks Change and returns the message shown.
            EventQueue.invokeAndWait(((AbstractButton) find(settings, "jtbStatus"))::doClick);
            EventQueue.invokeAndWait(((AbstractButton) find(settings, "jbChangePassword"))::doClick);
            assertEquals(texts.getString("PasswordWrong"), answer(settings, change, "wrong", "n1", "n1"));
            // An empty new password is answered with the PasswordMatch message, the same as two
            // different ones.
            assertEquals(texts.getString("PasswordMatch"), answer(settings, change, "admin", "", ""));
            assertEquals(texts.getString("PasswordMatch"), answer(settings, change, "admin", "n1", "n2"));
            assertEquals(texts.getString("PasswordChanged"), answer(settings, change, "admin", "n1", "n1"));
            // After the change the server restarts and the panel closes.
            Component panel = find(settings, "jpChangePassword");
            // After a successful change the panel closes, which is awaited for up to 100 × 50 ms.
            for (int i = 0; i < 100 && panel.isVisible(); i++) {
                Thread.sleep(50);
            }
            assertFalse(panel.isVisible());
            assertTrue(app.isFtpServerOn());
            assertLogins(TestApp.FTP_PORT);

            TestApp.writeConf(dir, "english");
            // The child gets the changed password file and a device file with FTPAutoStart true,
            // so n1 must also work after a restart.
            Files.copy(PASSWORD_FILE, dir.resolve(PASSWORD_FILE));
            Files.writeString(dir.resolve(DEVICE_FILE), "<ConnectionConfigs><ConnectionList FTPAutoStart=\"true\"/></ConnectionConfigs>");
            Process gateway = startWithFtp(dir);
            try {
                assertLogins(PROCESS_FTP_PORT);
            } finally {
                gateway.destroy();
                gateway.waitFor(30, TimeUnit.SECONDS);
            }
        } finally {
            // Deleting the password file lets later tests log in with "admin" again.
            Files.deleteIfExists(PASSWORD_FILE);
            app.stopFtpServer();
            EventQueue.invokeAndWait(settings::dispose);
        }
    }

    @Test
    void siteConnectPicksTheTargetWhoseFolderTakesTheTransfers() throws Exception {
        DesktopApplicationGateway app = TestApp.start();
        String name = "Ethernet/Modbus-TCP/127.0.0.1:15599/@3";
        // The transfer folder is the connection name with every "/" replaced by "_", inside ftp.
        Path folder = Path.of("ftp", name.replace('/', '_'));
        app.startFtpServer();
        try (Ftp ftp = new Ftp(TestApp.FTP_PORT)) {
            assertEquals(230, ftp.login("admin"));
            // A name that makes no connection leaves no target: transfers are refused.
            assertTrue(ftp.send("SITE CONNECT Nothing/@1").startsWith("200"));
            assertTrue(ftp.send("STOR a.txt").startsWith("550"));

            assertTrue(ftp.send("SITE CONNECT " + name).startsWith("200"));
            // SITE CONNECT with a well-formed name registers that connection, so the manager no
            // longer returns UNAVAILABLE for it.
            assertNotSame(TargetConnection.UNAVAILABLE, TargetDeviceConnectionManager.getTargetDeviceConnectionByName(name));
            try (Socket data = ftp.passive()) {
                assertTrue(ftp.send("STOR a.txt").startsWith("150"));
                // Closing the data socket at the end of the block ends the upload, after which the
                // control connection sends its 226 reply.
                data.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            }
            assertTrue(ftp.reply().startsWith("226"));
            assertEquals("hello", Files.readString(folder.resolve("a.txt")));
            try (Socket data = ftp.passive()) {
                assertTrue(ftp.send("RETR a.txt").startsWith("150"));
                assertEquals("hello", new String(data.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            assertTrue(ftp.reply().startsWith("226"));
        } finally {
            app.stopFtpServer();
            EventQueue.invokeAndWait(() -> {
                ConnectionHandler.removeConnection(name);
                ConnectionHandler.removeEthCommPort("127.0.0.1", 15599);
                PortConfigurationFile.store();
            });
            if (Files.exists(Path.of("ftp"))) {
                try (var files = Files.walk(Path.of("ftp"))) {
                    // Reverse order deletes files before the folders that contain them.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** The new password n1 logs in, the old one does not. */
    private static void assertLogins(int port) throws IOException {
        // Each login uses a new connection, because a failed PASS leaves the session not logged
        // in.
        try (Ftp ftp = new Ftp(port)) {
            assertEquals(230, ftp.login("n1"));
        }
        try (Ftp ftp = new Ftp(port)) {
            assertEquals(530, ftp.login("admin"));
        }
    }

    private static Process startWithFtp(Path dir) throws Exception {
        Process gateway = TestApp.startProcess(dir, List.of("-Dgateway.ftp.port=" + PROCESS_FTP_PORT),
                DesktopApplicationGateway.class);
        TestApp.awaitOutput(dir, "FTP server started");
        return gateway;
    }

    private static ModbusTCPSettings openSettings(DesktopApplicationGateway app) throws Exception {
        // invokeLater, so a dialog that blocks its caller cannot block the test; awaitWindow then
        // returns the dialog once it appears.
        EventQueue.invokeLater(app::showModbusTCPSettings);
        return (ModbusTCPSettings) awaitWindow(w -> w instanceof ModbusTCPSettings);
    }

    /** Fills the password fields, presses Change and closes the message it shows; returns that message. */
    private static Object answer(ModbusTCPSettings settings, AbstractButton change, String current, String pwd, String retype)
            throws Exception {
        EventQueue.invokeAndWait(() -> {
            ((JTextComponent) find(settings, "jpfCurrent")).setText(current);
            ((JTextComponent) find(settings, "jpfNew")).setText(pwd);
            ((JTextComponent) find(settings, "jpfNewRetype")).setText(retype);
        });
        EventQueue.invokeLater(change::doClick);
        // Waits for a JDialog whose content pane holds a JOptionPane first, which is the shape of
        // a message dialog.
        Window dialog = awaitWindow(w -> w instanceof JDialog d && d.getContentPane().getComponentCount() > 0
                && d.getContentPane().getComponent(0) instanceof JOptionPane);
        JOptionPane pane = (JOptionPane) ((JDialog) dialog).getContentPane().getComponent(0);
        Object message = pane.getMessage();
        // Setting the pane's value closes the dialog, as pressing OK would; the loop then waits up
        // to about 5 s for it to hide.
        EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
        return message;
    }

    /** A minimal FTP control connection over a plain socket. */
    private static final class Ftp implements Closeable {

        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;

        /**
         * Reads the server's greeting first, so that the next reply read belongs to the first
         * command.
         */
        Ftp(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            out = socket.getOutputStream();
            reply();
        }

        int login(String password) throws IOException {
            send("USER admin");
            // The user is always admin; only the password varies, and the result is the
            // three-digit code of the PASS reply, such as 230 or 530.
            return Integer.parseInt(send("PASS " + password).substring(0, 3));
        }

        String send(String command) throws IOException {
            out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return reply();
        }

        /** The last line of a reply: three digits and a space. */
        String reply() throws IOException {
            // Lines of a multi-line reply are skipped until the final one; at the end of the
            // stream readLine returns null and matches throws.
            String line;
            do {
                line = in.readLine();
            } while (!line.matches("\\d{3} .*"));
            return line;
        }

        /** Opens the data connection given by PASV. */
        Socket passive() throws IOException {
            String[] n = send("PASV").replaceAll(".*\\((.*)\\).*", "$1").split(",");
            return new Socket("127.0.0.1", Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
