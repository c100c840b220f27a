/*
 * Replacement for the outside Modbus library (not available): the connection to one unit behind
 * a Modbus TCP master, named Ethernet/Modbus-TCP/<host>:<port>/@<unitId>.
 */
package net.weg.wcomm.modbus.tcp;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;

public class ModbusTCPDeviceConnection extends TargetDeviceConnection {

    public ModbusTCPDeviceConnection(ModbusTCPMaster protocol, int unitId) {
        super(createName(protocol, unitId), protocol);
    }

    /**
     * The host is copied verbatim and the port is always written, 502 included.
     */
    public static String createName(ModbusTCPMaster protocol, int unitId) {
        return "Ethernet/Modbus-TCP/" + protocol.getHostAddress() + ":" + protocol.getPortNumber() + "/@" + unitId;
    }

    @Override
    public ModbusTCPMaster getProtocol() {
        return (ModbusTCPMaster) super.getProtocol();
    }
}
