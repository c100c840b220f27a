/*
 * Replacement for the outside Modbus library (not available): a master that talks in-process to
 * a VirtualDevice.
 */
package net.weg.wcomm.virtual.client;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.virtual.VirtualDevice;

public class VirtualMaster extends ModbusMaster {

    private final VirtualDevice device;

    public VirtualMaster(byte slaveAddress, VirtualDevice device) {
        this.device = device;
        setCurrentSlaveAddress(slaveAddress & 0xFF);
    }

    @Override
    protected ModbusPDU send(int unitId, ModbusPDU request) {
        return device.process(request);
    }
}
