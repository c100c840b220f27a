/*
 * Replacement for the outside Modbus library (not available): an in-memory Modbus device. It
 * answers the basic device identification (function 0x2B / MEI 0x0E, read code 01, objects 0 to
 * 2) and reads and writes of the holding registers it holds (functions 3, 6 and 16).
 */
package net.weg.wcomm.virtual;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;

public class VirtualDevice {

    private static final byte ILLEGAL_FUNCTION = 1;
    private static final byte ILLEGAL_DATA_ADDRESS = 2;
    private static final byte ILLEGAL_DATA_VALUE = 3;

    private final String[] identification;
    private final short[] registers = new short[1000];

    public VirtualDevice() {
        this("Virtual", "VD", "1.0");
    }

    public VirtualDevice(String vendor, String productCode, String revision) {
        identification = new String[]{vendor, productCode, revision};
    }

    /**
     * Answers one request: the response PDU, or an exception response.
     */
    public synchronized ModbusPDU process(ModbusPDU request) {
        byte[] b = request.getBytes();
        byte function = b[0];
        switch (function) {
            case 0x2B:
                if (b.length != 4 || b[1] != 0x0E || b[2] != 1) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_VALUE);
                }
                return identification();
            case 3: {
                if (b.length != 5 || word(b, 3) < 1 || word(b, 3) > 125) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_VALUE);
                }
                int address = word(b, 1);
                int quantity = word(b, 3);
                if (address + quantity > registers.length) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_ADDRESS);
                }
                byte[] answer = new byte[2 + 2 * quantity];
                answer[0] = function;
                answer[1] = (byte) (2 * quantity);
                for (int i = 0; i < quantity; i++) {
                    answer[2 + 2 * i] = (byte) (registers[address + i] >> 8);
                    answer[3 + 2 * i] = (byte) registers[address + i];
                }
                return new ModbusPDU(answer);
            }
            case 6:
                if (b.length != 5) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_VALUE);
                }
                if (word(b, 1) >= registers.length) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_ADDRESS);
                }
                registers[word(b, 1)] = (short) word(b, 3);
                return new ModbusPDU(b);
            case 16: {
                int quantity = b.length >= 6 ? word(b, 3) : 0;
                if (quantity < 1 || quantity > 123 || (b[5] & 0xFF) != 2 * quantity || b.length != 6 + 2 * quantity) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_VALUE);
                }
                int address = word(b, 1);
                if (address + quantity > registers.length) {
                    return new ModbusExceptionResponsePDU(function, ILLEGAL_DATA_ADDRESS);
                }
                for (int i = 0; i < quantity; i++) {
                    registers[address + i] = (short) word(b, 6 + 2 * i);
                }
                return new ModbusPDU(Arrays.copyOf(b, 5));
            }
            default:
                return new ModbusExceptionResponsePDU(function, ILLEGAL_FUNCTION);
        }
    }

    /**
     * Read code 01, conformity level 01 (basic, stream access), no more objects to follow, then
     * the three objects as id, length, ASCII value.
     */
    private ModbusPDU identification() {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(new byte[]{0x2B, 0x0E, 0x01, 0x01, 0x00, 0x00, 0x03});
        for (int id = 0; id < 3; id++) {
            byte[] value = identification[id].getBytes(StandardCharsets.US_ASCII);
            answer.write(id);
            answer.write(value.length);
            answer.writeBytes(value);
        }
        return new ModbusPDU(answer.toByteArray());
    }

    private static int word(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }
}
