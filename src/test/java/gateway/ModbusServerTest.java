package gateway;

import static gateway.TestApp.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.gui.ModbusTCPSettings;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModbusServerTest {

    /**
     * Ports for separate gateway processes, kept apart from MODBUS_PORT so they cannot clash with
     * the shared in-JVM server.
     */
    private static final int EXIT_PORT = 15581;
    private static final int NEXT_START_PORT = 15582;
    private static final Path GATEWAY_CONF = Path.of("conf", "gateway_configuration.xml");

    private static DesktopApplicationGateway app;

    @BeforeAll
    static void start() throws Exception {
        // A single program serves every case in this class, so each case must leave it in the
        // state it found it.
        app = TestApp.start();
    }

    /** One request over a new connection from the given local address; the answer PDU. */
    static byte[] request(String from, int port, String pduHex) throws IOException {
        byte[] pdu = HexFormat.of().parseHex(pduHex);
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            socket.setSoTimeout(5000);
            // Modbus TCP header: transaction id 9, protocol 0, a length covering the unit id plus
            // the PDU, then unit id 1. A 5-byte PDU gives 00 09 00 00 00 06 01 followed by the
            // PDU.
            socket.getOutputStream().write(ByteBuffer.allocate(7 + pdu.length).putShort((short) 9).putShort((short) 0)
                    .putShort((short) (pdu.length + 1)).put((byte) 1).put(pdu).array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The answer must echo transaction id 9; the protocol id is read and not checked.
            assertEquals(9, in.readUnsignedShort());
            in.readUnsignedShort();
            // The length field counts the unit id byte too, so the PDU is one byte shorter than it
            // says.
            byte[] answer = new byte[in.readUnsignedShort() - 1];
            assertEquals(1, in.readUnsignedByte());
            in.readFully(answer);
            return answer;
        }
    }

    static byte[] request(String pduHex) throws IOException {
        return request("127.0.0.1", TestApp.MODBUS_PORT, pduHex);
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    @Test
    void clientFromAnAddressOutsideTheListIsRefused() {
        // A refused client gets an IOException, either while connecting or as an EOFException when
        // the connection closes before any answer arrives.
        assertThrows(IOException.class, () -> request("127.0.0.2", TestApp.MODBUS_PORT, "0500000000"));
    }

    @Test
    void coilsZeroAndTwoOpenAndHideTheMainWindow() throws Exception {
        // Function 05 writes a single coil: coil 2 set to FF00 (on) hides the main window, and
        // coil 0 shows it again. A successful write echoes the request.
        assertArrayEquals(hex("050002FF00"), request("050002FF00"));
        // An empty task run with invokeAndWait returns only after everything queued earlier on the
        // event thread, so a window change queued by the request is done before the check.
        onEdt(() -> { });
        assertFalse(app.getMainFrame().isVisible());
        assertArrayEquals(hex("050000FF00"), request("050000FF00"));
        onEdt(() -> { });
        assertTrue(app.getMainFrame().isVisible());
    }

    @Test
    void badCoilValueAddressOrFunctionGetExceptions() throws Exception {
        // Exception answers have 0x80 added to the function code: 03 for a value other than FF00
        // or 0000, 02 for coil address 3, and 01 for function 03, which the server does not serve.
        assertArrayEquals(hex("8503"), request("0500001234"));
        assertArrayEquals(hex("8503"), request("050003FF01"));
        assertArrayEquals(hex("8502"), request("050003FF00"));
        assertArrayEquals(hex("8301"), request("0300000001"));
    }

    @Test
    void coilOneEndsTheProgramAboutFiveSecondsLater(@TempDir Path dir) throws Exception {
        // Runs in its own process because coil 1 ends the whole program; subscribe is set to
        // "true" in that copy's configuration file.
        Process gateway = startOn(dir, EXIT_PORT, true);
        try {
            long sent = System.nanoTime();
            assertArrayEquals(hex("050001FF00"), request("127.0.0.1", EXIT_PORT, "050001FF00"));
            assertTrue(gateway.waitFor(20, TimeUnit.SECONDS));
            // The process must not end until more than 4 s after the request, and it must end
            // within 20 s.
            assertTrue(System.nanoTime() - sent > TimeUnit.SECONDS.toNanos(4));
        } finally {
            gateway.destroy();
        }
    }

    @Test
    void menuToggleClosesAndReopensThePorts() throws Exception {
        JCheckBoxMenuItem item = null;
        JMenu file = app.getMainFrame().getJMenuBar().getMenu(0);
        // The loop keeps the last check-box item in the File menu, and that item is taken to be
        // the on/off toggle for the server.
        for (int i = 0; i < file.getItemCount(); i++) {
            if (file.getItem(i) instanceof JCheckBoxMenuItem) {
                item = (JCheckBoxMenuItem) file.getItem(i);
            }
        }
        JCheckBoxMenuItem toggle = item;
        onEdt(toggle::doClick);
        try {
            assertFalse(toggle.isSelected());
            assertFalse(app.isGatewayOn());
            // With the toggle off, the port no longer answers, so a request fails with
            // IOException.
            assertThrows(IOException.class, () -> request("0500000000"));
        } finally {
            // The second click must run even if an assertion fails, or every later case would find
            // the server closed.
            onEdt(toggle::doClick);
        }
        assertTrue(toggle.isSelected());
        assertArrayEquals(hex("0500000000"), request("0500000000"));
    }

    @Test
    void setPortIsSavedAndUsedAtTheNextStart(@TempDir Path dir) throws Exception {
        ModbusTCPSettings settings = settings();
        // The original file is kept so the shared configuration can be put back after the port is
        // changed.
        String saved = Files.readString(GATEWAY_CONF);
        String conf;
        try {
            onEdt(() -> {
                ((JTextField) find(settings.getContentPane(), "m_jtfPortNumber")).setText(String.valueOf(NEXT_START_PORT));
                ((AbstractButton) find(settings.getContentPane(), "m_jbSetPortNumber")).doClick();
            });
            conf = Files.readString(GATEWAY_CONF);
            // The saved attribute is followed by subscribe, so the match cannot hit a longer
            // number that merely starts with 15582.
            assertTrue(conf.contains("port_number=\"" + NEXT_START_PORT + "\" subscribe"), conf);
        } finally {
            // Both the server list's port and the file are restored, so the shared program and
            // later cases keep using MODBUS_PORT.
            app.getModbusTcpServerList().get(0).setPortNumber(TestApp.MODBUS_PORT);
            Files.writeString(GATEWAY_CONF, saved);
            onEdt(settings::dispose);
        }
        TestApp.writeConf(dir, "english");
        // The changed configuration, with port 15582, replaces the fresh copy in the temporary
        // directory, so the new process must read the port from the file.
        Files.writeString(dir.resolve(GATEWAY_CONF), conf);
        Process gateway = awaitServer(TestApp.startProcess(dir), dir, NEXT_START_PORT);
        try {
            assertArrayEquals(hex("0500000000"), request("127.0.0.1", NEXT_START_PORT, "0500000000"));
        } finally {
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void addedAndRemovedAddressesReachTheServerAndTheFile() throws Exception {
        ModbusTCPSettings settings = settings();
        JList<?> list = find(settings.getContentPane(), "m_jlistIpAuthentication");
        try {
            // Added through the dialog, the address must take effect at once on the running server
            // and also be written to the file.
            addAddress(settings, "127.0.0.2");
            assertArrayEquals(hex("0500000000"), request("127.0.0.2", TestApp.MODBUS_PORT, "0500000000"));
            assertTrue(Files.readString(GATEWAY_CONF).contains("<AuthorizedAddress>127.0.0.2</AuthorizedAddress>"));

            onEdt(() -> {
                list.setSelectedIndex(1);
                ((AbstractButton) find(settings.getContentPane(), "m_jbRemoveIp")).doClick();
            });
            assertThrows(IOException.class, () -> request("127.0.0.2", TestApp.MODBUS_PORT, "0500000000"));
            assertFalse(Files.readString(GATEWAY_CONF).contains("127.0.0.2"));
            assertArrayEquals(hex("0500000000"), request("0500000000"));

            // A host name is listed and stored as its address.
            addAddress(settings, "localhost");
            String address = InetAddress.getByName("localhost").getHostAddress();
            assertEquals(address, list.getModel().getElementAt(1));
            assertTrue(Files.readString(GATEWAY_CONF).contains("<AuthorizedAddress>127.0.0.1</AuthorizedAddress>\n        <AuthorizedAddress>" + address));
        } finally {
            onEdt(() -> {
                // Removes every entry but the first one, whatever the case managed to add before
                // it stopped.
                while (list.getModel().getSize() > 1) {
                    list.setSelectedIndex(1);
                    ((AbstractButton) find(settings.getContentPane(), "m_jbRemoveIp")).doClick();
                }
                settings.dispose();
            });
            // Removing a duplicate of 127.0.0.1 took it from the server too.
            app.getCommunicationServers().get(0).addAuthorizedAddress(InetAddress.getByName("127.0.0.1"));
        }
    }

    @Test
    void unresolvableHostShowsInvalidIpAndAddsNothing() throws Exception {
        ModbusTCPSettings settings = settings();
        // Written on the event thread and read on this one, so an AtomicReference carries the
        // message across.
        AtomicReference<Object> message = new AtomicReference<>();
        try {
            onEdt(() -> ((JTextField) find(settings.getContentPane(), "m_jtfIpAddress")).setText("no-such-host.invalid"));
            // invokeLater because the click opens a modal error dialog, and invokeAndWait would
            // wait for it to be closed.
            EventQueue.invokeLater(() -> ((AbstractButton) find(settings.getContentPane(), "m_jbAddIp")).doClick());
            // Polls up to 100 × 100 ms = 10 s. Each pass checks on the event thread for a visible
            // dialog owned by the settings window, keeps its message and closes it.
            for (int i = 0; i < 100 && message.get() == null; i++) {
                Thread.sleep(100);
                onEdt(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isVisible() && w.getOwner() == settings) {
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            message.set(pane.getMessage());
                            w.dispose();
                        }
                    }
                });
            }
            assertEquals(app.getContext().getResourceMap(ModbusTCPSettings.class).getString("InvalidIp"), message.get());
            // The list still holds only its first entry.
            assertEquals(1, ((JList<?>) find(settings.getContentPane(), "m_jlistIpAuthentication")).getModel().getSize());
            // Lets queued event-thread work finish before the file is read, so a late write would
            // be seen.
            onEdt(() -> { });
            assertFalse(Files.readString(GATEWAY_CONF).contains("invalid"));
        } finally {
            onEdt(settings::dispose);
        }
    }

    private static ModbusTCPSettings settings() throws Exception {
        AtomicReference<ModbusTCPSettings> settings = new AtomicReference<>();
        // The dialog is built on the event thread, as Swing components should be; it is not made
        // visible.
        onEdt(() -> settings.set(new ModbusTCPSettings(app.getMainFrame(), null)));
        return settings.get();
    }

    private static void addAddress(ModbusTCPSettings settings, String address) throws Exception {
        onEdt(() -> {
            ((JTextField) find(settings.getContentPane(), "m_jtfIpAddress")).setText(address);
            ((AbstractButton) find(settings.getContentPane(), "m_jbAddIp")).doClick();
        });
    }

    /** The program as a process of its own, its Modbus TCP server on port; returns once that accepts clients. */
    static Process startOn(Path dir, int port, boolean subscribe) throws Exception {
        TestApp.writeConf(dir, "english");
        Path conf = dir.resolve(GATEWAY_CONF);
        // Every occurrence of MODBUS_PORT in that copy's file becomes the requested port, and
        // subscribe="true" becomes the requested value.
        Files.writeString(conf, Files.readString(conf).replace(String.valueOf(TestApp.MODBUS_PORT), String.valueOf(port))
                .replace("subscribe=\"true\"", "subscribe=\"" + subscribe + "\""));
        return awaitServer(TestApp.startProcess(dir), dir, port);
    }

    private static Process awaitServer(Process gateway, Path dir, int port) throws Exception {
        // Tries to connect up to 150 times, 200 ms apart, about 30 s in all; the first connection
        // that succeeds means the server is up.
        for (int i = 0; i < 150; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return gateway;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        gateway.destroy();
        // On timeout the process is stopped and its out.log is put in the failure message.
        throw new AssertionError("No server on " + port + ": " + Files.readString(dir.resolve("out.log")));
    }
}
