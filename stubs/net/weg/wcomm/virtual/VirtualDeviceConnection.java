/*
 * Replacement for the outside Modbus library (not available): the connection to a VirtualDevice,
 * named Virtual/@<address>.
 */
package net.weg.wcomm.virtual;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.virtual.client.VirtualMaster;

public class VirtualDeviceConnection extends TargetDeviceConnection {

    public VirtualDeviceConnection(VirtualMaster protocol, int address) {
        super(createName(protocol, address), protocol);
    }

    /**
     * Formats the int address, not the master's byte, so 247 stays 247.
     */
    public static String createName(VirtualMaster protocol, int address) {
        return "Virtual/@" + address;
    }

    @Override
    public VirtualMaster getProtocol() {
        return (VirtualMaster) super.getProtocol();
    }
}
