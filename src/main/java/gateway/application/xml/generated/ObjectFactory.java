/*
 * Registers the package's bound types with JAXB through @XmlRegistry, with one no-argument create
 * method per type. Three more methods wrap a ConnectionConfigsType, GatewayConfigType or
 * PortsConfigType in a JAXBElement under a named root element. None of the classes shown carries
 * @XmlRootElement, so marshalling a whole document needs one of these wrappers to supply the
 * element name. Unmarshalling such a document yields a JAXBElement whose getValue returns the
 * bound object.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace URI is empty, so root element names are unqualified and must match the XML tag
     * exactly, for example GatewayConfig.
     */
    private static final QName _ConnectionConfigs_QNAME = new QName("", "ConnectionConfigs");
    private static final QName _GatewayConfig_QNAME = new QName("", "GatewayConfig");
    private static final QName _PortsConfig_QNAME = new QName("", "PortsConfig");

    /**
     * Kept public with no arguments so that JAXB can instantiate the registry reflectively.
     */
    public ObjectFactory() {
    }

    /**
     * Each plain create method just calls the public constructor; it exists so JAXB can discover
     * every type in this package through the registry.
     */
    public ConnectionConfigsType createConnectionConfigsType() {
        return new ConnectionConfigsType();
    }

    public GatewayConfigType createGatewayConfigType() {
        return new GatewayConfigType();
    }

    public PortsConfigType createPortsConfigType() {
        return new PortsConfigType();
    }

    public ConnectionListType createConnectionListType() {
        return new ConnectionListType();
    }

    public ConnectionType createConnectionType() {
        return new ConnectionType();
    }

    public ModbusTcpServerListType createModbusTcpServerListType() {
        return new ModbusTcpServerListType();
    }

    public RemoteAccessConfigType createRemoteAccessConfigType() {
        return new RemoteAccessConfigType();
    }

    public PortConfigListType createPortConfigListType() {
        return new PortConfigListType();
    }

    public ComPortConfigType createComPortConfigType() {
        return new ComPortConfigType();
    }

    public UsbPortConfigType createUsbPortConfigType() {
        return new UsbPortConfigType();
    }

    public EthPortConfigType createEthPortConfigType() {
        return new EthPortConfigType();
    }

    public CanPortConfigType createCanPortConfigType() {
        return new CanPortConfigType();
    }

    public BlePortConfigType createBlePortConfigType() {
        return new BlePortConfigType();
    }

    public ModbusRTUProtocolType createModbusRTUProtocolType() {
        return new ModbusRTUProtocolType();
    }

    /**
     * The null scope argument in the wrapper below marks the element as global, so it can serve as
     * a document root.
     */
    @XmlElementDecl(namespace = "", name = "ConnectionConfigs")
    public JAXBElement<ConnectionConfigsType> createConnectionConfigs(ConnectionConfigsType value) {
        return new JAXBElement<ConnectionConfigsType>(_ConnectionConfigs_QNAME, ConnectionConfigsType.class, null, value);
    }

    /**
     * Marshalling a GatewayConfigType directly fails for lack of a root element name; wrapping it
     * here supplies GatewayConfig.
     */
    @XmlElementDecl(namespace = "", name = "GatewayConfig")
    public JAXBElement<GatewayConfigType> createGatewayConfig(GatewayConfigType value) {
        return new JAXBElement<GatewayConfigType>(_GatewayConfig_QNAME, GatewayConfigType.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "PortsConfig")
    public JAXBElement<PortsConfigType> createPortsConfig(PortsConfigType value) {
        return new JAXBElement<PortsConfigType>(_PortsConfig_QNAME, PortsConfigType.class, null, value);
    }

}
