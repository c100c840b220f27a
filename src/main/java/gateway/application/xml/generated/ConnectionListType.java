/*
 * Holds the repeated Connection child elements and an optional FTPAutoStart attribute that
 * defaults to true.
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
@XmlType(name = "ConnectionListType", propOrder = {
        "connection"
})
public class ConnectionListType {

    // There is no setter. getConnection returns this live list, creating it empty on first call,
    // so callers add or remove entries on it directly and those changes are what gets marshalled.
    @XmlElement(name = "Connection")
    protected List<ConnectionType> connection;
    @XmlAttribute(name = "FTPAutoStart")
    protected Boolean ftpAutoStart;

    public List<ConnectionType> getConnection() {
        if (connection == null) {
            connection = new ArrayList<ConnectionType>();
        }
        return this.connection;
    }

    // An absent attribute, stored as null, counts as true; only an explicit false disables it.
    public boolean isFTPAutoStart() {
        if (ftpAutoStart == null) {
            return true;
        } else {
            return ftpAutoStart;
        }
    }

    // Passing null restores the default, so isFTPAutoStart returns true again and the attribute is
    // left out when marshalling.
    public void setFTPAutoStart(Boolean value) {
        this.ftpAutoStart = value;
    }

}
