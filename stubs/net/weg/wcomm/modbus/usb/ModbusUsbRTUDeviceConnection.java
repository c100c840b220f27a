/*
 * Replacement for the outside Modbus library (not available): the connection to a USB device,
 * named USB/@<deviceNumber>.
 */
package net.weg.wcomm.modbus.usb;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.usb.client.ModbusUsbHelper;
import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

public class ModbusUsbRTUDeviceConnection extends TargetDeviceConnection {

    public ModbusUsbRTUDeviceConnection(ModbusUsbRTUMaster protocol, int deviceNumber) {
        super(createName(deviceNumber), protocol, new ModbusUsbHelper(protocol));
    }

    public static String createName(int deviceNumber) {
        return "USB/@" + deviceNumber;
    }

    @Override
    public ModbusUsbRTUMaster getProtocol() {
        return (ModbusUsbRTUMaster) super.getProtocol();
    }
}
