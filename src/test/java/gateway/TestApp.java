package gateway;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.application.Application;

/**
 * Starts the program for the tests: once inside the test JVM, in its working folder, or as a
 * process of its own in a given folder (for what ends the process).
 */
final class TestApp {

    static final int MODBUS_PORT = 15502;
    static final int FTP_PORT = 12121;

    private static DesktopApplicationGateway app;

    private TestApp() {
    }

    /** Writes the configuration the tests start from into dir/conf. */
    static void writeConf(Path dir, String language) throws IOException {
        Path conf = Files.createDirectories(dir.resolve("conf"));
        Files.writeString(conf.resolve("gateway_configuration.xml"),
                "<GatewayConfig revision=\"1\" port_number=\"" + MODBUS_PORT + "\""
                + (language == null ? "" : " language=\"" + language + "\"") + ">"
                + "<ModbusTcpServerList port_number=\"" + MODBUS_PORT + "\" subscribe=\"true\">"
                + "<AuthorizedAddress>127.0.0.1</AuthorizedAddress></ModbusTcpServerList>"
                + "<RemoteAccessConfig address=\"http://127.0.0.1:18088\" port=\"" + MODBUS_PORT + "\"/>"
                + "</GatewayConfig>");
        Files.writeString(conf.resolve("ports_configuration.xml"), "<PortsConfig revision=\"1\"><PortConfigList/></PortsConfig>");
        Files.writeString(conf.resolve("device_configuration.xml"), "<ConnectionConfigs><ConnectionList FTPAutoStart=\"false\"/></ConnectionConfigs>");
    }

    /** The program, started once in this JVM's working folder with two USB stand-in devices. */
    static synchronized DesktopApplicationGateway start() throws Exception {
        if (app == null) {
            writeConf(Path.of(""), "english");
            System.setProperty("gateway.usb.devices", "1,2");
            System.setProperty("gateway.ftp.port", String.valueOf(FTP_PORT));
            Application.launch(DesktopApplicationGateway.class, new String[0]);
            // launch() queues the start on the event thread: once this runs, startup is over.
            EventQueue.invokeAndWait(() -> { });
            app = DesktopApplicationGateway.getApplication();
        }
        return app;
    }

    /** Starts the program as a process of its own in dir, which holds conf/. */
    static Process startProcess(Path dir, String... args) throws IOException {
        return startProcess(dir, List.of(), DesktopApplicationGateway.class, args);
    }

    /** Starts mainClass as a process of its own in dir, with JVM options (e.g. -Duser.language=pt). */
    static Process startProcess(Path dir, List<String> jvmOptions, Class<?> mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(mainClass.getName());
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile()).start();
    }

    /** Waits up to 30 s for text to appear in the output of a process started by startProcess. */
    static String awaitOutput(Path dir, String text) throws Exception {
        File log = dir.resolve("out.log").toFile();
        for (int i = 0; i < 300; i++) {
            String out = log.exists() ? Files.readString(log.toPath()) : "";
            if (out.contains(text)) {
                return out;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No \"" + text + "\" in: " + Files.readString(log.toPath()));
    }

    /** The first component below parent that matches, depth first, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container parent, Predicate<Component> match) {
        for (Component c : parent.getComponents()) {
            if (match.test(c)) {
                return (T) c;
            }
            Component found = c instanceof Container container ? find(container, match) : null;
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    /** The first component below parent with that name, or null. */
    static <T extends Component> T find(Container parent, String name) {
        return find(parent, c -> name.equals(c.getName()));
    }

    /** Waits up to 10 s for a showing window that matches. */
    static Window awaitWindow(Predicate<Window> match) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No such window");
    }
}
