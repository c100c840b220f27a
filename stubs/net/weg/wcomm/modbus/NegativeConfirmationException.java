/*
 * Replacement for the outside Modbus library (not available): a request that got no usable
 * confirmation.
 */
package net.weg.wcomm.modbus;

public class NegativeConfirmationException extends Exception {

    public NegativeConfirmationException(String message) {
        super(message);
    }
}
