/*
 * Replacement for the outside Modbus library (not available): the server failed while serving a request.
 */
package net.weg.wcomm.modbus.exception;

public class ServerFailureException extends Exception {

    public ServerFailureException(String message) {
        super(message);
    }
}
