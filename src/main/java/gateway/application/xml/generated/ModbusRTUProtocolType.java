/*
 * Holds Modbus RTU timing settings as XML attributes; the BLE, CAN, COM and USB port types shown
 * here each embed one as their optional nested element.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModbusRTUProtocolType")
public class ModbusRTUProtocolType {

    /**
     * The three required ints read as 0 if their attributes are absent and no schema validation
     * runs. Their units are not defined in this class.
     */
    @XmlAttribute(name = "timeout", required = true)
    protected int timeout;
    @XmlAttribute(name = "transmissionDelay", required = true)
    protected int transmissionDelay;
    @XmlAttribute(name = "responseDelay", required = true)
    protected int responseDelay;
    /**
     * Optional and boxed, so it is null when absent and omitted on marshal when null; any value
     * given must fit in a Java short.
     */
    @XmlAttribute(name = "deviceTelegramSize")
    protected Short deviceTelegramSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

    public int getTransmissionDelay() {
        return transmissionDelay;
    }

    public void setTransmissionDelay(int value) {
        this.transmissionDelay = value;
    }

    public int getResponseDelay() {
        return responseDelay;
    }

    public void setResponseDelay(int value) {
        this.responseDelay = value;
    }

    public Short getDeviceTelegramSize() {
        return deviceTelegramSize;
    }

    public void setDeviceTelegramSize(Short value) {
        this.deviceTelegramSize = value;
    }

}
