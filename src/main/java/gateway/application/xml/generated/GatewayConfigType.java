/*
 * Binds the gateway settings: a repeatable ModbusTcpServerList element, an optional
 * RemoteAccessConfig element and three optional attributes. Because of propOrder, every server
 * list entry is written before the remote access element. List access goes through a lazily
 * created live list, and the other members use plain accessors.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GatewayConfigType", propOrder = {
        "modbusTcpServerList",
        "remoteAccessConfig"
})
public class GatewayConfigType {

    // Marked required, but the field is null until the getter runs or matching elements are read.
    // An empty list marshals no element at all.
    @XmlElement(name = "ModbusTcpServerList", required = true)
    protected List<ModbusTcpServerListType> modbusTcpServerList;
    @XmlElement(name = "RemoteAccessConfig")
    protected RemoteAccessConfigType remoteAccessConfig;
    // revision and port_number are Integer, so an absent attribute leaves null rather than 0.
    // Unboxing either without a null check throws NullPointerException.
    @XmlAttribute(name = "revision")
    protected Integer revision;
    @XmlAttribute(name = "port_number")
    protected Integer portNumber;
    @XmlAttribute(name = "language")
    protected String language;

    // Returns the live list, not a copy. With no setter, adding to this list is the only way to
    // supply entries for marshalling.
    public List<ModbusTcpServerListType> getModbusTcpServerList() {
        if (modbusTcpServerList == null) {
            modbusTcpServerList = new ArrayList<ModbusTcpServerListType>();
        }
        return this.modbusTcpServerList;
    }

    public RemoteAccessConfigType getRemoteAccessConfig() {
        return remoteAccessConfig;
    }

    public void setRemoteAccessConfig(RemoteAccessConfigType value) {
        this.remoteAccessConfig = value;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer value) {
        this.revision = value;
    }

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer value) {
        this.portNumber = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

}
