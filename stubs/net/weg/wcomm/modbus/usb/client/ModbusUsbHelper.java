/*
 * Replacement for the outside Modbus library (not available): the requests made through a USB
 * master, device identification among them.
 */
package net.weg.wcomm.modbus.usb.client;

import net.weg.wcomm.modbus.ModbusHelper;

public class ModbusUsbHelper extends ModbusHelper {

    public ModbusUsbHelper(ModbusUsbRTUMaster protocol) {
        super(protocol);
    }

    @Override
    public ModbusUsbRTUMaster getProtocol() {
        return (ModbusUsbRTUMaster) super.getProtocol();
    }
}
