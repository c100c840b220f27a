/*
 * Stand-in for the outside library's USB provider (not available): it lists the device numbers
 * given by the system property gateway.usb.devices (e.g. -Dgateway.usb.devices=1,2), each backed
 * by an in-process VirtualDevice.
 */
package net.weg.wcomm.usb;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.weg.wcomm.deviceconnections.CommDevice;
import net.weg.wcomm.virtual.VirtualDevice;

public class USBCommProvider {

    private static final USBCommProvider INSTANCE = new USBCommProvider();

    private final Map<Integer, UsbDevice> devices = new LinkedHashMap<>();

    private USBCommProvider() {
        for (String number : System.getProperty("gateway.usb.devices", "").split(",")) {
            if (!number.isBlank()) {
                devices.put(Integer.valueOf(number.trim()), new UsbDevice());
            }
        }
    }

    public static USBCommProvider getInstance() {
        return INSTANCE;
    }

    public Map<Integer, UsbDevice> getUSBDevices() {
        return Collections.unmodifiableMap(devices);
    }

    public void closeUSBComm() {
        devices.values().forEach(UsbDevice::closePort);
    }

    /**
     * One listed USB device: a VirtualDevice that answers only while the device is open.
     */
    public static class UsbDevice implements CommDevice {

        private final VirtualDevice device = new VirtualDevice();
        private volatile boolean open;

        @Override
        public void openPort() {
            open = true;
        }

        @Override
        public void closePort() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public VirtualDevice getDevice() {
            return device;
        }
    }
}
