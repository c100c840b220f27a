/*
 * Exercises the serial port tree, its editor panels and dialogs, and Modbus RTU connections
 * against a real pseudo-terminal pair. Before all tests it starts the application once and joins
 * two ptys with socat. It adds one end to the gateway.serial.extraPorts property and starts a
 * separate JVM that answers Modbus RTU on the other end. Each test drives Swing components on the
 * event thread through run and get, then checks the tree, the SerialCommPort state and the XML
 * files under conf. After each test, removePort deletes the port's connections and the port and
 * stores the port file, so every test starts with PORT absent.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.OverlayIcon;
import gateway.gui.TreeUtils;
import gateway.gui.serial.CommPortEditorPanel;
import gateway.gui.serial.CommPortNode;
import gateway.gui.serial.CommPortSelectionDialog;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialAddDialog;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialConnectionNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialEditorPanel;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialStationEditorPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerModel;
import javax.swing.tree.TreePath;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.Task;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Serial ports and Modbus RTU connections: a socat pty pair, the device stand-in (5) on one end. */
class SerialTest {

    static final String PORT = "ttySerialTestA";

    private static DesktopApplicationGateway app;
    private static Path link;
    private static Process socat;
    private static Process device;

    @BeforeAll
    static void start() throws Exception {
        // TestApp.start launches the program only once per JVM, so this class shares that instance
        // with the other test classes.
        app = TestApp.start();
        Path dir = Files.createTempDirectory("serialtest");
        link = dir.resolve(PORT);
        Path other = dir.resolve("ttySerialTestB");
        // socat joins two pseudo-terminals, raw and without echo, and links them under the temp
        // folder; bytes written to one end come out of the other.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + other).start();
        // The links exist only once socat is running; await polls for about 10 s and then asserts.
        await(() -> Files.exists(link) && Files.exists(other));
        // Appends the link comma-separated to any ports already in the property, keeping what
        // earlier test classes put there.
        System.setProperty("gateway.serial.extraPorts", System.getProperty("gateway.serial.extraPorts", "") + "," + link);
        // Runs standin.DeviceStandIn in a new JVM on the same class path with address 5 and three
        // identification texts; the check test expects those texts back as the description.
        device = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "standin.DeviceStandIn", "rtu", other.toString(), "5", "Acme", "RTU-9", "1.1")
                .redirectErrorStream(true).start();
        // Blocks until the process prints its first line or ends; readLine gives null if it ends
        // silently, and the assertion shows the line on failure.
        String line = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("Modbus RTU device"), line);
    }

    @AfterAll
    static void stop() throws Exception {
        // Only socat is waited for, up to 10 s.
        device.destroy();
        socat.destroy();
        socat.waitFor(10, TimeUnit.SECONDS);
    }

    @AfterEach
    void removePort() throws Exception {
        // Connections under the port are removed before the port itself, and the port file is
        // stored so the next test's conf("ports") checks start without PORT.
        run(() -> {
            removeConnections("Serial/" + PORT + "/");
            ConnectionHandler.removeSerialCommPort(PORT);
            PortConfigurationFile.store();
        });
    }

    // Helpers, also used by EthernetTest.

    static void removeConnections(String prefix) {
        // Iterates a copy, so the loop does not depend on removeConnection changing the manager's
        // collection.
        for (TargetDeviceConnection c : new ArrayList<>(TargetDeviceConnectionManager.getTargetDevices())) {
            // The trailing slash in the prefix keeps a port whose name merely starts with the same
            // text from matching.
            if (c.getName().startsWith(prefix)) {
                ConnectionHandler.removeConnection(c);
            }
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas can call methods that
     * declare Exception.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Adapts a Step to get by returning null.
     */
    static void run(Step step) throws Exception {
        get(() -> {
            step.run();
            return null;
        });
    }

    /**
     * Runs call on the event thread and waits for it; it must not itself be called on the event
     * thread, where invokeAndWait throws. The cause of an ExecutionException is rethrown as is, so
     * an AssertionError raised inside reads as if thrown here.
     */
    static <T> T get(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeAndWait(task);
        try {
            return task.get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof Error e) {
                throw e;
            }
            // Callable.call declares only Exception, so any cause that is not an Error is an
            // Exception and this cast holds.
            throw (Exception) ex.getCause();
        }
    }

    /**
     * Polls up to 200 times 50 ms, about 10 s, then checks once more and asserts; condition runs
     * on the calling thread, so Swing state has to be read through get.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T named(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            Component found = name.equals(c.getName()) ? c : c instanceof Container ? named((Container) c, name) : null;
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    static JTree tree() {
        // The main frame's tree is the component named "tree".
        return named(DesktopApplicationGateway.getApplication().getMainFrame(), "tree");
    }

    /** The tree node under the computer node named by the texts, or null. */
    @SuppressWarnings("unchecked")
    static <T> T node(String... names) throws Exception {
        // Builds the full path from the root's text, then the names: node("Serial", PORT) looks up
        // [root, "Serial", "ttySerialTestA"].
        return get(() -> {
            String[] path = new String[names.length + 1];
            path[0] = tree().getModel().getRoot().toString();
            System.arraycopy(names, 0, path, 1, names.length);
            TreePath found = TreeUtils.findByName(tree().getModel(), path);
            return found == null ? null : (T) found.getLastPathComponent();
        });
    }

    /** Answers the next option pane with the option at index; gives its message. */
    static CompletableFuture<String> answer(int index) {
        // Polls off the event thread, up to 200 times 50 ms, for a showing dialog whose content is
        // a JOptionPane, then sets its value on the event thread, which closes it. With no custom
        // options the pane takes the index as an Integer, such as JOptionPane.YES_OPTION. It must
        // be started before the call that shows the pane, since that call waits for the answer.
        return CompletableFuture.supplyAsync(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                        Object[] options = pane.getOptions();
                        EventQueue.invokeLater(() -> pane.setValue(options == null ? Integer.valueOf(index) : options[index]));
                        return String.valueOf(pane.getMessage());
                    }
                }
                LockSupport.parkNanos(50_000_000L);
            }
            // After about 10 s without a pane the future fails, so get on it throws.
            throw new AssertionError("no question");
        });
    }

    /** Runs a connection node's Check task to its end. */
    static void check(Callable<Task<?, ?>> refresh, Callable<Boolean> refreshing) throws Exception {
        // The task is built on the event thread but run by the application's task service; await
        // then reads refreshing through get until it turns false.
        DesktopApplicationGateway.getApplication().getContext().getTaskService().execute(get(refresh));
        await(() -> !get(refreshing));
    }

    /** The main window's status line, once the messages queued on the event thread are shown. */
    static String status() throws Exception {
        // Reading through get runs after messages already queued on the event thread, so their
        // text is on the label.
        return get(() -> ((JLabel) named(DesktopApplicationGateway.getApplication().getMainFrame(), "statusMessageLabel")).getText());
    }

    static String conf(String name) throws Exception {
        // conf("ports") reads conf/ports_configuration.xml below the working folder, which
        // TestApp.start wrote.
        return Files.readString(Path.of("conf", name + "_configuration.xml"));
    }

    private static CommPortNode portNode() throws Exception {
        // The returned port is not used; the call is made so the port is in the handler and its
        // node can be found in the tree.
        run(() -> ConnectionHandler.getSerialCommPort(PORT));
        return node("Serial", PORT);
    }

    private static ModbusRTUSerialNode rtuNode() throws Exception {
        // The Modbus-RTU node hangs below the port node, so the port is set up first.
        portNode();
        return node("Serial", PORT, "Modbus-RTU");
    }

    @Test
    void selectionDialogPutsThePtyInUseAndBack() throws Exception {
        // The first pass moves PORT from available to in use, the second moves it back, each with
        // a new dialog.
        for (boolean inUse : new boolean[]{true, false}) {
            CommPortSelectionDialog dialog = get(() -> new CommPortSelectionDialog(app.getMainFrame(), true));
            JList<?> from = named(dialog, inUse ? "m_jlAvailable" : "m_jlInUse");
            // The dialog fills its lists after it is built, so this waits until the list's model
            // is a SortingListModel that holds PORT.
            await(() -> from.getModel() instanceof CommPortSelectionDialog.SortingListModel
                    && ((CommPortSelectionDialog.SortingListModel) from.getModel()).contains(PORT));
            run(() -> {
                from.setSelectedValue(PORT, false);
                ((AbstractButton) named(dialog, inUse ? "m_jbAdd" : "m_jbRemove")).doClick();
                dialog.save();
                dialog.dispose();
            });
            // After each pass, the tree node and the ports file entry exist only while the port is
            // in use.
            assertEquals(inUse, node("Serial", PORT) != null);
            assertEquals(inUse, conf("ports").contains("port_name=\"" + PORT + "\""));
        }

        // Add and Save before the ports are listed change nothing.
        run(() -> {
            // Built and used in one event-thread step, before its lists are filled.
            CommPortSelectionDialog early = new CommPortSelectionDialog(app.getMainFrame(), true);
            ((AbstractButton) named(early, "m_jbAdd")).doClick();
            early.save();
            early.dispose();
        });
        // The loop's second pass removed PORT, so it must still be absent.
        assertNull(node("Serial", PORT));
    }

    @Test
    void portEditorStoresLineSettingsAndEnabledOpensAndClosesThePort() throws Exception {
        CommPortNode node = portNode();
        CommPortEditorPanel panel = get(() -> new CommPortEditorPanel(node));
        SerialCommPort port = ConnectionHandler.getSerialCommPort(PORT);
        run(() -> {
            ((JComboBox<?>) field(panel, "m_jcbBaudRate")).setSelectedItem("19200");
            ((JComboBox<?>) field(panel, "m_jcbStopBits")).setSelectedItem("2");
            ((JComboBox<?>) field(panel, "m_jcbParity")).setSelectedIndex(2);
            ((AbstractButton) field(panel, "m_jbUpdate")).doClick();
        });
        // Combo index 2 is stored as parity="1"; data bits keep 8.
        assertTrue(conf("ports").contains("port_name=\"" + PORT + "\" baud_rate=\"19200\" parity=\"1\" data_bits=\"8\" stop_bits=\"2\""));

        AbstractButton enabled = field(panel, "m_jckEnabled");
        // A closed port is drawn with an OverlayIcon; once open it has neither overlay nor tool
        // tip.
        assertInstanceOf(OverlayIcon.class, render(node).getIcon());
        run(enabled::doClick);
        assertTrue(port.isOpen());
        assertEquals(19200, port.getSerialPort().getBaudRate());
        assertFalse(render(node).getIcon() instanceof OverlayIcon);
        assertNull(render(node).getToolTipText());

        // The device goes away while the port is open.
        Path target = Files.readSymbolicLink(link);
        // Deleting the link while the port is open makes the renderer report the port as missing;
        // finally puts the link back to the same pty for later tests.
        Files.delete(link);
        try {
            assertEquals("Serial port " + PORT + " does not exist.", render(node).getToolTipText());
        } finally {
            Files.createSymbolicLink(link, target);
        }
        // The second click unticks Enabled and closes the port.
        run(enabled::doClick);
        assertFalse(port.isOpen());
        assertInstanceOf(OverlayIcon.class, render(node).getIcon());

        // Taken off its port, the Modbus-RTU node is detached.
        ModbusRTUSerialNode rtu = node("Serial", PORT, "Modbus-RTU");
        run(() -> node.remove(rtu));
        assertNull(rtu.getParent());
    }

    private static JLabel render(Object node) throws Exception {
        // Asks the tree's renderer for the node drawn unselected, collapsed, not a leaf, at row 0
        // without focus; icon and tool tip reflect the node's current state.
        return get(() -> (JLabel) tree().getCellRenderer().getTreeCellRendererComponent(tree(), node, false, false, false, 0, false));
    }

    @Test
    void rtuEditorStoresTimingAndAsksOnAValueOutOfRange() throws Exception {
        ModbusRTUSerialNode rtu = rtuNode();
        ModbusRTUSerialEditorPanel panel = get(() -> new ModbusRTUSerialEditorPanel(rtu));
        JFormattedTextField timeout = field(panel, "jftfTimeout");
        run(() -> {
            timeout.setValue(500);
            ((JFormattedTextField) field(panel, "jftfTransmissionDelay")).setValue(20);
            ((JFormattedTextField) field(panel, "jftfResponseDelay")).setValue(30);
            ((AbstractButton) field(panel, "m_jbUpdateParameters")).doClick();
        });
        assertTrue(conf("ports").contains("timeout=\"500\" transmissionDelay=\"20\" responseDelay=\"30\""));

        // Started first, because shouldYieldFocus shows a modal pane and the get call below waits
        // until it is answered.
        CompletableFuture<String> question = answer(1);
        run(() -> timeout.setText("99999"));
        // After the pane is answered with option 1 the verifier still yields focus and restores
        // the last valid value, 500, since 99999 is outside 10 to 20000.
        assertTrue(get(() -> timeout.getInputVerifier().shouldYieldFocus(timeout)));
        assertTrue(question.get(10, TimeUnit.SECONDS).contains("between 10 and 20000"));
        assertEquals("500", timeout.getText());
    }

    @Test
    void addDialogAddsADescribedConnection() throws Exception {
        ModbusRTUSerialNode rtu = rtuNode();
        run(() -> {
            ModbusRTUSerialAddDialog dialog = new ModbusRTUSerialAddDialog(app.getMainFrame(), rtu);
            ((JTextField) named(dialog, "jTextField1")).setText("Pump A");
            ((JSpinner) named(dialog, "jSpinner1")).setValue(5);
            dialog.createSerialConnection();
            dialog.dispose();
        });
        // The name is built as "Serial/<port>/Modbus-RTU/@<address>", the address taken from the
        // spinner.
        String name = "Serial/" + PORT + "/Modbus-RTU/@5";
        assertEquals("Pump A", TargetDeviceConnectionManager.getTargetDeviceConnectionByName(name).getDescription());
        assertNotNull(node("Serial", PORT, "Modbus-RTU", "@5"));
        assertTrue(conf("device").contains("<Connection name=\"" + name + "\" description=\"Pump A\"/>"));
    }

    @Test
    void addDialogAddressSkipsTheUsedOnes() throws Exception {
        ModbusRTUSerialNode rtu = rtuNode();
        run(() -> {
            // Takes addresses 1 and 2, so the dialog must offer the next free one.
            ConnectionHandler.addSerialConnection("", PORT, 1, false);
            ConnectionHandler.addSerialConnection("", PORT, 2, false);
        });
        // The spinner model is built with the dialog: it starts at 3, the lowest free address.
        SpinnerModel model = get(() -> ((JSpinner) named(new ModbusRTUSerialAddDialog(app.getMainFrame(), rtu), "jSpinner1")).getModel());
        assertEquals(3, model.getValue());
        // Nothing below 3 is free, so there is no previous value.
        assertNull(model.getPreviousValue());
        model.setValue(2);
        // 2 is in use, so setting it is refused and the value stays 3.
        assertEquals(3, model.getValue());
        model.setValue(247);
        // 247 is the highest address the model offers.
        assertNull(model.getNextValue());
    }

    @Test
    void stationEditorRemoveDeletesTheConnection() throws Exception {
        rtuNode();
        run(() -> ConnectionHandler.addSerialConnection("Pump A", PORT, 5));
        ModbusRTUSerialConnectionNode node = node("Serial", PORT, "Modbus-RTU", "@5");
        // Remove on a new station panel drops the connection, its tree node and its entry in the
        // device file.
        run(() -> ((AbstractButton) field(new ModbusRTUSerialStationEditorPanel(node), "m_jbRemove")).doClick());
        assertNull(node("Serial", PORT, "Modbus-RTU", "@5"));
        assertFalse(conf("device").contains("Serial/" + PORT));
    }

    @Test
    void checkMakesTheIdentificationTheDescriptionAfterConfirmation() throws Exception {
        rtuNode();
        run(() -> {
            // Opened so the check can reach the device answering at address 5.
            ConnectionHandler.getSerialCommPort(PORT).openPort();
            ConnectionHandler.addSerialConnection("Pump A", PORT, 5);
        });
        ModbusRTUSerialConnectionNode node = node("Serial", PORT, "Modbus-RTU", "@5");
        // The check asks before replacing the description; the answer is Yes.
        CompletableFuture<String> question = answer(JOptionPane.YES_OPTION);
        check(node::refresh, node::isRefreshing);
        assertTrue(question.get().contains("\"Pump A\""));
        // The three identification texts given to the device process, in brackets.
        String identification = "[Acme, RTU-9, 1.1]";
        assertEquals(identification, node.getConnection().getDescription());
        assertTrue(conf("device").contains("description=\"" + identification + "\""));
    }

    @Test
    void checkWithNoDeviceAnsweringKeepsTheDescription() throws Exception {
        rtuNode();
        run(() -> {
            SerialCommPort port = ConnectionHandler.getSerialCommPort(PORT);
            // The first parameter is the timeout, 200, so the check on address 6, where nothing
            // answers, ends quickly.
            port.setProtocolParams(200, 0, 0, null);
            port.openPort();
            ConnectionHandler.addSerialConnection("Pump B", PORT, 6);
        });
        ModbusRTUSerialConnectionNode node = node("Serial", PORT, "Modbus-RTU", "@6");
        check(node::refresh, node::isRefreshing);
        assertEquals("Pump B", node.getConnection().getDescription());
        assertTrue(conf("device").contains("description=\"Pump B\""));
        assertEquals("No device answered on " + PORT + ", address 6.", status());
    }
}
