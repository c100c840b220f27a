/*
 * Stand-in for the outside BLE library (not available; no BLE hardware here): the Modbus master
 * over a BLE peripheral. It is connected while its controller is open; no device ever answers.
 */
package net.weg.wcomm.wcommble.client;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;

public class BleMaster extends ModbusMaster {

    private final BleController controller;
    private volatile boolean connected;

    public BleMaster(BleController controller) {
        this.controller = controller;
        this.connected = controller.isOpen();
    }

    /**
     * Reconnects if needed and returns null: there is no device behind the stand-in.
     */
    @Override
    protected ModbusPDU send(int unitId, ModbusPDU request) throws IOException {
        if (!controller.isOpen()) {
            throw new IOException("BLE peripheral " + controller.getName() + " is closed");
        }
        connected = true;
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
    }
}
