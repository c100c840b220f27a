/*
 * Carries one CAN port entry as JAXB binds it: a required port name, five required integer
 * attributes and an optional nested Modbus RTU settings element. Access is by field, so JAXB fills
 * the fields directly and the accessors serve only the calling code. None of the accessors checks,
 * converts or links values, so any range rules must be enforced by the caller.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Because JAXB binds fields here, not properties, a setter that validated or normalised a value
 * would be bypassed when XML is read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CanPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class CanPortConfigType {

    // Unannotated, so this binds to a child element named modbusRTUprotocol; it is null when the
    // element is missing.
    protected ModbusRTUProtocolType modbusRTUprotocol;
    @XmlAttribute(name = "port_name", required = true)
    protected String portName;
    // JAXB does not enforce required=true during plain unmarshalling without schema validation, so
    // an absent attribute leaves this int at 0, indistinguishable from an explicit 0.
    @XmlAttribute(name = "wcomm_can_address", required = true)
    protected int wcommCanAddress;
    @XmlAttribute(name = "device_can_address", required = true)
    protected int deviceCanAddress;
    // Kept as the raw parsed int; nothing in this class interprets its bits.
    @XmlAttribute(name = "device_channel_mask", required = true)
    protected int deviceChannelMask;
    // Always written on marshal, because a primitive int cannot be null.
    @XmlAttribute(name = "baud_rate", required = true)
    protected int baudRate;
    @XmlAttribute(name = "priority", required = true)
    protected int priority;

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

    public int getWcommCanAddress() {
        return wcommCanAddress;
    }

    public void setWcommCanAddress(int value) {
        this.wcommCanAddress = value;
    }

    public int getDeviceCanAddress() {
        return deviceCanAddress;
    }

    public void setDeviceCanAddress(int value) {
        this.deviceCanAddress = value;
    }

    public int getDeviceChannelMask() {
        return deviceChannelMask;
    }

    public void setDeviceChannelMask(int value) {
        this.deviceChannelMask = value;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int value) {
        this.baudRate = value;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

}
