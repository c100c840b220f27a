/*
 * Replacement for the outside Modbus library (not available): the answer to a subscribe
 * client (function 101) request, which echoes the request.
 */
package net.weg.wcomm.modbus.wrapper;

import net.weg.wcomm.modbus.ModbusPDU;

public class SubscribeClientResponseWrapper extends ModbusPDU {

    public SubscribeClientResponseWrapper(ModbusPDU indicationPDU) {
        super(indicationPDU.getBytes());
    }
}
