/*
 * Stand-in for the outside CAN library (not available; no CAN hardware here): the Modbus master
 * over a CAN controller. It works while its controller is open; no device ever answers.
 */
package br.ufc.locem.wcomm.can.client;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;

public class CanMaster extends ModbusMaster {

    private final CanController controller;

    public CanMaster(CanController controller) {
        this.controller = controller;
    }

    /**
     * Returns null: there is no device behind the stand-in.
     */
    @Override
    protected ModbusPDU send(int unitId, ModbusPDU request) throws IOException {
        if (!controller.isOpen()) {
            throw new IOException("CAN device " + controller.getName() + " is closed");
        }
        return null;
    }
}
