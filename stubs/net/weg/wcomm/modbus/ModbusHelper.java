/*
 * Replacement for the outside Modbus library (not available): the requests a connection makes
 * through its master, device identification among them.
 */
package net.weg.wcomm.modbus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.weg.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.weg.wcomm.modbus.exception.ModbusUnexpectedResponseException;

public class ModbusHelper {

    private final ModbusMaster protocol;

    public ModbusHelper(ModbusMaster protocol) {
        this.protocol = protocol;
    }

    public ModbusMaster getProtocol() {
        return protocol;
    }

    public void disconnect() {
        protocol.disconnect();
    }

    /**
     * Reads the basic device identification (function 0x2B, MEI 0x0E, read code 01): objects 0
     * to 2, the vendor name, product code and revision. Null when the device does not answer.
     */
    public String[] readBasicDeviceIdentification() throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU answer;
        try {
            answer = protocol.transaction(new ModbusPDU(new byte[]{0x2B, 0x0E, 0x01, 0x00}));
        } catch (IOException ex) {
            throw new NegativeConfirmationException(ex.getMessage());
        }
        if (answer == null) {
            return null;
        }
        byte[] b = answer.getBytes();
        if (answer.isException()) {
            throw new ModbusExceptionResponseException("Exception code " + (b.length > 1 ? b[1] : 0));
        }
        if (b.length < 7 || b[0] != 0x2B || b[1] != 0x0E) {
            throw new ModbusUnexpectedResponseException("Unexpected answer to device identification");
        }
        String[] objects = new String[3];
        int count = b[6] & 0xFF;
        int i = 7;
        for (int n = 0; n < count && i + 1 < b.length; n++) {
            int id = b[i] & 0xFF;
            int len = b[i + 1] & 0xFF;
            if (i + 2 + len > b.length) {
                throw new ModbusUnexpectedResponseException("Truncated device identification");
            }
            if (id < 3) {
                objects[id] = new String(b, i + 2, len, StandardCharsets.US_ASCII);
            }
            i += 2 + len;
        }
        return objects;
    }
}
