/*
 * Replacement for the outside library (not available): an Ethernet port, a remote host and port
 * and the single Modbus TCP master that talks to it.
 */
package net.weg.wcomm.modbus.tcp;

import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;

public class EthCommPort {

    private final ModbusTCPMaster protocol;

    public EthCommPort(String host, int port) {
        protocol = new ModbusTCPMaster(host, port);
    }

    public ModbusTCPMaster getProtocol() {
        return protocol;
    }

    public void closePort() {
        protocol.disconnect();
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, Short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }
}
