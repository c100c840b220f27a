/*
 * Replacement for the outside Modbus library (not available): the connection that answers the
 * requests received by the gateway's own Modbus TCP servers, dispatched by function code.
 */
package net.weg.wcomm.modbus.management;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.exception.ServerFailureException;

public class ModbusTcpServerDeviceConnection {

    private static final byte WRITE_SINGLE_COIL = 5;
    private static final byte SUBSCRIBE_CLIENT = 101;
    private static final byte ILLEGAL_FUNCTION = 1;

    private volatile String name = "";

    public ModbusTcpServerDeviceConnection() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * What a server calls for each request: a subscribe request is refused unless the server
     * that received it has subscribing on; every other request goes to processService.
     */
    public final ModbusPDU processRequest(ModbusPDU indicationPDU, boolean subscribeClients) throws ServerFailureException {
        if (indicationPDU.getFunctionCode() == SUBSCRIBE_CLIENT && !subscribeClients) {
            return new ModbusExceptionResponsePDU(SUBSCRIBE_CLIENT, ILLEGAL_FUNCTION);
        }
        return processService(indicationPDU);
    }

    public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {
        if (indicationPDU.getFunctionCode() == WRITE_SINGLE_COIL) {
            return processWriteSingleCoil(indicationPDU);
        }
        return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), ILLEGAL_FUNCTION);
    }

    protected ModbusPDU processWriteSingleCoil(ModbusPDU indicationPDU) throws ServerFailureException {
        return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), ILLEGAL_FUNCTION);
    }
}
