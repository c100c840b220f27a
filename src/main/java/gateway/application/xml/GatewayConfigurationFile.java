package gateway.application.xml;

import gateway.application.xml.generated.GatewayConfigType;
import gateway.application.xml.generated.ModbusTcpServerListType;
import gateway.application.xml.generated.ObjectFactory;

import java.util.List;

/**
 * Reads and writes the gateway configuration file (conf/gateway_configuration.xml): the Modbus TCP
 * servers, the language and the remote access settings.
 */
public class GatewayConfigurationFile {

    public static final int DEFAULT_PORT_NUMBER = 502;

    /**
     * @return the file's configuration; when the file is missing, unreadable or lists no server,
     * it holds one server on port 502.
     */
    public static GatewayConfigType loadFile(String path) {
        GatewayConfigType config = ConfigurationFile.read(path, GatewayConfigType.class);
        if (config == null) {
            config = new GatewayConfigType();
        }
        if (config.getModbusTcpServerList().isEmpty()) {
            ModbusTcpServerListType server = new ModbusTcpServerListType();
            server.setPortNumber(DEFAULT_PORT_NUMBER);
            config.getModbusTcpServerList().add(server);
        }
        return config;
    }

    /**
     * @return "english", "portuguese", "spanish" as written in the file, or null when not set.
     */
    public static String getLanguage(GatewayConfigType config) {
        return config.getLanguage();
    }

    /**
     * Replaces the servers and the language in the file and keeps everything else it holds.
     */
    public static void writeFile(String path, List<ModbusTcpServerListType> servers, String language) {
        GatewayConfigType config = ConfigurationFile.read(path, GatewayConfigType.class);
        if (config == null) {
            config = new GatewayConfigType();
        }
        config.getModbusTcpServerList().clear();
        config.getModbusTcpServerList().addAll(servers);
        config.setLanguage(language);
        ConfigurationFile.write(path, new ObjectFactory().createGatewayConfig(config));
    }
}
