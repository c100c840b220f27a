/*
 * Replacement for the outside Modbus library (not available): a connection to one device, the
 * unit behind a master.
 */
package net.weg.wcomm.modbus.management;

import net.weg.wcomm.modbus.ModbusHelper;
import net.weg.wcomm.modbus.ModbusMaster;

public abstract class TargetDeviceConnection implements TargetConnection {

    private final String name;
    private String description = "";
    private final ModbusMaster protocol;
    private final ModbusHelper modbusHelper;

    protected TargetDeviceConnection(String name, ModbusMaster protocol) {
        this(name, protocol, new ModbusHelper(protocol));
    }

    protected TargetDeviceConnection(String name, ModbusMaster protocol, ModbusHelper modbusHelper) {
        this.name = name;
        this.protocol = protocol;
        this.modbusHelper = modbusHelper;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public ModbusMaster getProtocol() {
        return protocol;
    }

    public ModbusHelper getModbusHelper() {
        return modbusHelper;
    }

    public void setProtocolParams(int timeout, int transmissionDelay, int responseDelay, Short deviceTelegramSize) {
        protocol.setProtocolParams(timeout, transmissionDelay, responseDelay, deviceTelegramSize);
    }
}
