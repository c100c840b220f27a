/*
 * Replacement for the outside Modbus library (not available): the registry of device
 * connections and of the server connection that answers the gateway's own Modbus TCP server.
 */
package net.weg.wcomm.modbus.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TargetDeviceConnectionManager {

    private static final List<TargetDeviceConnection> TARGET_DEVICES = new CopyOnWriteArrayList<>();
    private static volatile ModbusTcpServerDeviceConnection serverDeviceConnection;

    private TargetDeviceConnectionManager() {
    }

    public static List<TargetDeviceConnection> getTargetDevices() {
        return TARGET_DEVICES;
    }

    public static void addTargetDeviceConnection(TargetDeviceConnection connection) {
        TARGET_DEVICES.add(connection);
    }

    public static void removeTargetDeviceConnection(TargetDeviceConnection connection) {
        TARGET_DEVICES.remove(connection);
    }

    public static TargetDeviceConnection getTargetDeviceConnectionByName(String name) {
        for (TargetDeviceConnection connection : TARGET_DEVICES) {
            if (connection.getName().equals(name)) {
                return connection;
            }
        }
        return TargetConnection.UNAVAILABLE;
    }

    public static void addServerDeviceConnection(ModbusTcpServerDeviceConnection connection) {
        serverDeviceConnection = connection;
    }

    public static ModbusTcpServerDeviceConnection getServerDeviceConnection() {
        return serverDeviceConnection;
    }
}
