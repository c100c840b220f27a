/*
 * Replacement for the outside library's serial port listing (not available), over jSerialComm.
 * jSerialComm does not list pseudo terminals, so the ports named in the system property
 * gateway.serial.extraPorts (comma-separated, e.g. the links of a socat pty pair:
 * -Dgateway.serial.extraPorts=/tmp/ttyV0,/tmp/ttyV1) are listed too while they exist. They are
 * listed by file name (ttyV0), since a port name is one segment of a connection name.
 */
package net.weg.wcomm.serial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.fazecast.jSerialComm.SerialPort;

public class SerialComm {

    private SerialComm() {
    }

    /**
     * Names of the serial ports the system has now.
     */
    public static String[] getPorts() {
        List<String> ports = new ArrayList<>();
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.add(port.getSystemPortName());
        }
        for (String extra : System.getProperty("gateway.serial.extraPorts", "").split(",")) {
            if (!extra.isBlank() && new File(extra.trim()).exists()) {
                ports.add(new File(extra.trim()).getName());
            }
        }
        return ports.toArray(new String[0]);
    }

    /**
     * The path to open for a port name: the extra port with that file name, else the name.
     */
    static String devicePath(String portName) {
        for (String extra : System.getProperty("gateway.serial.extraPorts", "").split(",")) {
            if (!extra.isBlank() && new File(extra.trim()).getName().equalsIgnoreCase(portName)) {
                return extra.trim();
            }
        }
        return portName;
    }
}
