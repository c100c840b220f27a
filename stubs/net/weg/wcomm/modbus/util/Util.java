/*
 * Replacement for the outside Modbus library (not available): word conversion, and the parsing
 * of a subscribe string, a connection name optionally followed by ?key=value&... parameters.
 */
package net.weg.wcomm.modbus.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Util {

    private Util() {
    }

    /**
     * Two big-endian bytes as a 16-bit word.
     */
    public static short toWord(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * Parses a connection name such as {@code Ethernet/Modbus-TCP/host:502/@1?timeout=500}.
     * Returns null when the first segment is unknown or the string does not parse.
     */
    public static SubscribeMessage createCommMessage(String str) {
        if (str == null) {
            return null;
        }
        try {
            int q = str.indexOf('?');
            String[] s = (q < 0 ? str : str.substring(0, q)).split("/");
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String pair : str.substring(q + 1).split("&")) {
                    if (!pair.isEmpty()) {
                        int e = pair.indexOf('=');
                        params.put(pair.substring(0, e), pair.substring(e + 1));
                    }
                }
            }
            int unitId = Integer.parseInt(s[s.length - 1].substring(1));
            switch (s[0].toUpperCase()) {
                case "ETHERNET":
                    return s.length == 4 && s[1].equalsIgnoreCase("Modbus-TCP") ? new EthernetMessage(s[2], unitId, params) : null;
                case "SERIAL":
                    return s.length >= 4 && s[s.length - 2].equalsIgnoreCase("Modbus-RTU")
                            ? new SerialMessage(String.join("/", Arrays.copyOfRange(s, 1, s.length - 2)), unitId, params)
                            : null;
                case "USB":
                    return s.length == 2 ? new UsbMessage(unitId, params) : null;
                case "CAN":
                    return s.length == 4 ? new CanMessage(s[1], s[2], unitId, params) : null;
                case "BLE":
                    return s.length == 3 ? new BleMessage(s[1], unitId, params) : null;
                default:
                    return null;
            }
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static int intParam(Map<String, String> params, String key, int defaultValue) {
        String value = params.get(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public abstract static class SubscribeMessage {

        private final String physicalLayer;
        private final int unitId;
        private final boolean defaultValue;
        private final int timeout;
        private final int transmissionDelay;
        private final int responseDelay;
        private final short deviceTelegramSize;

        protected SubscribeMessage(String physicalLayer, int unitId, Map<String, String> params) {
            this.physicalLayer = physicalLayer;
            this.unitId = unitId;
            this.defaultValue = params.isEmpty();
            this.timeout = intParam(params, "timeout", 1000);
            this.transmissionDelay = intParam(params, "transmissionDelay", 0);
            this.responseDelay = intParam(params, "responseDelay", 0);
            this.deviceTelegramSize = (short) intParam(params, "deviceTelegramSize", 256);
        }

        public String getPhysicalLayer() {
            return physicalLayer;
        }

        public int getUnitId() {
            return unitId;
        }

        public boolean isDefaultValue() {
            return defaultValue;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getTransmissionDelay() {
            return transmissionDelay;
        }

        public int getResponseDelay() {
            return responseDelay;
        }

        public short getDeviceTelegramSize() {
            return deviceTelegramSize;
        }
    }

    public static class EthernetMessage extends SubscribeMessage {

        private final String host;
        private final int tcpPort;

        EthernetMessage(String hostAndPort, int unitId, Map<String, String> params) {
            super("Ethernet", unitId, params);
            int i = hostAndPort.lastIndexOf(':');
            this.host = i < 0 ? hostAndPort : hostAndPort.substring(0, i);
            this.tcpPort = i < 0 ? 502 : Integer.parseInt(hostAndPort.substring(i + 1));
        }

        public String getHost() {
            return host;
        }

        public int getTcpPort() {
            return tcpPort;
        }
    }

    public static class SerialMessage extends SubscribeMessage {

        private final String serialPort;
        private final int baudrate;
        private final int databits;
        private final int stopbits;
        private final int parity;

        SerialMessage(String serialPort, int unitId, Map<String, String> params) {
            super("Serial", unitId, params);
            this.serialPort = serialPort;
            this.baudrate = intParam(params, "baudrate", 19200);
            this.databits = intParam(params, "databits", 8);
            this.stopbits = intParam(params, "stopbits", 1);
            this.parity = intParam(params, "parity", 0);
        }

        public String getSerialPort() {
            return serialPort;
        }

        public int getBaudrate() {
            return baudrate;
        }

        public int getDatabits() {
            return databits;
        }

        public int getStopbits() {
            return stopbits;
        }

        public int getParity() {
            return parity;
        }
    }

    /**
     * Its unit id is the USB device number.
     */
    public static class UsbMessage extends SubscribeMessage {

        UsbMessage(int deviceNumber, Map<String, String> params) {
            super("USB", deviceNumber, params);
        }
    }

    public static class CanMessage extends SubscribeMessage {

        private final String driver;
        private final String hardware;
        private final int channel;
        private final int baudrate;
        private final int canAddressDev;
        private final int canAddressWps;

        CanMessage(String driver, String hardware, int unitId, Map<String, String> params) {
            super("CAN", unitId, params);
            this.driver = driver;
            this.hardware = hardware;
            this.channel = intParam(params, "channel", 0);
            this.baudrate = intParam(params, "baudrate", 500000);
            this.canAddressDev = intParam(params, "canAddressDev", 32);
            this.canAddressWps = intParam(params, "canAddressWps", 64);
        }

        public String getDriver() {
            return driver;
        }

        public String getHardware() {
            return hardware;
        }

        public int getChannel() {
            return channel;
        }

        public int getBaudrate() {
            return baudrate;
        }

        public int getCanAddressDev() {
            return canAddressDev;
        }

        public int getCanAddressWps() {
            return canAddressWps;
        }
    }

    public static class BleMessage extends SubscribeMessage {

        private final String address;

        BleMessage(String address, int unitId, Map<String, String> params) {
            super("BLE", unitId, params);
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }
}
