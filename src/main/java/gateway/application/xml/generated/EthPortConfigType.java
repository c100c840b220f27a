package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An Ethernet port is keyed by host name and port number; modbusRTUprotocol holds its timing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EthPortConfigType", propOrder = {
        "modbusRTUprotocol"
})
public class EthPortConfigType {

    protected ModbusRTUProtocolType modbusRTUprotocol;
    @XmlAttribute(name = "host_name", required = true)
    protected String hostName;
    // Without schema validation, a missing value reads as 0.
    @XmlAttribute(name = "port", required = true)
    protected int port;

    public ModbusRTUProtocolType getModbusRTUprotocol() {
        return modbusRTUprotocol;
    }

    public void setModbusRTUprotocol(ModbusRTUProtocolType value) {
        this.modbusRTUprotocol = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

}
