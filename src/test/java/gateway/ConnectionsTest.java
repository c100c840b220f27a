/*
 * Checks that connections of the six kinds listed in SIX are loaded from the device and port XML
 * files, show up in the connection tree, and are written back without losing any entry or port
 * parameter. One test does this in this JVM, another in a separate gateway process that is made to
 * quit over Modbus TCP. Further tests cover removal through a popup action or an editor button,
 * and the name format of each kind. Tests that use the shared conf directory save its files first
 * and restore them in a finally block. The static helpers at the end run Swing work on the event
 * thread through onEdt, poll with await, and look up connections by name and tree nodes by path.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ufc.locem.wcomm.can.CanDeviceConnection;

import gateway.application.xml.ConfigurationFile;
import gateway.application.xml.PortConfigurationFile;
import gateway.application.xml.generated.CanPortConfigType;
import gateway.application.xml.generated.ComPortConfigType;
import gateway.application.xml.generated.ModbusRTUProtocolType;
import gateway.application.xml.generated.PortConfigListType;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.TreeUtils;
import gateway.gui.eth.ModbusTCPConnectionNode;
import gateway.gui.eth.ModbusTCPStationEditorPanel;
import gateway.gui.tree.ConnectionTreeModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.virtual.VirtualDevice;
import net.weg.wcomm.virtual.VirtualDeviceConnection;
import net.weg.wcomm.virtual.client.VirtualMaster;
import net.weg.wcomm.wcommble.BleDeviceConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConnectionsTest {

    /**
     * Relative paths: the in-process tests resolve them against the working directory, and the
     * process test resolves them against its temporary directory with dir.resolve; assertListed
     * uses only their file names.
     */
    static final Path DEVICES = Path.of("conf", ConnectionHandler.DEVICE_CONFIG_FILE_NAME);
    static final Path PORTS = Path.of("conf", ConnectionHandler.PORT_CONFIG_FILE_NAME);

    /** One connection of each kind, with its description, as the device file lists them. */
    private static final String[][] SIX = {
        {"Serial/ttyCT4/Modbus-RTU/@7", "serial dev"}, {"USB/@1", "usb dev"},
        {"Ethernet/Modbus-TCP/127.0.0.1:15749/@3", "eth dev"}, {"CAN/can4/VN1630/@4", "can dev"},
        {"BLE/periph4/@5", "ble dev"}, {"Virtual/@247", "virtual dev"}};
    /** Its port has no configuration: never loaded. */
    private static final String NOT_LOADED = "Serial/ttyNOCONF/Modbus-RTU/@1";

    /**
     * Holds ports for five kinds; the virtual connection needs none, and ttyNOCONF has no
     * ComPortConfig, which is why NOT_LOADED is dropped. Each modbusRTUprotocol block has its own
     * timing values, so a swapped or reset port shows up in assertListed: serial 700/11/12/128,
     * Ethernet 900/21/22/200, USB 800/31/32/64.
     */
    private static final String PORTS_XML = "<PortsConfig revision=\"1\"><PortConfigList>"
            + "<BlePortConfig port_name=\"periph4\"/>"
            + "<CanPortConfig port_name=\"can4/VN1630\" wcomm_can_address=\"65\" device_can_address=\"33\""
            + " device_channel_mask=\"2\" baud_rate=\"250000\" priority=\"5\"/>"
            + "<ComPortConfig port_name=\"ttyCT4\" baud_rate=\"19200\" parity=\"2\" data_bits=\"7\" stop_bits=\"2\" timeout=\"700\">"
            + "<modbusRTUprotocol timeout=\"700\" transmissionDelay=\"11\" responseDelay=\"12\" deviceTelegramSize=\"128\"/></ComPortConfig>"
            + "<EthPortConfig host_name=\"127.0.0.1\" port=\"15749\">"
            + "<modbusRTUprotocol timeout=\"900\" transmissionDelay=\"21\" responseDelay=\"22\" deviceTelegramSize=\"200\"/></EthPortConfig>"
            + "<UsbPortConfig timeout=\"800\" device_number=\"1\">"
            + "<modbusRTUprotocol timeout=\"800\" transmissionDelay=\"31\" responseDelay=\"32\" deviceTelegramSize=\"64\"/></UsbPortConfig>"
            + "</PortConfigList></PortsConfig>";

    /**
     * The FTPAutoStart flag goes on ConnectionList, and NOT_LOADED is always appended after the
     * six entries of SIX.
     */
    private static String devicesXml(boolean ftpAutoStart) {
        StringBuilder xml = new StringBuilder("<ConnectionConfigs><ConnectionList FTPAutoStart=\"" + ftpAutoStart + "\">");
        for (String[] c : SIX) {
            xml.append("<Connection name=\"").append(c[0]).append("\" description=\"").append(c[1]).append("\"/>");
        }
        return xml.append("<Connection name=\"" + NOT_LOADED + "\" description=\"x\"/></ConnectionList></ConnectionConfigs>").toString();
    }

    /** Both files in conf still list the six connections and every port parameter. */
    private static void assertListed(Path conf, boolean ftpAutoStart) {
        // Each pair from ConfigurationFile.loadFile becomes "name=description", so one contains
        // call checks both the name and the description of a connection.
        List<String> stored = ConfigurationFile.loadFile(conf.resolve(DEVICES.getFileName()).toString()).stream()
                .map(c -> c[0] + "=" + c[1]).collect(Collectors.toList());
        for (String[] c : SIX) {
            assertTrue(stored.contains(c[0] + "=" + c[1]), stored.toString());
        }
        // The FTPAutoStart setting comes back as the last pair, so a file stored with the flag off
        // must end with "FTPAutoStart=false".
        assertEquals("FTPAutoStart=" + ftpAutoStart, stored.get(stored.size() - 1));

        PortConfigListType ports = PortConfigurationFile.loadFile(conf.resolve(PORTS.getFileName()).toString());
        // orElseThrow fails the test with NoSuchElementException when the stored file no longer
        // has the port.
        ComPortConfigType com = ports.getComPortConfig().stream().filter(p -> p.getPortName().equals("ttyCT4")).findAny().orElseThrow();
        // The order is baud rate, parity, data bits, stop bits, timeout, then the protocol timing,
        // which matches the ComPortConfig attributes in PORTS_XML.
        assertEquals("19200 2 7 2 700 700/11/12/128", com.getBaudRate() + " " + com.getParity() + " " + com.getDataBits()
                + " " + com.getStopBits() + " " + com.getTimeout() + " " + timing(com.getModbusRTUprotocol()));
        assertEquals("800/31/32/64", timing(ports.getUsbPortConfig().stream().filter(p -> p.getDeviceNumber() == 1)
                .findAny().orElseThrow().getModbusRTUprotocol()));
        assertEquals("900/21/22/200", timing(ports.getEthPortConfig().stream()
                .filter(p -> p.getHostName().equals("127.0.0.1") && p.getPort() == 15749).findAny().orElseThrow().getModbusRTUprotocol()));
        CanPortConfigType can = ports.getCanPortConfig().stream().filter(p -> p.getPortName().equals("can4/VN1630")).findAny().orElseThrow();
        assertEquals("65 33 2 250000 5", can.getWcommCanAddress() + " " + can.getDeviceCanAddress() + " "
                + can.getDeviceChannelMask() + " " + can.getBaudRate() + " " + can.getPriority());
        assertTrue(ports.getBlePortConfig().stream().anyMatch(p -> p.getPortName().equals("periph4")));
    }

    /**
     * Joins timeout, transmission delay, response delay and telegram size with slashes; for the
     * serial port this gives "700/11/12/128".
     */
    private static String timing(ModbusRTUProtocolType p) {
        return p.getTimeout() + "/" + p.getTransmissionDelay() + "/" + p.getResponseDelay() + "/" + p.getDeviceTelegramSize();
    }

    /**
     * Works on the real conf files, so their contents are read first and written back in the
     * finally block, followed by loadPorts, so later tests find the original ports in memory.
     */
    @Test
    void everyKindLoadsShowsInTheTreeAndIsStoredBack() throws Exception {
        TestApp.start();
        String devices = Files.readString(DEVICES);
        String ports = Files.readString(PORTS);
        Files.writeString(DEVICES, devicesXml(false));
        Files.writeString(PORTS, PORTS_XML);
        try {
            // What the program does at its start.
            onEdt(() -> {
                ConnectionHandler.loadPorts();
                ConnectionHandler.loadConnections();
            });
            // Loading may finish after the event-thread call returns, so this polls until the
            // first serial connection is registered; the loop below then checks the description of
            // every connection.
            await(() -> byName(SIX[0][0]) != TargetConnection.UNAVAILABLE);
            for (String[] c : SIX) {
                assertEquals(c[1], byName(c[0]).getDescription(), c[0]);
            }
            // UNAVAILABLE is the value the manager returns for a name it does not hold, so the
            // connection whose port has no configuration was never created.
            assertSame(TargetConnection.UNAVAILABLE, byName(NOT_LOADED));
            onEdt(() -> {
                JTree tree = tree();
                // Only the serial, USB and Ethernet entries are checked in the tree.
                for (String[] c : new String[][]{SIX[0], SIX[1], SIX[2]}) {
                    TreePath path = node(c[0]);
                    assertNotNull(path, c[0]);
                    // The node is rendered the way the tree draws it (not selected, collapsed, a
                    // leaf, row 0, no focus) to read the tooltip it would show.
                    JComponent cell = (JComponent) tree.getCellRenderer().getTreeCellRendererComponent(
                            tree, path.getLastPathComponent(), false, false, true, 0, false);
                    assertTrue(cell.getToolTipText().contains(c[1]) && cell.getToolTipText().contains(c[0]), cell.getToolTipText());
                }
                assertNull(node(NOT_LOADED));
                // Both files are written from memory here, and assertListed then reads them back
                // from disk.
                ConnectionHandler.store();
                PortConfigurationFile.store();
            });
            assertListed(Path.of("conf"), false);
        } finally {
            // Only connections that exist are removed, so a failure part-way through loading does
            // not make the cleanup throw as well.
            onEdt(() -> {
                for (String[] c : SIX) {
                    if (byName(c[0]) != TargetConnection.UNAVAILABLE) {
                        ConnectionHandler.removeConnection(c[0]);
                    }
                }
                ConnectionHandler.removeSerialCommPort("ttyCT4");
                ConnectionHandler.removeEthCommPort("127.0.0.1", 15749);
                ConnectionHandler.removeCanPort("can4");
                ConnectionHandler.removeBlePort("periph4");
            });
            Files.writeString(DEVICES, devices);
            Files.writeString(PORTS, ports);
            // The restored port file is loaded again so that the in-memory ports match the files
            // on disk.
            onEdt(ConnectionHandler::loadPorts);
        }
    }

    /** Started with FTPAutoStart off or on and quit (coil 1): nothing of the files is lost. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void quittingKeepsEveryConnectionAndPort(boolean ftpAutoStart, @TempDir Path dir) throws Exception {
        int modbusPort = freePort();
        TestApp.writeConf(dir, "english");
        Files.writeString(dir.resolve("conf/gateway_configuration.xml"), "<GatewayConfig revision=\"1\" port_number=\"" + modbusPort
                + "\" language=\"english\"><ModbusTcpServerList port_number=\"" + modbusPort + "\" subscribe=\"true\">"
                + "<AuthorizedAddress>127.0.0.1</AuthorizedAddress></ModbusTcpServerList></GatewayConfig>");
        Files.writeString(dir.resolve(DEVICES), devicesXml(ftpAutoStart));
        Files.writeString(dir.resolve(PORTS), PORTS_XML);
        Process gateway = TestApp.startProcess(dir, List.of("-Dgateway.ftp.port=" + freePort()), DesktopApplicationGateway.class);
        try {
            // The version line in the output shows that startup has begun.
            TestApp.awaitOutput(dir, "Version: 1.0");
            Socket socket = null;
            // The Modbus server may open some time after the version line, so a connection is
            // tried up to 100 times, 200 ms apart (about 20 s). If every attempt fails, socket
            // stays null and the setSoTimeout call below fails the test.
            for (int i = 0; i < 100 && socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", modbusPort);
                } catch (IOException notYet) {
                    Thread.sleep(200);
                }
            }
            try (Socket s = socket) {
                // A 10 s read timeout makes a missing reply fail the test instead of hanging it.
                s.setSoTimeout(10000);
                // Write single coil 1 = ON: the program quits 5 s later.
                s.getOutputStream().write(new byte[]{0, 1, 0, 0, 0, 6, 1, 5, 0, 1, (byte) 0xFF, 0});
                // The full 12-byte reply is read before the socket closes, so the request is known
                // to have been handled; readNBytes returns fewer bytes only if the stream ends
                // early.
                assertEquals(12, s.getInputStream().readNBytes(12).length);
            }
            assertTrue(gateway.waitFor(30, TimeUnit.SECONDS), "did not quit");
        } finally {
            // destroy runs in every case, so a gateway that did not quit does not outlive the
            // test.
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
        // The log in the process directory shows whether the FTP server came up at launch, and it
        // must match the flag written into the device file.
        assertEquals(ftpAutoStart, Files.readString(dir.resolve("out.log")).contains("FTP server started"));
        // Checks the files as the quitting process left them, so anything lost on shutdown fails
        // here.
        assertListed(dir.resolve("conf"), ftpAutoStart);
    }

    /**
     * Uses the real conf files; adding a connection stores the device file at once, which the
     * first assertion checks.
     */
    @Test
    void removingFromPopupOrEditorDropsNodeAndStoresTheFile() throws Exception {
        TestApp.start();
        String serial = "Serial/ttyCT9/Modbus-RTU/@3";
        String eth = "Ethernet/Modbus-TCP/127.0.0.1:15748/@9";
        try {
            onEdt(() -> {
                ConnectionHandler.addSerialConnection("s", "ttyCT9", 3);
                ConnectionHandler.addModbusTCPConnection("e", "127.0.0.1", 15748, 9);
                assertTrue(Files.readString(DEVICES).contains(serial) && Files.readString(DEVICES).contains(eth));
                // The popup lists the node's actions.
                Object serialNode = node(serial).getLastPathComponent();
                // The action is looked up in the node's ActionMap under the key
                // "removeConnection", the same map the popup is built from.
                actions(serialNode).get("removeConnection").actionPerformed(new ActionEvent(serialNode, 0, ""));
                // The editor's Remove button.
                ModbusTCPStationEditorPanel editor = new ModbusTCPStationEditorPanel(
                        (ModbusTCPConnectionNode) node(eth).getLastPathComponent());
                // The panel is searched depth-first for the first button whose text is "Remove".
                find(editor, AbstractButton.class, b -> "Remove".equals(b.getText())).doClick();
                // Each removal must clear three things: the tree node, the manager entry and the
                // line in the device file.
                for (String name : new String[]{serial, eth}) {
                    assertNull(node(name), name);
                    assertSame(TargetConnection.UNAVAILABLE, byName(name));
                    assertFalse(Files.readString(DEVICES).contains(name));
                }
            });
        } finally {
            onEdt(() -> {
                // Only the ports are removed here, because the connections were already removed by
                // the test itself.
                ConnectionHandler.removeSerialCommPort("ttyCT9");
                ConnectionHandler.removeEthCommPort("127.0.0.1", 15748);
            });
        }
    }

    /**
     * Each createName result is compared with the name format used in the device file and in the
     * tree.
     */
    @Test
    void connectionNamesFollowTheirFormats() {
        assertEquals("Serial/ttyS1/Modbus-RTU/@247",
                ModbusSerialRTUDeviceConnection.createName(new SerialCommPort("ttyS1").getProtocol(), 247));
        assertEquals("USB/@2", ModbusUsbRTUDeviceConnection.createName(2));
        // The port is written even when it is the default one; the host is copied verbatim.
        assertEquals("Ethernet/Modbus-TCP/LocalHost:502/@1",
                ModbusTCPDeviceConnection.createName(new EthCommPort("LocalHost", 502).getProtocol(), 1));
        assertEquals("CAN/can0/VN1630/@4", CanDeviceConnection.createName("can0", "VN1630", 4));
        assertEquals("BLE/p1/@5", BleDeviceConnection.createName("p1", 5));
        // The int address, not the master's byte.
        assertEquals("Virtual/@247", VirtualDeviceConnection.createName(new VirtualMaster((byte) 247, new VirtualDevice()), 247));
    }

    // ---- helpers shared with UsbTest ----

    static TargetConnection byName(String name) {
        // Returns TargetConnection.UNAVAILABLE for an unknown name, which the tests compare by
        // identity.
        return TargetDeviceConnectionManager.getTargetDeviceConnectionByName(name);
    }

    static JTree tree() {
        // Finds the first JTree named "tree" anywhere in the main frame; returns null if there is
        // none.
        return find(DesktopApplicationGateway.getApplication().getMainFrame(), JTree.class, c -> "tree".equals(c.getName()));
    }

    /** The tree path of a connection name (or of a node, e.g. "USB"), null when the tree has none. */
    static TreePath node(String name) {
        // The computer name is put in front as the root, and the whole string is split on "/". For
        // example, "USB/@1" becomes [computer name, USB, @1], which TreeUtils.findByName matches
        // level by level.
        return TreeUtils.findByName(tree().getModel(), (ConnectionTreeModel.getComputerName() + "/" + name).split("/"));
    }

    static ActionMap actions(Object node) {
        // The application context gives the action map for the node's class, bound to this node
        // instance.
        return DesktopApplicationGateway.getApplication().getContext().getActionMap(node.getClass(), node);
    }

    /**
     * Searches depth-first and checks each component before its children, so the first match in
     * that order is returned; returns null when nothing matches.
     */
    static <T extends Component> T find(Container parent, Class<T> type, Predicate<T> test) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike Runnable, this lets lambdas run on the event thread throw checked exceptions such as
     * IOException.
     */
    interface EdtRunnable {
        void run() throws Exception;
    }

    /** Runs r on the event thread and throws what it throws. */
    static void onEdt(EdtRunnable r) throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        Exception[] failure = new Exception[1];
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    r.run();
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            });
        } catch (InvocationTargetException ex) {
            // Every Exception is caught inside the lambda, so only an Error, such as a failed
            // JUnit assertion, arrives wrapped here; it is rethrown unwrapped so the test reports
            // the real failure.
            throw (Error) ex.getCause();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 s.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
        // The empty event-thread run lets events queued before it be processed, so UI updates that
        // follow the change are done before the caller goes on.
        onEdt(() -> { });
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the system pick a free port. The socket is closed before the port
        // is used, so another process could still take it in between.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
