/*
 * Replacement for the outside Modbus library (not available): a Modbus RTU master on a serial
 * port (address, PDU, CRC-16; a frame ends with a silence on the line).
 */
package net.weg.wcomm.modbus.serial.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import com.fazecast.jSerialComm.SerialPort;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.serial.SerialCommPort;

public class ModbusSerialRTUMaster extends ModbusMaster {

    /**
     * Silence, in ms, that ends a frame; longer than 3.5 characters down to 2400 baud.
     */
    private static final int FRAME_GAP = 20;

    private final SerialCommPort port;

    public ModbusSerialRTUMaster(SerialCommPort port) {
        this.port = port;
    }

    public String getPortName() {
        return port.getPortName();
    }

    /**
     * A closed port fails; an answer that is missing, from another address or with a bad CRC
     * counts as no answer.
     */
    @Override
    protected ModbusPDU send(int unitId, ModbusPDU request) throws IOException {
        SerialPort serialPort = port.getSerialPort();
        if (serialPort == null) {
            throw new IOException("Serial port " + port.getPortName() + " is not open");
        }
        byte[] frame = frame(unitId, request.getBytes());
        serialPort.flushIOBuffers();
        if (serialPort.writeBytes(frame, frame.length) != frame.length) {
            throw new IOException("Write to serial port " + port.getPortName() + " failed");
        }
        byte[] answer = pdu(readFrame(serialPort, getTimeout()), unitId);
        return answer == null ? null : new ModbusPDU(answer);
    }

    /**
     * Waits up to the timeout for a frame; empty when none came. The silence that ends the frame
     * is polled for, since the port's own read timeouts count in tenths of a second.
     */
    public static byte[] readFrame(SerialPort serialPort, int timeout) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, Math.max(timeout, 1), 0);
        int n = serialPort.readBytes(buffer, buffer.length);
        while (n > 0) {
            frame.write(buffer, 0, n);
            long end = System.nanoTime() + FRAME_GAP * 1_000_000L;
            while ((n = serialPort.bytesAvailable()) == 0 && System.nanoTime() < end) {
                LockSupport.parkNanos(1_000_000L);
            }
            if (n > 0) {
                n = serialPort.readBytes(buffer, Math.min(n, buffer.length));
            }
        }
        if (n < 0) {
            throw new IOException("Read from serial port " + serialPort.getSystemPortName() + " failed");
        }
        return frame.toByteArray();
    }

    /**
     * The RTU frame of a PDU: the address, the PDU, then the CRC low byte first.
     */
    public static byte[] frame(int address, byte[] pdu) {
        byte[] frame = new byte[pdu.length + 3];
        frame[0] = (byte) address;
        System.arraycopy(pdu, 0, frame, 1, pdu.length);
        int crc = crc(frame, pdu.length + 1);
        frame[pdu.length + 1] = (byte) crc;
        frame[pdu.length + 2] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * The PDU of an RTU frame for the address, or null when the frame is short, for another
     * address or has a bad CRC.
     */
    public static byte[] pdu(byte[] frame, int address) {
        int n = frame.length;
        if (n < 4 || (frame[0] & 0xFF) != address || crc(frame, n - 2) != ((frame[n - 2] & 0xFF) | (frame[n - 1] & 0xFF) << 8)) {
            return null;
        }
        return Arrays.copyOfRange(frame, 1, n - 2);
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
