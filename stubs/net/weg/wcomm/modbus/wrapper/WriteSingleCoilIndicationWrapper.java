/*
 * Replacement for the outside Modbus library (not available): reads the fields of a write
 * single coil (function 5) request, output address and output value, 2 big-endian bytes each.
 */
package net.weg.wcomm.modbus.wrapper;

import java.util.Arrays;

import net.weg.wcomm.modbus.ModbusPDU;

public class WriteSingleCoilIndicationWrapper {

    private final byte[] bytes;

    public WriteSingleCoilIndicationWrapper(ModbusPDU indicationPDU) {
        this.bytes = indicationPDU.getBytes();
    }

    public byte[] getOutputAddress() {
        return Arrays.copyOfRange(bytes, 1, 3);
    }

    public byte[] getOutputValue() {
        return Arrays.copyOfRange(bytes, 3, 5);
    }
}
