/*
 * Holds one BLE port entry as bound by JAXB: a required port_name attribute and an optional nested
 * Modbus RTU settings element. Both are read and written through plain getters and setters that do
 * no checks.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads and writes the fields directly, so logic added to the setters below
 * would not run during unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BlePortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class BlePortConfigType {

    // This field has no annotation, so it maps to a child element named after the field,
    // modbusRTUprotocol, and stays null when that element is absent.
    protected ModbusRTUProtocolType modbusRTUprotocol;
    @XmlAttribute(name = "port_name", required = true)
    protected String portName;

    public ModbusRTUProtocolType getModbusRTUprotocol() {
        return modbusRTUprotocol;
    }

    public void setModbusRTUprotocol(ModbusRTUProtocolType value) {
        this.modbusRTUprotocol = value;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String value) {
        this.portName = value;
    }

}
