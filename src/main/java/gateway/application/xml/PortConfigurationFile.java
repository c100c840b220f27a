/*
 * Reads the port list back through ConfigurationFile's shared JAXB reading and writes it out again
 * from the ports ConnectionHandler currently holds. store walks ConnectionHandler's five static
 * port lists in order (serial, USB, Ethernet, CAN, BLE) and adds one config entry per port. The
 * protocol helper copies each master's live timing into it. USB entries then take the shared USB
 * timings instead. The result is written to a fixed file under the configuration folder, and write
 * failures are only logged.
 */
package gateway.application.xml;

import br.ufc.locem.wcomm.can.client.CanController;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.generated.BlePortConfigType;
import gateway.application.xml.generated.CanPortConfigType;
import gateway.application.xml.generated.ComPortConfigType;
import gateway.application.xml.generated.EthPortConfigType;
import gateway.application.xml.generated.ModbusRTUProtocolType;
import gateway.application.xml.generated.ObjectFactory;
import gateway.application.xml.generated.PortConfigListType;
import gateway.application.xml.generated.PortsConfigType;
import gateway.application.xml.generated.UsbPortConfigType;
import gateway.connectionhandler.ConnectionHandler;

import java.io.File;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.UsbCommPort;
import net.weg.wcomm.wcommble.client.BleController;

/**
 * Reads and writes the port configuration file (conf/ports_configuration.xml): the parameters of
 * every serial, USB, Ethernet, CAN and BLE port.
 */
public class PortConfigurationFile {

    /**
     * @return the stored ports; empty when the file is missing or cannot be read.
     */
    public static PortConfigListType loadFile(String path) {
        PortsConfigType ports = ConfigurationFile.read(path, PortsConfigType.class);
        // A file that has a root element but no port list also yields an empty list, so callers
        // never get null.
        if (ports == null || ports.getPortConfigList() == null) {
            return new PortConfigListType();
        }
        return ports.getPortConfigList();
    }

    /**
     * Writes the ports ConnectionHandler holds now, with their current parameters.
     */
    public static void store() {
        PortConfigListType list = new PortConfigListType();

        for (SerialCommPort port : ConnectionHandler.SERIAL_PORTS) {
            ComPortConfigType config = new ComPortConfigType();
            config.setPortName(port.getPortName());
            config.setBaudRate(port.getBaudRate());
            config.setDataBits(port.getDataBits());
            config.setStopBits(port.getStopBits());
            config.setParity(port.getParity());
            config.setTimeout(port.getTimeout());
            // The timing is copied from the port's master at the moment of storing, not from any
            // earlier loaded file.
            config.setModbusRTUprotocol(protocol(port.getProtocol()));
            list.getComPortConfig().add(config);
        }

        // The USB timings are shared by every USB port and edited in the USB panel.
        ModbusRTUProtocolType usbTimings = ConnectionHandler.getModbusRTUProtocolUsb();
        // Each USB entry starts from its own master's timing, then takes timeout and delays from
        // the shared USB timings when those exist; e.g. a port with timeout 100 and shared timeout
        // 300 is stored with 300.
        for (UsbCommPort port : ConnectionHandler.USB_PORTS) {
            UsbPortConfigType config = new UsbPortConfigType();
            config.setDeviceNumber(port.getDeviceNumber());
            ModbusRTUProtocolType timings = protocol(port.getProtocol());
            if (usbTimings != null) {
                timings.setTimeout(usbTimings.getTimeout());
                timings.setTransmissionDelay(usbTimings.getTransmissionDelay());
                timings.setResponseDelay(usbTimings.getResponseDelay());
                // The telegram size keeps the port's own value when the shared timings leave it
                // unset.
                if (usbTimings.getDeviceTelegramSize() != null) {
                    timings.setDeviceTelegramSize(usbTimings.getDeviceTelegramSize());
                }
            }
            // The timeout attribute is read after the override, so it always equals the protocol
            // element's timeout.
            config.setTimeout(timings.getTimeout());
            config.setModbusRTUprotocol(timings);
            list.getUsbPortConfig().add(config);
        }

        for (EthCommPort port : ConnectionHandler.ETH_PORTS) {
            EthPortConfigType config = new EthPortConfigType();
            // An Ethernet entry is identified by the host and port number of its master.
            config.setHostName(port.getProtocol().getHostAddress());
            config.setPort(port.getProtocol().getPortNumber());
            config.setModbusRTUprotocol(protocol(port.getProtocol()));
            list.getEthPortConfig().add(config);
        }

        for (CanController port : ConnectionHandler.CAN_PORTS) {
            CanPortConfigType config = new CanPortConfigType();
            // The stored name joins the controller's name and hardware with a slash, so "A" and
            // "B" give "A/B".
            config.setPortName(port.getName() + "/" + port.getHardware());
            // The protocol's source address is stored as the gateway-side address and its
            // destination as the device-side address.
            config.setWcommCanAddress(port.getCanProtocol().getSource());
            config.setDeviceCanAddress(port.getCanProtocol().getDestination());
            config.setPriority(port.getPriority());
            config.setDeviceChannelMask(port.getChannelMask());
            config.setBaudRate(port.getBaudrate());
            list.getCanPortConfig().add(config);
        }

        for (BleController port : ConnectionHandler.BLE_PORTS) {
            BlePortConfigType config = new BlePortConfigType();
            // A BLE port keeps only its name; nothing else about it is written.
            config.setPortName(port.getName());
            list.getBlePortConfig().add(config);
        }

        PortsConfigType ports = new PortsConfigType();
        ports.setRevision(1);
        ports.setPortConfigList(list);
        // The target path is fixed here, independent of whatever path a caller passed to loadFile.
        String path = new File(DesktopApplicationGateway.CONFIGURATION_DIR, ConnectionHandler.PORT_CONFIG_FILE_NAME).getPath();
        ConfigurationFile.write(path, new ObjectFactory().createPortsConfig(ports));
    }

    /**
     * The timing a master uses now, telegram size included.
     */
    private static ModbusRTUProtocolType protocol(ModbusMaster master) {
        // A fresh object is built each call, so overriding the USB timings afterwards never alters
        // the master itself.
        ModbusRTUProtocolType protocol = new ModbusRTUProtocolType();
        protocol.setTimeout(master.getTimeout());
        protocol.setTransmissionDelay(master.getTransmissionDelay());
        protocol.setResponseDelay(master.getResponseDelay());
        protocol.setDeviceTelegramSize(master.getDeviceTelegramSize());
        return protocol;
    }
}
