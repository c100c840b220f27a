/*
 * Replacement for the outside Modbus library (not available): an exception response, the
 * request's function code with bit 7 set, then the exception code.
 */
package net.weg.wcomm.modbus;

public class ModbusExceptionResponsePDU extends ModbusPDU {

    public ModbusExceptionResponsePDU(byte functionCode, byte exceptionCode) {
        super(new byte[]{(byte) (functionCode | 0x80), exceptionCode});
    }

    public byte getExceptionCode() {
        return bytes[1];
    }
}
