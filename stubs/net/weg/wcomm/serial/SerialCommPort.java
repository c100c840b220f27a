/*
 * Replacement for the outside library's serial port (not available), over jSerialComm: one OS
 * serial port, its line settings and the single Modbus RTU master that talks through it.
 */
package net.weg.wcomm.serial;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

public class SerialCommPort {

    private final String portName;
    private final ModbusSerialRTUMaster protocol;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private int readTimeout = 1000;
    private SerialPort serialPort;

    public SerialCommPort(String portName) {
        this.portName = portName;
        protocol = new ModbusSerialRTUMaster(this);
    }

    public String getPortName() {
        return portName;
    }

    /**
     * Parity: 0 none, 1 odd, 2 even. The timeout is the line's read timeout; each Modbus
     * transaction waits for its master's timeout.
     */
    public synchronized void setPortParams(int baudRate, int dataBits, int stopBits, int parity, int timeout) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.readTimeout = timeout;
        if (serialPort != null) {
            apply(serialPort);
        }
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, Short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }

    /**
     * Opens the OS port; when that fails the port stays closed.
     */
    public synchronized void openPort() {
        if (serialPort != null) {
            return;
        }
        try {
            SerialPort port = SerialPort.getCommPort(SerialComm.devicePath(portName));
            apply(port);
            if (port.openPort()) {
                serialPort = port;
            } else {
                Logger.getLogger(SerialCommPort.class.getName()).log(Level.WARNING, "Serial port {0} could not be opened", portName);
            }
        } catch (SerialPortInvalidPortException ex) {
            Logger.getLogger(SerialCommPort.class.getName()).log(Level.WARNING, "No serial port " + portName, ex);
        }
    }

    public synchronized void closePort() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
    }

    public synchronized boolean isOpen() {
        return serialPort != null;
    }

    /**
     * The open jSerialComm port, or null when closed.
     */
    public synchronized SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Whether the system lists the port now, or its path is an existing file (a socat pty link).
     */
    public boolean portExists() {
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (portName.equalsIgnoreCase(port.getSystemPortName()) || portName.equalsIgnoreCase(port.getSystemPortPath())) {
                return true;
            }
        }
        return new File(SerialComm.devicePath(portName)).exists();
    }

    private void apply(SerialPort port) {
        port.setComPortParameters(baudRate, dataBits,
                stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT,
                parity == 1 ? SerialPort.ODD_PARITY : parity == 2 ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, readTimeout, 0);
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }

    public int getTimeout() {
        return protocol.getTimeout();
    }

    public int getTransmissionDelay() {
        return protocol.getTransmissionDelay();
    }

    public int getResponseDelay() {
        return protocol.getResponseDelay();
    }

    public ModbusSerialRTUMaster getProtocol() {
        return protocol;
    }
}
