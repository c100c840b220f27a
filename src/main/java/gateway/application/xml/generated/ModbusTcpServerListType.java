/*
 * Describes one server entry: a list of AuthorizedAddress text elements plus optional port_number
 * and subscribe attributes. The list is created lazily and edited in place.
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
@XmlType(name = "ModbusTcpServerListType", propOrder = {
        "authorizedAddress"
})
public class ModbusTcpServerListType {

    // Each AuthorizedAddress element adds one string, kept in document order. With no setter,
    // callers change the list returned by getAuthorizedAddress.
    @XmlElement(name = "AuthorizedAddress")
    protected List<String> authorizedAddress;
    // Boxed Integer, so it is null when the attribute is missing. subscribe is kept as a free
    // string and not parsed here.
    @XmlAttribute(name = "port_number")
    protected Integer portNumber;
    @XmlAttribute(name = "subscribe")
    protected String subscribe;

    public List<String> getAuthorizedAddress() {
        if (authorizedAddress == null) {
            authorizedAddress = new ArrayList<String>();
        }
        return this.authorizedAddress;
    }

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer value) {
        this.portNumber = value;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String value) {
        this.subscribe = value;
    }

}
