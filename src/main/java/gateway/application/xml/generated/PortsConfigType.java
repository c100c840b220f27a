/*
 * Body of the ports document: an optional PortConfigList element and a required integer revision
 * attribute; ObjectFactory maps it to the root element PortsConfig.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortsConfigType", propOrder = {
        "portConfigList"
})
public class PortsConfigType {

    // Null when the PortConfigList element is absent; callers must check before reading the port
    // lists.
    @XmlElement(name = "PortConfigList")
    protected PortConfigListType portConfigList;
    // Unlike GatewayConfigType's Integer revision, this is a primitive int, so a missing attribute
    // reads as 0 and the attribute is always written on marshal.
    @XmlAttribute(name = "revision", required = true)
    protected int revision;

    public PortConfigListType getPortConfigList() {
        return portConfigList;
    }

    public void setPortConfigList(PortConfigListType value) {
        this.portConfigList = value;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int value) {
        this.revision = value;
    }

}
