/*
 * Replacement for the outside Modbus library (not available): the connection to one slave on a
 * serial Modbus RTU master, named Serial/<port>/Modbus-RTU/@<address>.
 */
package net.weg.wcomm.modbus.serial;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialHelper;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

public class ModbusSerialRTUDeviceConnection extends TargetDeviceConnection {

    public ModbusSerialRTUDeviceConnection(ModbusSerialRTUMaster protocol, int address) {
        super(createName(protocol, address), protocol, new ModbusSerialHelper(protocol));
    }

    /**
     * The port name is copied verbatim from the master.
     */
    public static String createName(ModbusSerialRTUMaster protocol, int address) {
        return "Serial/" + protocol.getPortName() + "/Modbus-RTU/@" + address;
    }

    @Override
    public ModbusSerialRTUMaster getProtocol() {
        return (ModbusSerialRTUMaster) super.getProtocol();
    }
}
