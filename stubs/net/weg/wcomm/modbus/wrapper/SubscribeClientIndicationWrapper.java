/*
 * Replacement for the outside Modbus library (not available): reads a subscribe client
 * (function 101) request: one byte count, then that many ASCII bytes, the device string.
 */
package net.weg.wcomm.modbus.wrapper;

import java.nio.charset.StandardCharsets;

import net.weg.wcomm.modbus.ModbusPDU;

public class SubscribeClientIndicationWrapper {

    private final byte[] bytes;

    public SubscribeClientIndicationWrapper(ModbusPDU indicationPDU) {
        this.bytes = indicationPDU.getBytes();
    }

    public String getDeviceID() {
        return new String(bytes, 2, bytes[1] & 0xFF, StandardCharsets.US_ASCII);
    }
}
