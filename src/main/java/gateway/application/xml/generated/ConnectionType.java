package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One stored connection: its full slash-separated name and its description, both as attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionType")
public class ConnectionType {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Null when the attribute is absent.
    @XmlAttribute(name = "description")
    protected String description;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
