/*
 * Binds one serial port entry: a required port name, five required integer line settings and an
 * optional nested Modbus RTU element. All of them are exposed through plain accessors with no
 * validation or conversion.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB bypasses the getters and setters, so they add no behaviour during
 * reading or writing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class ComPortConfigType {

    // Unannotated, so it maps to a modbusRTUprotocol child element and is null if that element is
    // absent.
    protected ModbusRTUProtocolType modbusRTUprotocol;
    @XmlAttribute(name = "port_name", required = true)
    protected String portName;
    @XmlAttribute(name = "baud_rate", required = true)
    protected int baudRate;
    // parity, data_bits and stop_bits are stored as raw integers. No mapping to named settings and
    // no range check happens here, so the code that opens the port must accept the values exactly
    // as stored.
    @XmlAttribute(name = "parity", required = true)
    protected int parity;
    @XmlAttribute(name = "data_bits", required = true)
    protected int dataBits;
    @XmlAttribute(name = "stop_bits", required = true)
    protected int stopBits;
    // This port-level timeout is independent of the timeout inside the nested Modbus RTU element;
    // the two can differ.
    @XmlAttribute(name = "timeout", required = true)
    protected int timeout;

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

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int value) {
        this.baudRate = value;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int value) {
        this.parity = value;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int value) {
        this.dataBits = value;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int value) {
        this.stopBits = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

}
