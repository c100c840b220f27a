/*
 * Drives the gateway's USB Modbus RTU connections through the same Swing actions, add dialog and
 * editor a user would use, on the event thread through onEdt. Each test starts TestApp and checks
 * three places at once: the registry through byName, the tree through node, and the DEVICES and
 * PORTS files. Registry and files outlive a test, so the after-each hook removes USB/@1 and
 * USB/@2, and the timing test restores the ports file it changes.
 */
package gateway;

import static gateway.ConnectionsTest.DEVICES;
import static gateway.ConnectionsTest.PORTS;
import static gateway.ConnectionsTest.actions;
import static gateway.ConnectionsTest.await;
import static gateway.ConnectionsTest.byName;
import static gateway.ConnectionsTest.find;
import static gateway.ConnectionsTest.node;
import static gateway.ConnectionsTest.onEdt;
import static gateway.ConnectionsTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.application.xml.PortConfigurationFile;
import gateway.application.xml.generated.ModbusRTUProtocolType;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbAddDialog;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbEditorPanel;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;
import net.weg.wcomm.usb.USBCommProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The USB stand-in lists devices 1 and 2 (TestApp). */
class UsbTest {

    private static final String IDENTIFICATION = "[Virtual, VD, 1.0]";

    /**
     * node gives null for a path not in the tree, as the remove test asserts, so this throws
     * NullPointerException when the USB node is missing.
     */
    private static ModbusRTUUsbNode usbNode() {
        return (ModbusRTUUsbNode) node("USB").getLastPathComponent();
    }

    private static ModbusRTUUsbConnectionNode connectionNode(int device) {
        return (ModbusRTUUsbConnectionNode) node("USB/@" + device).getLastPathComponent();
    }

    /**
     * actionPerformed runs the action even while it is disabled, so the tests check isEnabled
     * themselves before firing.
     */
    private static void perform(Object node, String action) {
        // The source is a component, as a button or menu item would be.
        actions(node).get(action).actionPerformed(new ActionEvent(tree(), ActionEvent.ACTION_PERFORMED, action));
    }

    /**
     * byName gives TargetConnection.UNAVAILABLE for unregistered names, so only connections a test
     * left behind are removed. Other numbers, such as the 9 of the remove test, are not cleared
     * here.
     */
    @AfterEach
    void removeUsbConnections() throws Exception {
        onEdt(() -> {
            for (String name : new String[]{"USB/@1", "USB/@2"}) {
                if (byName(name) != TargetConnection.UNAVAILABLE) {
                    ConnectionHandler.removeConnection(name);
                }
            }
        });
    }

    @Test
    void addTakesTheFirstFreeDeviceUntilEveryDeviceIsTaken() throws Exception {
        TestApp.start();
        // Should the add fail, its error message is closed instead of waiting for a user.
        Timer closer = new Timer(5000, e -> closeDialogs());
        // A Swing Timer fires on the event thread, and a modal dialog shown inside add keeps
        // dispatching events, so the timer still gets through. It repeats every five seconds until
        // the finally stops it.
        closer.start();
        try {
            add();
        } finally {
            closer.stop();
        }
    }

    private static void add() throws Exception {
        onEdt(() -> {
            // A port alone, as a ports file entry makes it, leaves its device free.
            ConnectionHandler.getUsbCommPort(1);
            // Each pass expects the lowest free device: the first add takes 1, the second 2.
            for (int device = 1; device <= 2; device++) {
                assertTrue(actions(usbNode()).get("showAddConnection").isEnabled());
                // The dialog is never shown; its action is fired directly and the dialog is
                // disposed right after.
                ModbusRTUUsbAddDialog dialog = new ModbusRTUUsbAddDialog(null, usbNode());
                find(dialog.getContentPane(), JTextField.class, f -> "jTextField1".equals(f.getName())).setText("dev " + device);
                perform(dialog, "createUsbConnection");
                dialog.dispose();
                assertEquals("dev " + device, byName("USB/@" + device).getDescription());
                assertNotNull(node("USB/@" + device));
                // The name and description must appear together in the devices file, so the add
                // was stored and not only registered.
                assertTrue(Files.readString(DEVICES).contains("name=\"USB/@" + device + "\" description=\"dev " + device + "\""));
            }
            assertFalse(actions(usbNode()).get("showAddConnection").isEnabled());
        });
    }

    @Test
    void editorAppliesTimingsToTheFileAndTheNextStart() throws Exception {
        TestApp.start();
        // Saved here and written back in finally, since the edit changes the file for later tests.
        String ports = Files.readString(PORTS);
        try {
            onEdt(() -> {
                ConnectionHandler.addUSBConnection("", true, 1);
                ModbusRTUUsbEditorPanel editor = new ModbusRTUUsbEditorPanel(usbNode());
                assertEquals(String.valueOf(ConnectionHandler.getModbusRTUProtocolUsb().getTimeout()),
                        field(editor, "jftfTimeout").getText());
                // setValue, not setText, so the value is committed without waiting for a focus
                // change or Enter.
                field(editor, "jftfTimeout").setValue(1234);
                field(editor, "jftfTransmissionDelay").setValue(45);
                field(editor, "jftfResponseDelay").setValue(67);
                perform(editor, "updateParameters");
            });
            // The stored device 1 entry must read 1234/45/67 in timeout/transmission/response
            // order; orElseThrow fails the test when the file has no device 1 entry.
            assertEquals("1234/45/67", delays(PortConfigurationFile.loadFile(PORTS.toString()).getUsbPortConfig().stream()
                    .filter(p -> p.getDeviceNumber() == 1).findAny().orElseThrow().getModbusRTUprotocol()));
            // What the next start does with the file.
            onEdt(() -> {
                ConnectionHandler.loadPorts();
                ModbusUsbRTUMaster master = ConnectionHandler.getUsbCommPort(1).getProtocol();
                assertEquals("1234/45/67", master.getTimeout() + "/" + master.getTransmissionDelay() + "/" + master.getResponseDelay());
                assertEquals("1234", field(new ModbusRTUUsbEditorPanel(usbNode()), "jftfTimeout").getText());
            });
        } finally {
            Files.writeString(PORTS, ports);
            // Reloading the restored file puts the original timings back into the running ports.
            onEdt(ConnectionHandler::loadPorts);
        }
    }

    @Test
    void removeDropsNodeStoresAndClosesTheDevice() throws Exception {
        TestApp.start();
        USBCommProvider.UsbDevice device = USBCommProvider.getInstance().getUSBDevices().get(2);
        onEdt(() -> {
            ConnectionHandler.addUSBConnection("to remove", true, 2);
            // Adding opens the device, so the close on remove is checked against a known open
            // state.
            assertTrue(device.isOpen());
            assertTrue(actions(connectionNode(2)).get("removeConnection").isEnabled());
            perform(connectionNode(2), "removeConnection");
            assertNull(node("USB/@2"));
            assertSame(TargetConnection.UNAVAILABLE, byName("USB/@2"));
            assertFalse(Files.readString(DEVICES).contains("USB/@2"));
            assertFalse(device.isOpen());

            // A stored connection whose device is no longer listed.
            ConnectionHandler.addUSBConnection("unplugged", true, 9);
            ConnectionHandler.removeConnection("USB/@9");
            assertNull(node("USB/@9"));
            assertFalse(Files.readString(DEVICES).contains("USB/@9"));
        });
    }

    @Test
    void checkMakesTheIdentificationTheDescriptionAfterConfirmation() throws Exception {
        TestApp.start();
        // One-element holder, because a local captured by the lambda must be effectively final.
        JButton[] remove = new JButton[1];
        onEdt(() -> {
            ConnectionHandler.addUSBConnection("old", true, 1);
            perform(connectionNode(1), "refresh");
            // Bound as the editor binds it, while the check runs.
            remove[0] = new JButton(actions(connectionNode(1)).get("removeConnection"));
        });
        try {
            // The check goes on after onEdt returns, so the confirmation is polled for from the
            // test thread.
            await(() -> confirmation() != null);
            JOptionPane pane = confirmation();
            assertTrue(pane.getMessage().toString().contains(IDENTIFICATION), pane.getMessage().toString());
            // A dialog made by JOptionPane hides itself when the pane's value changes, so this
            // answers Yes as a click would.
            onEdt(() -> pane.setValue(JOptionPane.YES_OPTION));
            await(() -> !connectionNode(1).isRefreshing());
            assertEquals(IDENTIFICATION, byName("USB/@1").getDescription());
            assertTrue(Files.readString(DEVICES).contains("description=\"" + IDENTIFICATION + "\""));
            // A JButton built from an Action follows the action's enabled state, so this fails if
            // Check leaves the action disabled.
            assertTrue(remove[0].isEnabled(), "Remove stays disabled after Check");
        } finally {
            closeDialogs();
        }
    }

    /**
     * Disposal is queued with invokeLater, so this works from the test thread or the timer and
     * returns before the dialogs close.
     */
    private static void closeDialogs() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                EventQueue.invokeLater(w::dispose);
            }
        }
    }

    /**
     * For example 1234/45/67, the same order the master check uses.
     */
    private static String delays(ModbusRTUProtocolType p) {
        return p.getTimeout() + "/" + p.getTransmissionDelay() + "/" + p.getResponseDelay();
    }

    /** The option pane of a showing dialog, or null. */
    private static JOptionPane confirmation() {
        // Returns the first showing dialog's pane in Window.getWindows order; dialogs without a
        // JOptionPane are skipped.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = find(((JDialog) w).getContentPane(), JOptionPane.class, p -> true);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    private static JFormattedTextField field(Object editor, String name) throws Exception {
        // getDeclaredField sees only fields declared by the editor's own class, not inherited
        // ones, and throws NoSuchFieldException for a name that does not match.
        Field f = editor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (JFormattedTextField) f.get(editor);
    }
}
