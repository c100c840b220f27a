/*
 * Wraps the optional ConnectionList child element; ObjectFactory pairs this type with the root
 * element name ConnectionConfigs.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionConfigsType", propOrder = {
        "connectionList"
})
public class ConnectionConfigsType {

    // When the ConnectionList element is absent, this field stays null, so callers must null-check
    // getConnectionList before using it.
    @XmlElement(name = "ConnectionList")
    protected ConnectionListType connectionList;

    public ConnectionListType getConnectionList() {
        return connectionList;
    }

    public void setConnectionList(ConnectionListType value) {
        this.connectionList = value;
    }

}
