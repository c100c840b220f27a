/*
 * Replacement for the outside Modbus library (not available): what every Modbus master shares,
 * its timing and telegram size, the slave it talks to, and one request/answer transaction.
 */
package net.weg.wcomm.modbus;

import java.io.IOException;

public abstract class ModbusMaster {

    private int timeout = 1000;
    private int transmissionDelay = 0;
    private int responseDelay = 0;
    private short deviceTelegramSize = 256;
    private int currentSlaveAddress = 1;

    /**
     * Sends the request to the unit and returns its answer, or null when none came before the
     * timeout.
     */
    protected abstract ModbusPDU send(int unitId, ModbusPDU request) throws IOException;

    public synchronized ModbusPDU transaction(ModbusPDU request) throws IOException {
        if (transmissionDelay > 0) {
            try {
                Thread.sleep(transmissionDelay);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return send(currentSlaveAddress, request);
    }

    public void disconnect() {
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, Short deviceTelegramSize) {
        this.timeout = timeout;
        this.transmissionDelay = transmissionDelay;
        this.responseDelay = responseDelay;
        if (deviceTelegramSize != null) {
            this.deviceTelegramSize = deviceTelegramSize;
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTransmissionDelay() {
        return transmissionDelay;
    }

    public void setTransmissionDelay(int transmissionDelay) {
        this.transmissionDelay = transmissionDelay;
    }

    public int getResponseDelay() {
        return responseDelay;
    }

    public void setResponseDelay(int responseDelay) {
        this.responseDelay = responseDelay;
    }

    public short getDeviceTelegramSize() {
        return deviceTelegramSize;
    }

    public void setDeviceTelegramSize(short deviceTelegramSize) {
        this.deviceTelegramSize = deviceTelegramSize;
    }

    public int getCurrentSlaveAddress() {
        return currentSlaveAddress;
    }

    public void setCurrentSlaveAddress(int currentSlaveAddress) {
        this.currentSlaveAddress = currentSlaveAddress;
    }
}
