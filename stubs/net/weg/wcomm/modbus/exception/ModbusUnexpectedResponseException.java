/*
 * Replacement for the outside Modbus library (not available): the device's answer does not fit the request.
 */
package net.weg.wcomm.modbus.exception;

public class ModbusUnexpectedResponseException extends Exception {

    public ModbusUnexpectedResponseException(String message) {
        super(message);
    }
}
