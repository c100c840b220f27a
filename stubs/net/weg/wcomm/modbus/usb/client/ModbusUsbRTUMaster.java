/*
 * Replacement for the outside Modbus library (not available): the master of a USB device. It
 * hands each request in-process to the VirtualDevice behind the USB stand-in's device number.
 */
package net.weg.wcomm.modbus.usb.client;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.usb.USBCommProvider;

public class ModbusUsbRTUMaster extends ModbusMaster {

    private final int deviceNumber;

    public ModbusUsbRTUMaster(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    /**
     * A device that is not listed or not open does not answer.
     */
    @Override
    protected ModbusPDU send(int unitId, ModbusPDU request) {
        USBCommProvider.UsbDevice device = USBCommProvider.getInstance().getUSBDevices().get(deviceNumber);
        if (device == null || !device.isOpen()) {
            return null;
        }
        return device.getDevice().process(request);
    }
}
