/*
 * Replacement for the outside library's serial port listing (not available), over jSerialComm.
 * jSerialComm does not list pseudo terminals, so the ports named in the system property
 * gateway.serial.extraPorts (comma-separated, e.g. the links of a socat pty pair:
 * -Dgateway.serial.extraPorts=/tmp/ttyV0,/tmp/ttyV1) are listed too while they exist.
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
                ports.add(extra.trim());
            }
        }
        return ports.toArray(new String[0]);
    }
}
