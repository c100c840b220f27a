/*
 * Replacement for the outside Modbus library (not available): a Modbus TCP client (MBAP
 * framing). It connects on the first transaction and keeps the socket until disconnect() or a
 * failure.
 */
package net.weg.wcomm.modbus.tcp.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;

public class ModbusTCPMaster extends ModbusMaster {

    private final String hostAddress;
    private final int portNumber;
    private Socket socket;
    private int transactionId;

    public ModbusTCPMaster(String hostAddress, int portNumber) {
        this.hostAddress = hostAddress;
        this.portNumber = portNumber;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Answers with another transaction id (late answers to timed-out requests) are skipped. On
     * a timeout the socket is dropped, since the stream may stop in the middle of a frame.
     */
    @Override
    protected synchronized ModbusPDU send(int unitId, ModbusPDU request) throws IOException {
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(hostAddress, portNumber), Math.max(getTimeout(), 1));
            }
            socket.setSoTimeout(Math.max(getTimeout(), 1));
            transactionId = (transactionId + 1) & 0xFFFF;
            socket.getOutputStream().write(frame(transactionId, unitId, request.getBytes()));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer;
            do {
                answer = readFrame(in);
            } while (((answer[0] & 0xFF) << 8 | (answer[1] & 0xFF)) != transactionId);
            return new ModbusPDU(Arrays.copyOfRange(answer, 7, answer.length));
        } catch (SocketTimeoutException ex) {
            disconnect();
            return null;
        } catch (IOException ex) {
            disconnect();
            throw ex;
        }
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // closing anyway
            }
            socket = null;
        }
    }

    /**
     * An MBAP frame: transaction id, protocol id 0, length, unit id, then the PDU.
     */
    public static byte[] frame(int transactionId, int unitId, byte[] pdu) {
        byte[] frame = new byte[7 + pdu.length];
        frame[0] = (byte) (transactionId >> 8);
        frame[1] = (byte) transactionId;
        frame[4] = (byte) ((pdu.length + 1) >> 8);
        frame[5] = (byte) (pdu.length + 1);
        frame[6] = (byte) unitId;
        System.arraycopy(pdu, 0, frame, 7, pdu.length);
        return frame;
    }

    /**
     * Reads one MBAP frame, header included.
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] header = new byte[7];
        in.readFully(header);
        int length = (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
        if (length < 2 || length > 254) {
            throw new IOException("Bad MBAP length " + length);
        }
        byte[] frame = Arrays.copyOf(header, 6 + length);
        in.readFully(frame, 7, length - 1);
        return frame;
    }
}
