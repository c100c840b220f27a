/*
 * Binds one USB port entry: required timeout and device_number attributes plus an optional nested
 * Modbus RTU element. Unlike the BLE, CAN and COM port types, it has no port_name attribute, so
 * code that identifies ports by name cannot use it that way.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsbPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class UsbPortConfigType {

    // Unannotated, so it maps to a child element named modbusRTUprotocol and is null when that
    // element is absent.
    protected ModbusRTUProtocolType modbusRTUprotocol;
    // Stored apart from the nested protocol's own timeout. Without schema validation, a missing
    // attribute reads as 0 here.
    @XmlAttribute(name = "timeout", required = true)
    protected int timeout;
    @XmlAttribute(name = "device_number", required = true)
    protected int deviceNumber;

    public ModbusRTUProtocolType getModbusRTUprotocol() {
        return modbusRTUprotocol;
    }

    public void setModbusRTUprotocol(ModbusRTUProtocolType value) {
        this.modbusRTUprotocol = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(int value) {
        this.deviceNumber = value;
    }

}
