/*
 * Replacement for the outside Modbus library (not available): the device answered with a Modbus exception response.
 */
package net.weg.wcomm.modbus.exception;

public class ModbusExceptionResponseException extends Exception {

    public ModbusExceptionResponseException(String message) {
        super(message);
    }
}
