/*
 * Replacement for the outside Modbus library (not available): the requests made through a
 * serial Modbus RTU master, device identification among them.
 */
package net.weg.wcomm.modbus.serial.client;

import net.weg.wcomm.modbus.ModbusHelper;

public class ModbusSerialHelper extends ModbusHelper {

    public ModbusSerialHelper(ModbusSerialRTUMaster protocol) {
        super(protocol);
    }

    @Override
    public ModbusSerialRTUMaster getProtocol() {
        return (ModbusSerialRTUMaster) super.getProtocol();
    }
}
