/*
 * Holds an optional address string and an optional port number as attributes; either may be null.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoteAccessConfigType")
public class RemoteAccessConfigType {

    @XmlAttribute(name = "address")
    protected String address;
    /**
     * Boxed Integer, so it is null when the attribute is missing, and null values are omitted when
     * marshalling.
     */
    @XmlAttribute(name = "port")
    protected Integer port;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer value) {
        this.port = value;
    }

}
