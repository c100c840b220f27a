/*
 * Groups port entries into five lists, one per port kind, each bound to a repeated child element
 * and created lazily by its getter. Because of propOrder, marshalling writes every BlePortConfig
 * first, then every CanPortConfig, ComPortConfig, EthPortConfig and UsbPortConfig. Since each kind
 * has its own list, the relative order of mixed kinds in the source XML is not kept.
 */
package gateway.application.xml.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortConfigListType", propOrder = {
        "blePortConfig",
        "canPortConfig",
        "comPortConfig",
        "ethPortConfig",
        "usbPortConfig"
})
public class PortConfigListType {

    // Each list is null until its getter runs or matching elements are read. There are no setters,
    // so callers fill or clear the live list a getter returns.
    @XmlElement(name = "BlePortConfig")
    protected List<BlePortConfigType> blePortConfig;
    @XmlElement(name = "CanPortConfig")
    protected List<CanPortConfigType> canPortConfig;
    @XmlElement(name = "ComPortConfig")
    protected List<ComPortConfigType> comPortConfig;
    @XmlElement(name = "EthPortConfig")
    protected List<EthPortConfigType> ethPortConfig;
    @XmlElement(name = "UsbPortConfig")
    protected List<UsbPortConfigType> usbPortConfig;

    // On an empty object this creates an empty list, which marshals to no elements, so calling a
    // getter just to read does not change the output.
    public List<BlePortConfigType> getBlePortConfig() {
        if (blePortConfig == null) {
            blePortConfig = new ArrayList<BlePortConfigType>();
        }
        return this.blePortConfig;
    }

    public List<CanPortConfigType> getCanPortConfig() {
        if (canPortConfig == null) {
            canPortConfig = new ArrayList<CanPortConfigType>();
        }
        return this.canPortConfig;
    }

    public List<ComPortConfigType> getComPortConfig() {
        if (comPortConfig == null) {
            comPortConfig = new ArrayList<ComPortConfigType>();
        }
        return this.comPortConfig;
    }

    public List<EthPortConfigType> getEthPortConfig() {
        if (ethPortConfig == null) {
            ethPortConfig = new ArrayList<EthPortConfigType>();
        }
        return this.ethPortConfig;
    }

    public List<UsbPortConfigType> getUsbPortConfig() {
        if (usbPortConfig == null) {
            usbPortConfig = new ArrayList<UsbPortConfigType>();
        }
        return this.usbPortConfig;
    }

}
