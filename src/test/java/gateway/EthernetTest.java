/*
 * Tests the Ethernet Modbus TCP part of the GUI: the Modbus-TCP and port editor panels, the add
 * dialog and its unit ID spinner, removal, the check that reads a device's identification, and
 * right-click handling in the tree. A Modbus TCP device from standin.DeviceStandIn runs on a
 * daemon thread of this JVM at unit 7 on port device, while nothing listens on port silent.
 * Event-thread calls, tree lookups, dialog answers and reads of the conf files go through
 * SerialTest's static helpers. After each test, every connection and the port itself are removed
 * for both ports, and the port file is stored, so each test starts without them.
 */
package gateway;

import static gateway.SerialTest.answer;
import static gateway.SerialTest.await;
import static gateway.SerialTest.check;
import static gateway.SerialTest.conf;
import static gateway.SerialTest.field;
import static gateway.SerialTest.get;
import static gateway.SerialTest.named;
import static gateway.SerialTest.node;
import static gateway.SerialTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.eth.EthPortEditorPanel;
import gateway.gui.eth.EthPortNode;
import gateway.gui.eth.ModbusTCPAddDialog;
import gateway.gui.eth.ModbusTCPConnectionNode;
import gateway.gui.eth.ModbusTCPEditorPanel;
import gateway.gui.eth.ModbusTCPNode;
import gateway.gui.eth.ModbusTCPStationEditorPanel;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SpinnerModel;
import javax.swing.tree.TreePath;

import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Modbus TCP ports and connections, with the device stand-in (unit 7) served in this JVM. */
class EthernetTest {

    private static final String HOST = "127.0.0.1";

    /**
     * Set once in start and used as the owner frame of the dialogs and for the action maps.
     */
    private static DesktopApplicationGateway app;
    /** The stand-in listens on device; nothing listens on silent. */
    private static int device;
    private static int silent;

    /**
     * Both ports are taken once per class, so every test uses the same two port numbers.
     */
    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start();
        device = freePort();
        silent = freePort();
        Thread standIn = new Thread(() -> {
            try {
                // The arguments give the mode, the port, unit ID 7, and three strings that return
                // as the identification "[Acme, P-100, 2.3]" in the check test.
                standin.DeviceStandIn.main(new String[]{"tcp", String.valueOf(device), "7", "Acme", "P-100", "2.3"});
            } catch (Exception ex) {
                // The exception ends the thread, and the wait below then fails with "timed out".
                throw new IllegalStateException(ex);
            }
        });
        // A daemon thread, so the server never keeps the JVM from exiting.
        standIn.setDaemon(true);
        standIn.start();
        // Waits until a TCP connection succeeds, which means the server is accepting on port
        // device.
        await(() -> {
            try (Socket s = new Socket(HOST, device)) {
                return true;
            } catch (Exception ex) {
                return false;
            }
        });
    }

    private static int freePort() throws Exception {
        // Binds only to loopback, with a backlog of 1, while the port number is read.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @AfterEach
    void removePorts() throws Exception {
        run(() -> {
            for (int port : new int[]{device, silent}) {
                // Removes every connection whose name starts with this port's prefix before the
                // port itself.
                SerialTest.removeConnections("Ethernet/Modbus-TCP/" + HOST + ":" + port + "/");
                ConnectionHandler.removeEthCommPort(HOST, port);
            }
            // Stores the port file, so the removed ports leave no EthPortConfig entries behind for
            // later tests.
            PortConfigurationFile.store();
        });
    }

    private static EthPortNode portNode(int port) throws Exception {
        // getEthCommPort is called for its side effect: after the cleanup the port does not exist,
        // and after this call its node is in the tree under Ethernet/Modbus-TCP.
        run(() -> ConnectionHandler.getEthCommPort(HOST, port));
        return node("Ethernet", "Modbus-TCP", HOST + ":" + port);
    }

    private static ModbusTCPConnectionNode connection(int port, String description, int unitId) throws Exception {
        portNode(port);
        run(() -> ConnectionHandler.addModbusTCPConnection(description, HOST, port, unitId));
        // The connection's node sits under its port as "@" plus the unit ID.
        return node("Ethernet", "Modbus-TCP", HOST + ":" + port, "@" + unitId);
    }

    /**
     * With an empty host the Add button only shows a message, and the number of ports must stay
     * the same.
     */
    @Test
    void modbusTcpEditorAddsAPortAndRefusesABadHostOrPort() throws Exception {
        ModbusTCPNode tcp = node("Ethernet", "Modbus-TCP");
        ModbusTCPEditorPanel panel = get(() -> new ModbusTCPEditorPanel(tcp));
        JTextField host = field(panel, "jtfHost");
        JFormattedTextField port = field(panel, "jftfPort");
        AbstractButton add = field(panel, "m_jbAddPort");

        int ports = ConnectionHandler.ETH_PORTS.size();
        CompletableFuture<String> refusal = answer(0);
        run(add::doClick);
        assertEquals("Enter a host name or IP address.", refusal.get(10, TimeUnit.SECONDS));
        assertEquals(ports, ConnectionHandler.ETH_PORTS.size());

        // The text 70000 is above 65535. The verifier still lets focus go, but first asks a
        // question, answered here with option 1, after which the field shows the last valid value
        // again, the port device.
        CompletableFuture<String> question = answer(1);
        run(() -> {
            host.setText(HOST);
            port.setValue(device);
            port.setText("70000");
        });
        assertTrue(get(() -> port.getInputVerifier().shouldYieldFocus(port)));
        assertTrue(question.get(10, TimeUnit.SECONDS).contains("between 1 and 65535"));
        assertEquals(String.valueOf(device), port.getText());

        // With a valid host and port the click adds both the tree node and an EthPortConfig entry
        // in the port file.
        run(add::doClick);
        assertNotNull(node("Ethernet", "Modbus-TCP", HOST + ":" + device));
        assertTrue(conf("ports").contains("<EthPortConfig host_name=\"" + HOST + "\" port=\"" + device + "\">"));
    }

    @Test
    void portEditorStoresTimingOpensAddAndRemovesAPortWithoutConnections() throws Exception {
        EthPortNode node = portNode(device);
        EthPortEditorPanel panel = get(() -> new EthPortEditorPanel(node));
        // The three values are written into the port file in a single update, which the contains
        // check below sees as adjacent attributes.
        run(() -> {
            ((JFormattedTextField) field(panel, "jftfTimeout")).setValue(700);
            ((JFormattedTextField) field(panel, "jftfTransmissionDelay")).setValue(10);
            ((JFormattedTextField) field(panel, "jftfResponseDelay")).setValue(20);
            ((AbstractButton) field(panel, "m_jbUpdateParameters")).doClick();
        });
        assertTrue(conf("ports").contains("timeout=\"700\" transmissionDelay=\"10\" responseDelay=\"20\""));

        AbstractButton add = field(panel, "m_jbAddConnection");
        // invokeLater rather than run, so a dialog that blocks its caller cannot block the test
        // thread; await then polls until the dialog is showing.
        EventQueue.invokeLater(add::doClick);
        await(() -> addDialog() != null);
        run(() -> ((ModbusTCPAddDialog) addDialog()).close());

        AbstractButton remove = field(panel, "m_jbRemovePort");
        // Remove Port stays disabled while the port has a connection and becomes enabled once it
        // has none.
        ModbusTCPConnectionNode press = connection(device, "Press", 7);
        assertFalse(remove.isEnabled());
        run(() -> ConnectionHandler.removeConnection(press.getConnection()));
        assertTrue(remove.isEnabled());
        run(remove::doClick);
        assertNull(node("Ethernet", "Modbus-TCP", HOST + ":" + device));
        assertFalse(conf("ports").contains("port=\"" + device + "\""));
    }

    private static Window addDialog() {
        // Returns any showing ModbusTCPAddDialog, or null.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof ModbusTCPAddDialog && w.isShowing()).findAny().orElse(null);
    }

    @Test
    void addDialogAddsADescribedConnection() throws Exception {
        EthPortNode node = portNode(device);
        run(() -> {
            // The fields are found by component name and createTCPConnection is called directly,
            // so no click on the dialog's button is needed.
            ModbusTCPAddDialog dialog = new ModbusTCPAddDialog(app.getMainFrame(), node);
            ((JTextField) named(dialog, "jTextField1")).setText("Press");
            ((JSpinner) named(dialog, "jSpinner1")).setValue(7);
            dialog.createTCPConnection();
            dialog.dispose();
        });
        String name = "Ethernet/Modbus-TCP/" + HOST + ":" + device + "/@7";
        assertEquals("Press", TargetDeviceConnectionManager.getTargetDeviceConnectionByName(name).getDescription());
        assertNotNull(node("Ethernet", "Modbus-TCP", HOST + ":" + device, "@7"));
        assertTrue(conf("device").contains("<Connection name=\"" + name + "\" description=\"Press\"/>"));
    }

    @Test
    void addDialogUnitIdSkipsTheUsedOnes() throws Exception {
        // Units 0 and 1 are taken, so the spinner must start at 2, offer no previous value, refuse
        // 1 by staying at 2, and offer no value after 255.
        connection(device, "", 0);
        connection(device, "", 1);
        EthPortNode node = node("Ethernet", "Modbus-TCP", HOST + ":" + device);
        SpinnerModel model = get(() -> ((JSpinner) named(new ModbusTCPAddDialog(app.getMainFrame(), node), "jSpinner1")).getModel());
        assertEquals(2, model.getValue());
        assertNull(model.getPreviousValue());
        model.setValue(1);
        assertEquals(2, model.getValue());
        model.setValue(255);
        assertNull(model.getNextValue());
    }

    @Test
    void removeDeletesTheConnection() throws Exception {
        ModbusTCPConnectionNode node = connection(device, "Press", 7);
        // The button is found by its field name in a new station editor for the node.
        run(() -> ((AbstractButton) field(new ModbusTCPStationEditorPanel(node), "m_jbRemove")).doClick());
        assertNull(node("Ethernet", "Modbus-TCP", HOST + ":" + device, "@7"));
        assertFalse(conf("device").contains(HOST + ":" + device));
    }

    @Test
    void checkMakesTheIdentificationTheDescriptionAfterConfirmation() throws Exception {
        ModbusTCPConnectionNode node = connection(device, "Press", 7);
        // The question is answered with YES and must quote the old description "Press"; the
        // identification then becomes the description, both in memory and in the device file.
        CompletableFuture<String> question = answer(JOptionPane.YES_OPTION);
        check(node::refresh, node::isRefreshing);
        assertTrue(question.get().contains("\"Press\""));
        String identification = "[Acme, P-100, 2.3]";
        assertEquals(identification, node.getConnection().getDescription());
        assertTrue(conf("device").contains("description=\"" + identification + "\""));
    }

    @Test
    void checkWithNothingListeningKeepsTheDescription() throws Exception {
        ModbusTCPConnectionNode node = connection(silent, "Press", 7);
        // Nothing listens on port silent, so the description stays "Press" and the status bar
        // names the host, the port and the unit ID.
        check(node::refresh, node::isRefreshing);
        assertEquals("Press", node.getConnection().getDescription());
        assertEquals("No device answered on " + HOST + ":" + silent + ", unit ID 7.", SerialTest.status());
    }

    @Test
    void rightClickOpensTheMenuOfTheNodeUnderTheMouse() throws Exception {
        // Unit 8 is selected but unit 7 is right-clicked, so the popup must show unit 7's actions
        // in the order of its action map keys.
        ModbusTCPConnectionNode seven = connection(device, "", 7);
        ModbusTCPConnectionNode eight = connection(device, "", 8);
        run(() -> {
            JTree tree = SerialTest.tree();
            TreePath path = new TreePath(seven.getPath());
            tree.makeVisible(path);
            tree.setSelectionPath(new TreePath(eight.getPath()));
            Rectangle r = tree.getPathBounds(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
            // The open popup is the first element of the menu selection path.
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            assertTrue(popup.isVisible());
            ActionMap actions = app.getContext().getActionMap(ModbusTCPConnectionNode.class, seven);
            assertEquals(Arrays.stream(actions.keys()).map(actions::get).toList(),
                    Arrays.stream(popup.getComponents()).map(c -> ((JMenuItem) c).getAction()).toList());
            // Clearing the selected path closes the popup before the second part.
            MenuSelectionManager.defaultManager().clearSelectedPath();

            // A control-click takes a node out of a multiple selection and keeps the rest.
            tree.setSelectionPaths(new TreePath[]{path, new TreePath(eight.getPath())});
            // Sends press, release and click in that order, as a real control-click does, with the
            // button-down mask only on the press.
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK
                        | (id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0), r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
            }
            assertEquals(Arrays.asList(new TreePath(eight.getPath())), Arrays.asList(tree.getSelectionPaths()));
        });
    }
}
