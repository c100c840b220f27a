/*
 * Replacement for the outside Modbus library (not available): a Modbus TCP server (MBAP
 * framing) on one port. Each accepted client is served on its own thread; every request goes to
 * the registered server device connection.
 */
package net.weg.wcomm.server.modbus.tcp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.exception.ServerFailureException;
import net.weg.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

public class TCPManagement {

    private static final Logger LOG = Logger.getLogger(TCPManagement.class.getName());
    private static final byte SERVER_DEVICE_FAILURE = 4;

    private final ServerSocketChannel server;
    private final Set<InetAddress> authorizedAddresses = ConcurrentHashMap.newKeySet();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile String subscribeClients;

    public TCPManagement(int port) throws IOException {
        server = ServerSocketChannel.open();
        try {
            server.bind(new InetSocketAddress(port));
            server.configureBlocking(false);
        } catch (IOException ex) {
            server.close();
            throw ex;
        }
    }

    /**
     * "true" lets subscribe client requests through to the server device connection.
     */
    public void subscribeClients(String subscribeClients) {
        this.subscribeClients = subscribeClients;
    }

    /**
     * Once the list holds an address, only clients from listed addresses are served.
     */
    public void addAuthorizedAddress(InetAddress address) {
        authorizedAddresses.add(address);
    }

    public void removeAuthorizedAddress(InetAddress address) {
        authorizedAddresses.remove(address);
    }

    /**
     * Accepts the clients waiting on the port, without blocking, and serves each on its own
     * thread.
     */
    public synchronized void addTCPClientConnection() {
        try {
            SocketChannel channel;
            while (server.isOpen() && (channel = server.accept()) != null) {
                Socket socket = channel.socket();
                if (!authorizedAddresses.isEmpty() && !authorizedAddresses.contains(socket.getInetAddress())) {
                    LOG.log(Level.WARNING, "Modbus TCP client {0} refused", socket.getInetAddress());
                    channel.close();
                    continue;
                }
                channel.configureBlocking(true);
                clients.add(socket);
                Thread thread = new Thread(() -> serve(socket), "Modbus TCP client " + socket.getRemoteSocketAddress());
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ex) {
            if (server.isOpen()) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
    }

    public synchronized void shutDownServer() {
        try {
            server.close();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, null, ex);
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            while (true) {
                int transactionId = in.readUnsignedShort();
                int protocolId = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                // The length counts the unit id and the PDU (at most 253 bytes).
                if (protocolId != 0 || length < 2 || length > 254) {
                    return;
                }
                int unitId = in.readUnsignedByte();
                byte[] request = new byte[length - 1];
                in.readFully(request);
                byte[] response = answer(new ModbusPDU(request)).getBytes();
                ByteBuffer frame = ByteBuffer.allocate(7 + response.length);
                frame.putShort((short) transactionId).putShort((short) 0).putShort((short) (response.length + 1))
                        .put((byte) unitId).put(response);
                out.write(frame.array());
                out.flush();
            }
        } catch (EOFException ex) {
            // The client closed the connection.
        } catch (IOException ex) {
            LOG.log(Level.FINE, null, ex);
        } finally {
            clients.remove(socket);
        }
    }

    private ModbusPDU answer(ModbusPDU request) {
        ModbusTcpServerDeviceConnection connection = TargetDeviceConnectionManager.getServerDeviceConnection();
        try {
            if (connection == null) {
                throw new ServerFailureException("No server device connection");
            }
            return connection.processRequest(request, "true".equalsIgnoreCase(subscribeClients));
        } catch (ServerFailureException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Modbus TCP request failed", ex);
            return new ModbusExceptionResponsePDU(request.getFunctionCode(), SERVER_DEVICE_FAILURE);
        }
    }
}
