/*
 * Checks that connections created from a name string set up ports, protocol timings, tree nodes
 * and both configuration files. The names reach GatewayConnection.createConnection or a Modbus
 * request with function code 101 and cover Ethernet, serial, USB, CAN and BLE. A name holds
 * "/"-separated segments, and parameters can follow after "?". Each test removes what it created
 * and stores the port file in finally. The CAN and BLE tests also drop the connection and port
 * without storing and reload the files, showing that the stored entries bring them back.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.ufc.locem.wcomm.can.CanDeviceConnection;
import br.ufc.locem.wcomm.can.client.CanController;

import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.TreeUtils;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.USBCommProvider;
import net.weg.wcomm.wcommble.BleDeviceConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubscribeTest {

    /**
     * Relative to the working folder, where TestApp.start wrote conf.
     */
    private static final Path DEVICES = Path.of("conf", "device_configuration.xml");
    private static final Path PORTS = Path.of("conf", "ports_configuration.xml");

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * Function code 101, a length byte and the ASCII name; the length fits one byte, so names run
     * to at most 255 characters. For "AB" the hex is "65024142".
     */
    private static String subscribePdu(String device) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(101);
        pdu.write(device.length());
        pdu.writeBytes(device.getBytes(StandardCharsets.US_ASCII));
        return HexFormat.of().formatHex(pdu.toByteArray());
    }

    private static TargetDeviceConnection connection(String name) {
        return TargetDeviceConnectionManager.getTargetDeviceConnectionByName(name);
    }

    /**
     * Compares all four timings of the connection's master.
     */
    private static void assertTimings(ModbusMaster master, int timeout, int transmissionDelay, int responseDelay, int telegramSize) {
        assertEquals(timeout, master.getTimeout());
        assertEquals(transmissionDelay, master.getTransmissionDelay());
        assertEquals(responseDelay, master.getResponseDelay());
        assertEquals(telegramSize, master.getDeviceTelegramSize());
    }

    /** Whether the main window's tree holds the node named by the connection name's segments. */
    private static boolean inTree(String name) {
        TreeModel model = find(DesktopApplicationGateway.getApplication().getMainFrame()).getModel();
        // Prefixes the root's text and splits on "/": "USB/@2" under root R gives [R, "USB",
        // "@2"].
        String[] path = (model.getRoot() + "/" + name).split("/");
        return TreeUtils.findByName(model, path) != null;
    }

    private static JTree find(Container c) {
        for (Component child : c.getComponents()) {
            // Depth first, returning the first JTree found, or null.
            JTree tree = child instanceof JTree ? (JTree) child : child instanceof Container ? find((Container) child) : null;
            if (tree != null) {
                return tree;
            }
        }
        return null;
    }

    /** Takes a connection and its port out of the program without storing, then loads the files as a start does. */
    private static void reload(TargetDeviceConnection connection, Runnable dropPort) {
        // Removes the connection from the manager without storing, so the files still hold it when
        // loadConnections reads them back as a start does.
        TargetDeviceConnectionManager.removeTargetDeviceConnection(connection);
        dropPort.run();
        assertFalse(TargetDeviceConnectionManager.getTargetDevices().contains(connection));
        ConnectionHandler.loadConnections();
    }

    @Test
    void ethernetSubscribeOverModbusAddsTheConnectionItsNodesAndBothFiles() throws Exception {
        String name = "Ethernet/Modbus-TCP/127.0.0.1:15591/@3";
        // The query sets the four timings that the port file and the master must then show.
        String pdu = subscribePdu(name + "?timeout=700&transmissionDelay=5&responseDelay=6&deviceTelegramSize=128");
        try {
            // A successful subscribe answers with the request's own PDU.
            assertArrayEquals(HexFormat.of().parseHex(pdu), ModbusServerTest.request(pdu));
            assertTimings(connection(name).getProtocol(), 700, 5, 6, 128);
            assertTrue(inTree("Ethernet/Modbus-TCP/127.0.0.1:15591"));
            assertTrue(inTree(name));
            assertTrue(Files.readString(DEVICES).contains("name=\"" + name + "\""));
            String ports = Files.readString(PORTS);
            assertTrue(ports.contains("host_name=\"127.0.0.1\" port=\"15591\""), ports);
            assertTrue(ports.contains("timeout=\"700\" transmissionDelay=\"5\" responseDelay=\"6\" deviceTelegramSize=\"128\""), ports);
        } finally {
            ConnectionHandler.removeConnection(name);
            ConnectionHandler.removeEthCommPort("127.0.0.1", 15591);
            PortConfigurationFile.store();
        }
    }

    @Test
    void withoutParametersThePortKeepsItsTimingsAndMissingParametersTakeDefaults() {
        // The port gets timings first: a connection without a query takes them over, while one
        // with only timeout gets 0, 0 and 256 for the rest.
        ConnectionHandler.getEthCommPort("127.0.0.1", 15592).setProtocolParams(900, 7, 8, (short) 100);
        try {
            GatewayConnection.createConnection("Ethernet/Modbus-TCP/127.0.0.1:15592/@1");
            assertTimings(connection("Ethernet/Modbus-TCP/127.0.0.1:15592/@1").getProtocol(), 900, 7, 8, 100);

            GatewayConnection.createConnection("Ethernet/Modbus-TCP/127.0.0.1:15592/@2?timeout=700");
            assertTimings(connection("Ethernet/Modbus-TCP/127.0.0.1:15592/@2").getProtocol(), 700, 0, 0, 256);
        } finally {
            ConnectionHandler.removeConnection("Ethernet/Modbus-TCP/127.0.0.1:15592/@1");
            ConnectionHandler.removeConnection("Ethernet/Modbus-TCP/127.0.0.1:15592/@2");
            ConnectionHandler.removeEthCommPort("127.0.0.1", 15592);
            PortConfigurationFile.store();
        }
    }

    @Test
    void unknownFirstSegmentChangesNothing() throws Exception {
        int connections = TargetDeviceConnectionManager.getTargetDevices().size();
        int ethPorts = ConnectionHandler.ETH_PORTS.size();
        String devices = Files.readString(DEVICES);
        // "Token" is no known first segment: the connection count, the Ethernet ports and the
        // device file stay the same.
        GatewayConnection.createConnection("Token/Modbus-TCP/127.0.0.1:15593/@1?timeout=700");
        assertEquals(connections, TargetDeviceConnectionManager.getTargetDevices().size());
        assertEquals(ethPorts, ConnectionHandler.ETH_PORTS.size());
        assertEquals(devices, Files.readString(DEVICES));
    }

    @Test
    void serialSubscribeOpensTheExistingPortAndAppliesItsParameters(@TempDir Path dir) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyG38A"),
                "pty,raw,echo=0,link=" + dir.resolve("ttyG38B")).start();
        String extraPorts = System.getProperty("gateway.serial.extraPorts", "");
        // Lists the new pty link as a serial port; finally restores the earlier value.
        System.setProperty("gateway.serial.extraPorts", extraPorts + "," + dir.resolve("ttyG38A"));
        String name = "Serial/ttyG38A/Modbus-RTU/@1";
        try {
            // Waits up to 5 s for socat to create the link.
            for (int i = 0; i < 50 && !Files.exists(dir.resolve("ttyG38A")); i++) {
                Thread.sleep(100);
            }
            // Data bits and stop bits are not given and come out as 8 and 1.
            GatewayConnection.createConnection(name + "?baudrate=38400&parity=2&timeout=600&responseDelay=3");
            SerialCommPort port = ConnectionHandler.getSerialCommPort("ttyG38A");
            assertTrue(port.isOpen());
            assertEquals(38400, port.getBaudRate());
            assertEquals(2, port.getParity());
            assertEquals(8, port.getDataBits());
            assertEquals(1, port.getStopBits());
            assertTimings(connection(name).getProtocol(), 600, 0, 3, 256);
            assertTrue(inTree(name));
            assertTrue(Files.readString(PORTS).contains("port_name=\"ttyG38A\" baud_rate=\"38400\""));
        } finally {
            ConnectionHandler.removeConnection(name);
            ConnectionHandler.removeSerialCommPort("ttyG38A");
            PortConfigurationFile.store();
            System.setProperty("gateway.serial.extraPorts", extraPorts);
            socat.destroy();
        }
    }

    @Test
    void usbSubscribeAddsTheConnectionOfAListedDevice() throws Exception {
        try {
            // TestApp.start set gateway.usb.devices to "1,2", so device 2 is listed.
            GatewayConnection.createConnection("USB/@2");
            assertNotNull(connection("USB/@2"));
            assertTrue(USBCommProvider.getInstance().getUSBDevices().get(2).isOpen());
            assertTrue(inTree("USB/@2"));
            assertTrue(Files.readString(DEVICES).contains("name=\"USB/@2\""));
        } finally {
            ConnectionHandler.removeConnection("USB/@2");
            PortConfigurationFile.store();
        }
    }

    @Test
    void canSubscribeStoresChangedPortSettingsAndTheConnectionLoadsAgain() throws Exception {
        String name = "CAN/Dev38/Hw1/@4";
        try {
            // channel, canAddressDev and canAddressWps become device_channel_mask,
            // device_can_address and wcomm_can_address in the port entry.
            GatewayConnection.createConnection(name + "?channel=2&baudrate=250000&canAddressDev=33&canAddressWps=65&timeout=700");
            assertTimings(connection(name).getProtocol(), 700, 0, 0, 256);
            assertTrue(Files.readString(DEVICES).contains("name=\"" + name + "\""));
            assertTrue(Files.readString(PORTS).contains("port_name=\"Dev38/Hw1\" wcomm_can_address=\"65\" device_can_address=\"33\" device_channel_mask=\"2\" baud_rate=\"250000\""));

            // Only an address changes.
            GatewayConnection.createConnection(name + "?channel=2&baudrate=250000&canAddressDev=40&canAddressWps=65");
            // The second call changes only canAddressDev, and the stored entry follows it to 40.
            assertTrue(Files.readString(PORTS).contains("device_can_address=\"40\" device_channel_mask=\"2\""));

            // Drops the CAN port Dev38 from CAN_PORTS without storing; reloading must rebuild its
            // controller from the stored settings.
            reload(connection(name), () -> ConnectionHandler.CAN_PORTS.removeIf((c) -> c.getName().equals("Dev38")));
            assertTrue(connection(name) instanceof CanDeviceConnection);
            CanController controller = ConnectionHandler.getCanPort("Dev38", "Hw1", 4);
            assertEquals(2, controller.getChannelMask());
            assertEquals(250000, controller.getBaudrate());
            assertEquals(40, controller.getCanProtocol().getDestination());
            assertEquals(65, controller.getCanProtocol().getSource());
        } finally {
            ConnectionHandler.removeConnection(name);
            ConnectionHandler.removeCanPort("Dev38");
            PortConfigurationFile.store();
        }
    }

    @Test
    void bleSubscribeAddsAStoredConnectionThatLoadsAgain() throws Exception {
        String name = "BLE/Periph38/@5";
        try {
            GatewayConnection.createConnection(name + "?timeout=900");
            assertTimings(connection(name).getProtocol(), 900, 0, 0, 256);
            assertTrue(Files.readString(DEVICES).contains("name=\"" + name + "\""));

            // The BLE port is dropped without storing, and the reload must bring the connection
            // back as a BleDeviceConnection.
            reload(connection(name), () -> ConnectionHandler.removeBlePort("Periph38"));
            assertTrue(connection(name) instanceof BleDeviceConnection);
        } finally {
            ConnectionHandler.removeConnection(name);
            ConnectionHandler.removeBlePort("Periph38");
            PortConfigurationFile.store();
        }
    }

    @Test
    void withSubscribeOffTheRequestGetsAnExceptionAndChangesNothing(@TempDir Path dir) throws Exception {
        // A separate program in dir on port 15583, with subscribe off.
        Process gateway = ModbusServerTest.startOn(dir, 15583, false);
        String devices = Files.readString(dir.resolve(DEVICES));
        try {
            // E5 01 is a Modbus exception reply: function code 0x65 with its high bit set and
            // exception code 1.
            assertArrayEquals(HexFormat.of().parseHex("E501"), ModbusServerTest.request("127.0.0.1", 15583,
                    subscribePdu("Ethernet/Modbus-TCP/127.0.0.1:15594/@1")));
            assertEquals(devices, Files.readString(dir.resolve(DEVICES)));
            assertFalse(Files.readString(dir.resolve(PORTS)).contains("15594"));
        } finally {
            gateway.destroy();
            gateway.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
