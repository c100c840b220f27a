/*
 * Replacement for the outside library (not available): a USB port, a device number and the
 * single master that talks to that device.
 */
package net.weg.wcomm.usb;

import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

public class UsbCommPort {

    private final int deviceNumber;
    private final ModbusUsbRTUMaster protocol;

    public UsbCommPort(int deviceNumber) {
        this.deviceNumber = deviceNumber;
        protocol = new ModbusUsbRTUMaster(deviceNumber);
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, Short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }

    public ModbusUsbRTUMaster getProtocol() {
        return protocol;
    }
}
