package gateway.application.xml;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.generated.ConnectionConfigsType;
import gateway.application.xml.generated.ConnectionListType;
import gateway.application.xml.generated.ConnectionType;
import gateway.application.xml.generated.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

/**
 * Reads and writes the device configuration file (conf/device_configuration.xml): the stored
 * connections and whether the FTP server starts with the program. Also holds the JAXB reading and
 * writing shared by the other configuration files of this package.
 */
public class ConfigurationFile {

    public static final String FTP_AUTO_START = "FTPAutoStart";

    private static final String SERVER_CONNECTION = "SERVER_CONNECTION";

    private static JAXBContext context;

    /**
     * @return one {name, description} per stored connection, then {"FTPAutoStart", "true" or
     * "false"} last. Empty when the file is missing or cannot be read.
     */
    public static ArrayList<String[]> loadFile(String path) {
        ArrayList<String[]> connections = new ArrayList<>();
        ConnectionConfigsType configs = read(path, ConnectionConfigsType.class);
        if (configs == null || configs.getConnectionList() == null) {
            return connections;
        }
        ConnectionListType list = configs.getConnectionList();
        for (ConnectionType connection : list.getConnection()) {
            if (connection.getName() != null) {
                String description = connection.getDescription() == null ? "" : connection.getDescription();
                connections.add(new String[]{connection.getName(), description});
            }
        }
        // Last, so that starting the FTP server (which stores this file) sees the other entries
        // already registered.
        connections.add(new String[]{FTP_AUTO_START, String.valueOf(list.isFTPAutoStart())});
        return connections;
    }

    /**
     * Writes every registered device connection and the current FTP server state.
     */
    public static void writeFile(String path) {
        ConnectionListType list = new ConnectionListType();
        for (TargetConnection connection : TargetDeviceConnectionManager.getTargetDevices()) {
            if (SERVER_CONNECTION.equals(connection.getName())) {
                continue;
            }
            ConnectionType stored = new ConnectionType();
            stored.setName(connection.getName());
            stored.setDescription(connection.getDescription());
            list.getConnection().add(stored);
        }
        list.setFTPAutoStart(DesktopApplicationGateway.getApplication().isFtpServerOn());

        ConnectionConfigsType configs = new ConnectionConfigsType();
        configs.setConnectionList(list);
        write(path, new ObjectFactory().createConnectionConfigs(configs));
    }

    private static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(ObjectFactory.class);
        }
        return context;
    }

    /**
     * @return the content of the file's root element, or null when the file is missing or
     * cannot be read (logged).
     */
    static synchronized <T> T read(String path, Class<T> type) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return getContext().createUnmarshaller().unmarshal(new StreamSource(file), type).getValue();
        } catch (JAXBException ex) {
            Logger.getLogger(ConfigurationFile.class.getName()).log(Level.WARNING, "Cannot read " + path, ex);
            return null;
        }
    }

    /**
     * Writes the root element to the file, creating its folder when missing. Failures are logged.
     */
    static synchronized void write(String path, JAXBElement<?> root) {
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try {
            Marshaller marshaller = getContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(root, file);
        } catch (JAXBException ex) {
            Logger.getLogger(ConfigurationFile.class.getName()).log(Level.SEVERE, "Cannot write " + path, ex);
        }
    }
}
