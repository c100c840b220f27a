/*
 * Replacement for the outside Modbus library (not available): a Modbus protocol data unit,
 * the function code followed by its data.
 */
package net.weg.wcomm.modbus;

import java.util.Arrays;

public class ModbusPDU {

    protected final byte[] bytes;

    public ModbusPDU(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte getFunctionCode() {
        return bytes[0];
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    public boolean isException() {
        return (bytes[0] & 0x80) != 0;
    }
}
