/*
 * Stand-in for a target device (not rebuilt): serves a VirtualDevice with the identity given by
 * the arguments, over Modbus TCP on a port of 127.0.0.1 or over Modbus RTU on a serial port (e.g.
 * one end of a socat pty pair). It answers only requests for its unit address.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.virtual.VirtualDevice;

public class DeviceStandIn {

    private static final String USAGE = "usage: DeviceStandIn (tcp <port> | rtu <serial-port>) <unit-address> [<vendor> <product-code> <revision>]   (TCP on 127.0.0.1; RTU at 9600 8N1)";

    public static void main(String[] args) throws IOException {
        if ((args.length != 3 && args.length != 6) || !(args[0].equals("tcp") || args[0].equals("rtu"))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        int unit = Integer.parseInt(args[2]);
        VirtualDevice device = args.length == 6 ? new VirtualDevice(args[3], args[4], args[5]) : new VirtualDevice();
        if (args[0].equals("tcp")) {
            serveTcp(Integer.parseInt(args[1]), unit, device);
        } else {
            serveRtu(args[1], unit, device);
        }
    }

    private static void serveTcp(int port, int unit, VirtualDevice device) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Modbus TCP device, unit " + unit + ", on 127.0.0.1:" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serveTcpClient(client, unit, device)).start();
            }
        }
    }

    private static void serveTcpClient(Socket client, int unit, VirtualDevice device) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                byte[] request = ModbusTCPMaster.readFrame(in);
                if ((request[6] & 0xFF) == unit) {
                    byte[] pdu = Arrays.copyOfRange(request, 7, request.length);
                    byte[] answer = device.process(new ModbusPDU(pdu)).getBytes();
                    int transactionId = (request[0] & 0xFF) << 8 | (request[1] & 0xFF);
                    client.getOutputStream().write(ModbusTCPMaster.frame(transactionId, unit, answer));
                }
            }
        } catch (EOFException ex) {
            // client gone
        } catch (IOException ex) {
            System.err.println("Client " + client.getRemoteSocketAddress() + ": " + ex.getMessage());
        }
    }

    private static void serveRtu(String portName, int unit, VirtualDevice device) throws IOException {
        SerialCommPort port = new SerialCommPort(portName);
        port.openPort();
        if (!port.isOpen()) {
            System.err.println("Cannot open serial port " + portName);
            System.exit(1);
        }
        SerialPort serialPort = port.getSerialPort();
        System.out.println("Modbus RTU device, address " + unit + ", on " + portName);
        while (true) {
            byte[] pdu = ModbusSerialRTUMaster.pdu(ModbusSerialRTUMaster.readFrame(serialPort, 1000), unit);
            if (pdu != null) {
                byte[] answer = ModbusSerialRTUMaster.frame(unit, device.process(new ModbusPDU(pdu)).getBytes());
                serialPort.writeBytes(answer, answer.length);
            }
        }
    }
}
