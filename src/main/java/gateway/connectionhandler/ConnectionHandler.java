package gateway.connectionhandler;

import br.ufc.locem.wcomm.can.CanDeviceConnection;
import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanMaster;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.ConfigurationFile;
import gateway.application.xml.GatewayConfigurationFile;
import gateway.application.xml.PortConfigurationFile;
import gateway.application.xml.generated.ModbusRTUProtocolType;
import gateway.application.xml.generated.PortConfigListType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import net.weg.wcomm.deviceconnections.CommDevice;
import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;
import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.USBCommProvider;
import net.weg.wcomm.usb.UsbCommPort;
import net.weg.wcomm.virtual.VirtualDevice;
import net.weg.wcomm.virtual.VirtualDeviceConnection;
import net.weg.wcomm.virtual.client.VirtualMaster;
import net.weg.wcomm.wcommble.BleDeviceConnection;
import net.weg.wcomm.wcommble.client.BleController;
import net.weg.wcomm.wcommble.client.BleMaster;

/**
 * Class that provides methods to add or remove COM and TCP/IP communication
 * devices. The devices may be connected to interfaces COM1, COM2, ..., COM n or
 * /dev/ttys0, /dev/ttys1, ..., /dev/ttys n. In case of a TCP/IP device, a
 * communication interface is not required, instead it requires the host name.
 */
public class ConnectionHandler {

    /**
     * Resolved as "conf/<name>" relative to the working directory, like the device file below.
     */
    public static final String PORT_CONFIG_FILE_NAME = "ports_configuration.xml";

    public static final String DEVICE_CONFIG_FILE_NAME = "device_configuration.xml";
    /**
     * Array list to store COM interface entities
     */
    public final static ArrayList<SerialCommPort> SERIAL_PORTS = new ArrayList<>();
    /**
     * Array list to store USB interface entities
     */
    public final static ArrayList<UsbCommPort> USB_PORTS = new ArrayList<>();
    /**
     * Array list to store TCP interface entities
     */
    public final static ArrayList<EthCommPort> ETH_PORTS = new ArrayList<>();

    /**
     * Array list to store CAN interface entities
     */
    public final static ArrayList<CanController> CAN_PORTS = new ArrayList<>();
    
     /**
     * Array list to store BLE interface entities
     */
    public final static ArrayList<BleController> BLE_PORTS = new ArrayList<>();

    /**
     * Class variable that represents the desktop application gateway.
     */
    public static DesktopApplicationGateway desktopAppGateway;
    
    /**
     * Modbus RTU protocol settings for USB connections
     */
    private static ModbusRTUProtocolType modbusRtuProtocolUsb;

    /**
     * Retrieves a COM interface based on a port string.
     *
     * @param strPort String containing the COM string name
     * @return COM interface object is returned in case the object exists,
     * otherwise a new one is created and returned.
     */
    public static synchronized SerialCommPort getSerialCommPort(String strPort) {
        // Names match ignoring case, so "com1" and "COM1" share one port.
        for (SerialCommPort commport : SERIAL_PORTS) {
            if (commport.getPortName().equalsIgnoreCase(strPort)) {
                return commport;
            }
        }
        return createSerialCommPort(strPort);
    }

    private static synchronized SerialCommPort createSerialCommPort(String strPort) {
        SerialCommPort commport = new SerialCommPort(strPort);
        // The port is listed before its configuration is read and before listeners are told, so a
        // lookup during either step finds it instead of creating a second one.
        SERIAL_PORTS.add(commport);
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());

        // Every matching configuration entry is applied in file order, so the last one wins. With
        // no match, the port keeps its constructor settings. The configured timeout goes to both
        // the port and the protocol.
        list.getComPortConfig().stream()
                .filter((commportconfig) -> (commportconfig.getPortName().equalsIgnoreCase(strPort)))
                .forEach((commportconfig) -> {
                    commport.setPortParams(commportconfig.getBaudRate()
                            , commportconfig.getDataBits()
                            , commportconfig.getStopBits()
                            , commportconfig.getParity()
                            , commportconfig.getModbusRTUprotocol().getTimeout());
                    commport.setProtocolParams(commportconfig.getModbusRTUprotocol().getTimeout()
                            , commportconfig.getModbusRTUprotocol().getTransmissionDelay()
                            , commportconfig.getModbusRTUprotocol().getResponseDelay()
                            , commportconfig.getModbusRTUprotocol().getDeviceTelegramSize());
                });

        SerialLoader.setLoaded(strPort);
        firePortInserted(commport);
        return commport;
    }

    /**
     * Removes a COM interface.
     *
     * @param strPort String containing the COM interface string name
     */
    public static synchronized void removeSerialCommPort(String strPort) {
        Iterator<SerialCommPort> it = SERIAL_PORTS.iterator();
        while (it.hasNext()) {
            SerialCommPort commport = it.next();
            if (commport.getPortName().equalsIgnoreCase(strPort)) {
                // The port is closed before it is unlisted, and listeners hear of it only after
                // both. Every entry that matches ignoring case is removed.
                commport.closePort();
                it.remove();

                firePortRemoved(commport);
            }
        }
    }

    /**
     * Adds a new COM communication device to the list of available devices
     * based on a Modbus RTU protocol.
     *
     * @param strDescription String containing the COM device description
     * @param strPort String containing the controller name to be connected to
     * the device
     * @param intAddress Integer value representing the Modbus device address.
     * This value can be in range from 1 to 247.
     * @return the existing or newly created connection
     */
    public static ModbusSerialRTUDeviceConnection addSerialConnection(String strDescription, String strPort, int intAddress) {
        return addSerialConnection(strDescription, strPort, intAddress, true);
    }

    /**
     * Adds a new COM communication device to the list of available devices
     * based on a Modbus RTU protocol.
     *
     * @param strDescription String containing the COM device description
     * @param strPort String containing the controller name to be connected to
     * the device
     * @param intAddress Integer value representing the Modbus device address.
     * This value can be in range from 1 to 247.
     * @param blnStore boolean argument to indicate if the device should be
     * stored to the configuration file (true) or not (false)
     * @return the existing or newly created connection
     */
    public static ModbusSerialRTUDeviceConnection addSerialConnection(String strDescription, String strPort, int intAddress, boolean blnStore) {
        SerialCommPort commport = getSerialCommPort(strPort);
        if (commport == null) {
            return null;
        }
        return addSerialConnection(strDescription, commport, intAddress, blnStore);
    }

    /**
     * Adds a new COM device to the list of available devices.
     *
     * @param strDescription String containing the COM device description
     * @param commport the COM interface controller to be connected to the
     * device
     * @param intAddress integer value representing the Modbus device address.
     * This value can be in range from 1 up to 247.
     * @param blnStore boolean argument to indicate if the device should be
     * stored to the file system (true) or not (false)
     * @return the existing or newly created connection
     */
    public static ModbusSerialRTUDeviceConnection addSerialConnection(String strDescription, SerialCommPort commport, int intAddress, boolean blnStore) {
        ModbusSerialRTUMaster serialProtocol = commport.getProtocol();
        // Verify whether a connection with the same port over same address exists.
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            // A connection is identified by its derived name. When the name already exists, that
            // connection is returned unchanged, and its description and store flag are not
            // applied.
            if (ModbusSerialRTUDeviceConnection.createName(serialProtocol, intAddress).equals(tdc.getName())) {
                return (ModbusSerialRTUDeviceConnection) tdc;
            }
        }
        ModbusSerialRTUDeviceConnection connection = new ModbusSerialRTUDeviceConnection(serialProtocol, intAddress);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;

    }

    /**
     * Retrieves a USB interface based on a USB device number.
     *
     * @param deviceNumber USB device number.
     * @return USB interface object is returned in case the object exists,
     * otherwise a new one is created and returned.
     */
    public static UsbCommPort getUsbCommPort(int deviceNumber) {
        for (UsbCommPort commport : USB_PORTS) {
            if (commport.getDeviceNumber() == deviceNumber) {
                return commport;
            }
        }
        return createUsbCommPort(deviceNumber);
    }
    
    public static ModbusRTUProtocolType getModbusRTUProtocolUsb() {
        return modbusRtuProtocolUsb;
    }

    private static UsbCommPort createUsbCommPort(int deviceNumber) {
        UsbCommPort commport = new UsbCommPort(deviceNumber);
        USB_PORTS.add(commport);
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());

        // Matching USB entries set protocol timing only. The last matching entry wins.
        list.getUsbPortConfig().stream()
                .filter((commportconfig) -> (commportconfig.getDeviceNumber() == deviceNumber))
                .forEach((commportconfig) -> {
                    commport.setProtocolParams(commportconfig.getModbusRTUprotocol().getTimeout()
                            , commportconfig.getModbusRTUprotocol().getTransmissionDelay()
                            , commportconfig.getModbusRTUprotocol().getResponseDelay()
                            , commportconfig.getModbusRTUprotocol().getDeviceTelegramSize());
                });

        firePortInserted(commport);
        return commport;
    }

    /**
     * Adds a new USB communication device to the list of available device based
     * on a Modbus RTU protocol.
     *
     * @param strDescription String containing the USB device description
     */
    public static ModbusUsbRTUDeviceConnection addUSBAvailableConnection(String strDescription) {
        for (Map.Entry<Integer, ? extends CommDevice> usbDevice : USBCommProvider.getInstance().getUSBDevices().entrySet()) {
            int device = usbDevice.getKey();
            // A device number of -1 marks that this USB device already has a connection, as the
            // USB node counts them; a port alone (e.g. one listed in the ports file) leaves it free.
            if (TargetDeviceConnectionManager.getTargetDeviceConnectionByName(ModbusUsbRTUDeviceConnection.createName(device)) != TargetConnection.UNAVAILABLE) {
                device = -1;
            }
            // The first provider device without a connection gets a new one, which is always
            // stored.
            if (device != -1) {
                return addUSBConnection(strDescription, true, device);
            }
        }
        // Reached when the provider lists no devices or every listed device has a connection.
        throw new IllegalAccessError("USB device not available.");
    }

    /**
     * Adds a new USB communication device to the list of available devices
     * based on a Modbus RTU protocol.
     *
     * @param usbport USB interface the connection is created for
     * @return created and initialized connection
     */
    public static ModbusUsbRTUDeviceConnection addUSBConnection(UsbCommPort usbport) {
        // Always stored, with an empty description. If a connection with the same name exists,
        // addConnection leaves it in place and this new object is returned unregistered.
        ModbusUsbRTUDeviceConnection connection = createUSBConnection(usbport, usbport.getDeviceNumber());
        connection.setDescription("");
        addConnection(connection, true);
        return connection;
    }

    /**
     * Adds a new USB communication device to the list of available devices
     * based on a Modbus RTU protocol.
     *
     * @param strDescription String containing the USB device description
     * @param blnStore boolean argument to indicate if the device should be
     * stored to the configuration file (true) or not (false)
     * @param deviceNumber USB device number
     * @return created and initialized connection
     */
    public static ModbusUsbRTUDeviceConnection addUSBConnection(String strDescription, boolean blnStore, int deviceNumber) {
        UsbCommPort usbport = getUsbCommPort(deviceNumber);
        if (usbport == null) {
            return null;
        }
        ModbusUsbRTUDeviceConnection connection = createUSBConnection(usbport, deviceNumber);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }

    /**
     * Creates a connection with the given parameters
     *
     * @param usbport USB interface whose protocol is used by the connection.
     * @param deviceNumber USB device number.
     * @return returns the created connection
     */
    public static ModbusUsbRTUDeviceConnection createUSBConnection(UsbCommPort usbport, int deviceNumber) {
        return new ModbusUsbRTUDeviceConnection(usbport.getProtocol(), deviceNumber);
    }

    /**
     * Retrieves a TCP interface based on host name and the port number of the
     * gateway.
     *
     * @param strHostName String containing the TCP/IP host name or IP Address
     * @param intPort Integer value with the port number of the TCP/IP gateway.
     * @return TCP interface object is returned in case the object exists,
     * otherwise a new one is created and returned.
     */
    public static EthCommPort getEthCommPort(String strHostName, int intPort) {
        for (EthCommPort commport : ETH_PORTS) {
            // A port matches when both the host, compared ignoring case, and the port number
            // match.
            if (commport.getProtocol().getHostAddress().equalsIgnoreCase(strHostName) && commport.getProtocol().getPortNumber() == intPort) {
                return commport;
            }
        }
        return createEthCommPort(strHostName, intPort);
    }

    private static EthCommPort createEthCommPort(String strHostName, int intPort) {
        EthCommPort commport = new EthCommPort(strHostName, intPort);
        ETH_PORTS.add(commport);
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());

        // Matching Ethernet entries set protocol timing only. The last matching entry wins.
        list.getEthPortConfig().stream()
                .filter((commportconfig) -> (commportconfig.getHostName().equalsIgnoreCase(strHostName) && commportconfig.getPort() == intPort))
                .forEach((commportconfig) -> {
                    commport.setProtocolParams(commportconfig.getModbusRTUprotocol().getTimeout()
                            , commportconfig.getModbusRTUprotocol().getTransmissionDelay()
                            , commportconfig.getModbusRTUprotocol().getResponseDelay()
                            , commportconfig.getModbusRTUprotocol().getDeviceTelegramSize());
                });

        firePortInserted(commport);
        return commport;
    }

    /**
     * Removes a TCP device from the list of available devices.
     *
     * @param strHostName String containing the host name or IP address
     * @param intPort Integer value containing the port number of the gateway.
     */
    public static void removeEthCommPort(String strHostName, int intPort) {
        Iterator<EthCommPort> it = ETH_PORTS.iterator();
        while (it.hasNext()) {
            EthCommPort commport = it.next();
            // Every port with this host and port number is closed, unlisted and then reported to
            // listeners.
            if (commport.getProtocol().getHostAddress().equalsIgnoreCase(strHostName) && commport.getProtocol().getPortNumber() == intPort) {
                commport.closePort();
                it.remove();

                firePortRemoved(commport);
            }
        }
    }

    /**
     * Adds a new TCP/IP device to the list of available devices for
     * communication using Modbus/TCP protocol
     *
     * @param strDescription String containing the TCP device description
     * @param strHostName String containing the TCP hostname or a valid IP
     * Address.
     * @param intPort Integer value containing the port number of the gateway.
     * The default TCP port for Modbus/TCP protocol is port 502.
     * @param unitId Integer value representing the TCP device address.
     * @return returns the created connection
     */
    public static ModbusTCPDeviceConnection addModbusTCPConnection(String strDescription, String strHostName, int intPort, int unitId) {
        return addModbusTCPConnection(strDescription, strHostName, intPort, unitId, true);
    }

    /**
     * Adds a new TCP/IP device to the list of available devices for
     * communication using Modbus/TCP protocol
     *
     * @param strDescription String containing the TCP device description
     * @param strHostName String containing the TCP hostname or a valid IP
     * Address.
     * @param intPort Integer value containing the port number of the gateway.
     * The default TCP port for Modbus/TCP protocol is port 502.
     * @param unitId Integer value representing the TCP device address.
     * @param blnStore boolean argument to indicate if the device should be
     * stored to the configuration file (true) or not (false)
     * @return returns the created connection
     */
    public static ModbusTCPDeviceConnection addModbusTCPConnection(String strDescription, String strHostName, int intPort, int unitId, boolean blnStore) {
        EthCommPort commport = getEthCommPort(strHostName, intPort);

        if (commport == null) {
            return null;
        }

        ModbusTCPMaster tcpProtocol = commport.getProtocol();
        // Verify whether a connection with the same host name and unit ID exists
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            // An existing connection with the same host, port and unit ID is returned without
            // changing its description.
            if (ModbusTCPDeviceConnection.createName(tcpProtocol, unitId).equals(tdc.getName())) {
                return (ModbusTCPDeviceConnection) tdc;
            }
        }
        ModbusTCPDeviceConnection connection = new ModbusTCPDeviceConnection(tcpProtocol, unitId);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }

    /**
     * Finds the USB interface used by a connection.
     *
     * @param connection the connection to look up
     * @return the USB interface whose device number follows the '@' in the
     * connection name, or an empty Optional for non-USB connections
     */
    public static Optional<UsbCommPort> getUsbConnection(TargetConnection connection) {
        if (connection.getName().startsWith("USB")) {
            // A name that starts with "USB" must end in "@" followed by the device number. For
            // example, a name ending "@3" looks up the USB port with device number 3. If there is
            // no "@", indexOf gives -1 and the whole name goes to Integer.valueOf.
            int deviceNumber = Integer.valueOf(connection.getName().substring(connection.getName().indexOf('@') + 1));
            return USB_PORTS.stream().filter((u) -> {
                return u.getDeviceNumber() == deviceNumber;
            }).findAny();
        } else {
            return Optional.empty();
        }

    }

    /**
     * Retrieves a CanController based on a deviceName.
     *
     * @param canDevice String containing the CAN string name
     * @param canHardware String containing the CAN hardware name
     * @param unitId device unit ID
     * @return CanController object is returned in case the object exists,
     * otherwise it returns a new one.
     */
    public static synchronized CanController getCanPort(String canDevice, String canHardware, int unitId) {
        for (CanController controller : CAN_PORTS) {
            // A controller matches only when both its name and hardware match, ignoring case.
            if (controller.getName().equalsIgnoreCase(canDevice) && controller.getHardware().equalsIgnoreCase(canHardware)) {
                return controller;
            }
        }
        return createCanPort(canDevice, canHardware, unitId);
    }

    private static synchronized CanController createCanPort(String canDeviceName, String canHardwareName, int unitId) {
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());
        CanController canController = list.getCanPortConfig().stream()
                .filter((config) -> (config.getPortName().equalsIgnoreCase(canDeviceName + "/" + canHardwareName)))
                .map((c) -> new CanController(canDeviceName, canHardwareName, c.getWcommCanAddress(), c.getDeviceCanAddress(), c.getPriority(), c.getDeviceChannelMask(), c.getBaudRate()))
                .findAny()
                .orElse(new CanController(canDeviceName, canHardwareName, 64, 32, 6, 0, 500000));
        // Unlike the serial, USB and Ethernet ports, a CAN port is added without a port-inserted
        // event.
        CAN_PORTS.add(canController);
        return canController;
    }

    /**
     * Removes a CAN interface.
     *
     * @param canDeviceName String containing the CAN interface string name
     */
    public static synchronized void removeCanPort(String canDeviceName) {
        Iterator<CanController> it = CAN_PORTS.iterator();
        while (it.hasNext()) {
            CanController controller = it.next();
            // Every controller with this name is closed and removed, whatever its hardware.
            if (controller.getName().equalsIgnoreCase(canDeviceName)) {
                controller.closeDevice();
                it.remove();
            }
        }
    }

    public static Optional<CanDeviceConnection> addCanConnection(String strDescription, String canDeviceName, String canHardwareName, int unitId, boolean blnStore) {
        String arch = System.getProperty("sun.arch.data.model");

        Optional<CanDeviceConnection> deviceConnection;
        // CAN connections are created only when the JVM reports a 64-bit data model. Otherwise an
        // empty Optional is returned.
        if (arch.equals("64")) {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "Reading CAN port info");

            CanController canPort = getCanPort(canDeviceName, canHardwareName, unitId);
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "creating CAN connection", canPort.getName());

            deviceConnection = Optional.of(addCanConnection(strDescription, canPort, unitId, blnStore));
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "{0} created", canPort.getName());

        } else {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.WARNING, "CAN Vector disabled on 32-bit architecture.");
            deviceConnection = Optional.empty();
        }
        return deviceConnection;
    }

    public static CanDeviceConnection addCanConnection(String strDescription, CanController canController, int unitId, boolean blnStore) {
        // Verify whether a connection with the same port over same address exists.
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            // The connection name is derived from device, hardware and unit ID. An existing match
            // is returned as is and is not stored again.
            if (CanDeviceConnection.createName(canController.getName(), canController.getHardware(), unitId).equals(tdc.getName())) {
                return (CanDeviceConnection) tdc;
            }
        }
        // Each connection gets its own master that wraps the shared controller.
        CanDeviceConnection connection = new CanDeviceConnection(new CanMaster(canController), canController.getName(), canController.getHardware(), unitId);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }
    
     /**
     * Retrieves a BleController based on a peripheral name.
     *
     * @param bleDevice String containing the BLE peripheral name
     * @param unitId device unit ID
     * @return BleController object is returned in case the object exists,
     * otherwise it returns a new one.
     */
    public static synchronized BleController getBlePort(String bleDevice, int unitId) {
        for (BleController controller : BLE_PORTS) {
            if (controller.getName().equalsIgnoreCase(bleDevice)) {
                return controller;
            }
        }
        return createBlePort(bleDevice, unitId);
    }

    private static synchronized BleController createBlePort(String blePeripheralName, int unitId) {
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());
        BleController bleController = list.getBlePortConfig().stream()
                .filter((config) -> (config.getPortName().equalsIgnoreCase(blePeripheralName)))
                .map((c) -> new BleController(blePeripheralName))
                .findAny()
                .orElse(new BleController(blePeripheralName));
        BLE_PORTS.add(bleController);
        return bleController;
    }

    /**
     * Removes a BLE interface.
     *
     * @param blePeripheralName String containing the BLE interface string name
     */
    public static synchronized void removeBlePort(String blePeripheralName) {
        Iterator<BleController> it = BLE_PORTS.iterator();
        while (it.hasNext()) {
            BleController controller = it.next();
            if (controller.getName().equalsIgnoreCase(blePeripheralName)) {
                controller.closeDevice();
                it.remove();
            }
        }
    }

    public static Optional<BleDeviceConnection> addBleConnection(String strDescription, String blePeripheralName, int unitId, boolean blnStore) {
        String arch = System.getProperty("sun.arch.data.model");

        Optional<BleDeviceConnection> deviceConnection;
        // BLE connections are created only when the JVM reports a 64-bit data model. Otherwise an
        // empty Optional is returned.
        if (arch.equals("64")) {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "Reading CAN port info");

            BleController blePort = getBlePort(blePeripheralName, unitId);
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "creating CAN connection", blePort.getName());

            deviceConnection = Optional.of(addBleConnection(strDescription, blePort, unitId, blnStore));
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.INFO, "BLE/{0} created", blePort.getName());

        } else {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.WARNING, "CAN Vector disabled on 32-bit architecture.");
            deviceConnection = Optional.empty();
        }
        return deviceConnection;
    }
    
    public static BleDeviceConnection addBleConnection(String strDescription, BleController bleController, int unitId, boolean blnStore) {
        // Verify whether a connection with the same port over same address exists.
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            // The connection name is derived from the peripheral name and unit ID. An existing
            // match is returned unchanged.
            if (BleDeviceConnection.createName(bleController.getName(), unitId).equals(tdc.getName())) {
                return (BleDeviceConnection) tdc;
            }
        }
        // Each connection gets its own master that wraps the shared controller.
        BleDeviceConnection connection = new BleDeviceConnection(new BleMaster(bleController), bleController.getName(), unitId);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }

    public static VirtualDeviceConnection addVirtualConnection(String strDescription, int intAddress) {
        return addVirtualConnection(strDescription, intAddress, true);
    }

    /**
     * Adds a new virtual communication device to the list of available devices.
     *
     * @param strDescription String containing the virtual device description
     * @param intAddress Integer value representing the MODBUS device address.
     * This value can be in range from 1 to 247.
     * @param blnStore boolean argument to indicate if the device should be
     * stored to the configuration file (true) or not (false)
     * @return returns the created connection
     */
    public static VirtualDeviceConnection addVirtualConnection(String strDescription, int intAddress, boolean blnStore) {
        VirtualDevice device = new VirtualDevice();
        // The address is narrowed to a byte for the master. For example, 247 becomes -9 and 257
        // wraps to 1. A new VirtualDevice and master are built on every call, even when an
        // existing connection is returned.
        VirtualMaster protocol = new VirtualMaster((byte) intAddress, device);

        // Verify whether a connection with the same unit ID exists
        for (TargetConnection tdc : TargetDeviceConnectionManager.getTargetDevices()) {
            // The name is derived from the protocol and address. When it matches, the existing
            // connection is returned and the new device and master are dropped.
            if (VirtualDeviceConnection.createName(protocol, intAddress).equals(tdc.getName())) {
                return (VirtualDeviceConnection) tdc;
            }
        }

        VirtualDeviceConnection connection = new VirtualDeviceConnection(protocol, intAddress);
        connection.setDescription(strDescription);
        addConnection(connection, blnStore);
        return connection;
    }

    /**
     * Registers a connection unless one with the same name already exists.
     *
     * @param connection the connection to register
     * @param blnStore whether the configuration file should be rewritten
     * @return the given connection
     */
    public static TargetDeviceConnection addConnection(TargetDeviceConnection connection, boolean blnStore) {
        // Connections are identified by name only. If the name is already registered, the given
        // object is returned and fired but not added, opened or stored.
        if (connection != null) {
            boolean alreadyExist = false;
            for (TargetConnection conn : TargetDeviceConnectionManager.getTargetDevices()) {
                if (conn.getName().equals(connection.getName())) {
                    alreadyExist = true;
                    break;
                }
            }
            if (!alreadyExist) {
                TargetDeviceConnectionManager.addTargetDeviceConnection(connection);

                // Only connections whose name starts with "USB" resolve to a port. The matching
                // provider device is opened only when the provider exists and currently lists that
                // device number.
                Optional<UsbCommPort> commPort = getUsbConnection(connection);
                if (commPort.isPresent() && USBCommProvider.getInstance() != null) {
                    Map<Integer, ? extends CommDevice> usbDevices = USBCommProvider.getInstance().getUSBDevices();
                    if (usbDevices.containsKey(commPort.get().getDeviceNumber())) {
                        usbDevices.get(commPort.get().getDeviceNumber()).openPort();
                    }
                }

                // store() rewrites the whole device configuration file. Loading passes false so
                // the file is not rewritten while it is being read.
                if (blnStore) {
                    store();
                }
            }
        }

        // The insert event fires on every call, including when connection is null or a connection
        // with the same name was already registered.
        fireConnectionInserted(connection);
        return connection;

    }

    /**
     * Removes a desired connection.
     *
     * @param connection Target device connection.
     * @return always true.
     */
    public static boolean removeConnection(TargetDeviceConnection connection) {
        // The test is true for any non-null connection, so only null skips the disconnect.
        if (connection instanceof TargetDeviceConnection) {
            connection.getModbusHelper().disconnect();
        }
        TargetDeviceConnectionManager.removeTargetDeviceConnection(connection);

        if (connection instanceof ModbusUsbRTUDeviceConnection) {
            Optional<UsbCommPort> commPort = getUsbConnection(connection);
            if (commPort.isPresent()) {
                // The provider device, if it is still listed, is closed, and then the port is
                // dropped from USB_PORTS. A later lookup for that device number therefore creates
                // a fresh port and rereads its configuration.
                Map<Integer, ? extends CommDevice> usbDevices = USBCommProvider.getInstance().getUSBDevices();
                if (usbDevices.containsKey(commPort.get().getDeviceNumber())) {
                    usbDevices.get(commPort.get().getDeviceNumber()).closePort();
                }
                USB_PORTS.remove(commPort.get());
            }
        }

        // The configuration file is rewritten before listeners hear of the removal.
        store();

        fireConnectionRemoved(connection);
        return true;
    }

    /**
     * Removes a desired connection.
     *
     * @param connectionName Target device connection name.
     * @return always true.
     */
    public static boolean removeConnection(String connectionName) {
        TargetDeviceConnection connection = TargetDeviceConnectionManager.getTargetDeviceConnectionByName(connectionName);
        return removeConnection(connection);
    }

    /**
     * Ports are loaded before connections so that connection loading finds ports that already
     * carry their configured parameters.
     */
    public static void load(DesktopApplicationGateway gateway) {
        desktopAppGateway = gateway;
        loadPorts();
        loadConnections();
    }

    public static void loadPorts() {
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());

        list.getComPortConfig().stream()
                .map((commportconfig) -> {
                    // A port created by this call already has its configuration applied. The calls
                    // below apply the same values again, which also refreshes the settings of
                    // ports that already existed.
                    SerialCommPort commport = getSerialCommPort(commportconfig.getPortName());
                    commport.setPortParams(commportconfig.getBaudRate()
                            , commportconfig.getDataBits()
                            , commportconfig.getStopBits()
                            , commportconfig.getParity()
                            , commportconfig.getModbusRTUprotocol().getTimeout());
                    commport.setProtocolParams(commportconfig.getModbusRTUprotocol().getTimeout()
                            , commportconfig.getModbusRTUprotocol().getTransmissionDelay()
                            , commportconfig.getModbusRTUprotocol().getResponseDelay()
                            , commportconfig.getModbusRTUprotocol().getDeviceTelegramSize());
                    return commport;
                })
                .filter((commport) -> (!SerialLoader.isLoading(commport.getPortName())))
                .forEach((commport) -> {
                    SerialLoader.setLoaded(commport.getPortName());
                });

        // The USB editor shows and edits these shared timings; the last USB entry gives them.
        modbusRtuProtocolUsb = new ModbusRTUProtocolType();
        modbusRtuProtocolUsb.setTimeout(1000);
        list.getUsbPortConfig().forEach((commportconfig) -> {
            modbusRtuProtocolUsb = commportconfig.getModbusRTUprotocol();
            UsbCommPort commport = getUsbCommPort(commportconfig.getDeviceNumber());
            commport.setProtocolParams(commportconfig.getModbusRTUprotocol().getTimeout()
                    , commportconfig.getModbusRTUprotocol().getTransmissionDelay()
                    , commportconfig.getModbusRTUprotocol().getResponseDelay()
                    , commportconfig.getModbusRTUprotocol().getDeviceTelegramSize());
        });

        list.getEthPortConfig().forEach((commportconfig) -> {
            EthCommPort commport = getEthCommPort(commportconfig.getHostName(), commportconfig.getPort());
            commport.setProtocolParams(commportconfig.getModbusRTUprotocol().getTimeout()
                    , commportconfig.getModbusRTUprotocol().getTransmissionDelay()
                    , commportconfig.getModbusRTUprotocol().getResponseDelay()
                    , commportconfig.getModbusRTUprotocol().getDeviceTelegramSize());
        });
    }

    public static void loadConnections() {
        ArrayList<String[]> connections = ConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, DEVICE_CONFIG_FILE_NAME).getPath());
        final PortConfigListType list = PortConfigurationFile.loadFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, PORT_CONFIG_FILE_NAME).getPath());

        connections.forEach((strConnectionConfig) -> {
            // Each entry holds a slash-separated connection name at index 0 and a description at
            // index 1. The first path segment picks the connection type.
            String[] strConnectionName = strConnectionConfig[0].split("/");
            String strDescription = strConnectionConfig[1];
            // This is not part of the else-if chain below. An "FTPAutoStart" entry starts the FTP
            // server only when its description is exactly "true", and it matches none of the later
            // branches.
            if (strConnectionName[0].equalsIgnoreCase(ConfigurationFile.FTP_AUTO_START)) {
                try {
                    if (strDescription.equals("true")) {
                        DesktopApplicationGateway.getApplication().startFtpServer(false);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (strConnectionName[0].equalsIgnoreCase("Serial")) {
                String strCommPortName = strConnectionName[1];
                String strProtocol = strConnectionName[2];
                if (strProtocol.equalsIgnoreCase("Modbus-RTU") && (list.getComPortConfig() != null)) {
                    // One SerialLoader is started per port configuration entry whose name equals
                    // the port exactly, case included. If the port has no configuration entry, the
                    // connection is not loaded.
                    list.getComPortConfig().stream()
                            .filter((comPort) -> (comPort.getPortName().equals(strCommPortName)))
                            .map((_item) -> Integer.parseInt(strConnectionName[3].substring(1)))
                            .map((intAddress) -> new SerialLoader(strCommPortName, strDescription, intAddress))
                            .forEachOrdered((worker) -> {
                                worker.execute();
                            });
                }
            } else if (strConnectionName[0].equalsIgnoreCase("USB")) {
                // The device number field also has a one-character prefix that is skipped before
                // parsing.
                int deviceNumber = Integer.parseInt(strConnectionName[1].substring(1));
                addUSBConnection(strDescription, false, deviceNumber);
            } else if (strConnectionName[0].equalsIgnoreCase("Ethernet")) {
                String strProtocol = strConnectionName[1];
                String strHostName = strConnectionName[2];

                // An Ethernet host may carry ":port" after the first colon. For example,
                // "host:1502" gives port 1502 and host "host". Without a colon the port stays 502.
                int intPort = GatewayConfigurationFile.DEFAULT_PORT_NUMBER;
                int i = strHostName.indexOf(":");
                if (i != -1) {
                    intPort = Integer.parseInt(strHostName.substring(i + 1));
                    strHostName = strHostName.substring(0, i);
                }

                if (strProtocol.equalsIgnoreCase("Modbus-TCP")) {
                    int intUnitID = Integer.parseInt(strConnectionName[3].substring(1));
                    addModbusTCPConnection(strDescription, strHostName, intPort, intUnitID, false);
                }
            } else if (strConnectionName[0].equalsIgnoreCase("CAN")) {
                String canName = strConnectionName[1];
                String canHardware = strConnectionName[2];
                int intUnitID = Integer.parseInt(strConnectionName[3].substring(1));

                addCanConnection(strDescription, canName, canHardware, intUnitID, false);
            } else if (strConnectionName[0].equalsIgnoreCase("BLE")) {
                String blePeripheralName = strConnectionName[1];
                // A BLE name has no hardware segment, so its unit ID is at index 2 rather than 3.
                int intUnitID = Integer.parseInt(strConnectionName[2].substring(1));

                addBleConnection(strDescription, blePeripheralName, intUnitID, false);
            } else if (strConnectionName[0].equalsIgnoreCase("Virtual")) {
                int intUnitID = Integer.parseInt(strConnectionName[1].substring(1));
                addVirtualConnection(strDescription, intUnitID, false);
            }
        });
    }

    /**
     * Builds a serial Modbus RTU connection in the background and registers it on the event thread
     * without storing the configuration. The static lists track, by port name, which ports are
     * still loading and which are done.
     */
    public static class SerialLoader extends SwingWorker<ModbusSerialRTUDeviceConnection, ModbusSerialRTUDeviceConnection> {

        final String strPort;
        final String strDescription;
        final int intAddress;

        static ArrayList<String> loadingPorts = new ArrayList<>();
        static ArrayList<String> loadedPorts = new ArrayList<>();
        static AtomicInteger loadingConnectionCount = new AtomicInteger();

        public SerialLoader(String strPort, String strDescription, int intAddress) {
            this.strPort = strPort;
            this.strDescription = strDescription;
            this.intAddress = intAddress;
            // A port is listed once, however many loaders are built for it.
            if (!isLoading(strPort)) {
                loadingPorts.add(strPort);
            }
        }

        @Override
        protected ModbusSerialRTUDeviceConnection doInBackground() throws Exception {
            // This runs on the worker thread. done() runs later on the Swing event thread, and
            // that is where the connection is registered.
            loadingConnectionCount.incrementAndGet();
            SerialCommPort commport = ConnectionHandler.getSerialCommPort(strPort);
            if (commport != null) {
                ModbusSerialRTUDeviceConnection connection = new ModbusSerialRTUDeviceConnection(commport.getProtocol(), intAddress);
                connection.setDescription(strDescription);
                return connection;
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                ModbusSerialRTUDeviceConnection connection = get();
                if (connection != null) {
                    ConnectionHandler.addConnection(connection, false);
                }
                loadingConnectionCount.decrementAndGet();
                // Only the first loader to finish for a port moves it from loading to loaded and
                // notifies listeners. Later loaders for the same port skip this block, so
                // listeners can be told before every connection on that port is added.
                if (!isPortLoaded(strPort)) {
                    loadedPorts.add(strPort);
                    loadingPorts.remove(strPort);
                    fireSerialLoaded(strPort);
                }
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        public static boolean isLoading(String strPort) {
            return loadingPorts.contains(strPort);
        }

        public static boolean isPortLoaded(String strPort) {
            return loadedPorts.contains(strPort);
        }

        /**
         * Marks a port as loaded only when no loader has claimed it, so such ports count as loaded
         * right away.
         */
        private static void setLoaded(String strPort) {
            if (!isLoading(strPort)) {
                loadedPorts.add(strPort);
            }
        }

        static HashMap<String, ArrayList<SerialLoaderListener>> listeners = new HashMap<>();

        /**
         * Listeners are kept per port name, and a listener already in the list is not added again.
         */
        public static void addListener(String strPort, SerialLoaderListener listener) {
            ArrayList<SerialLoaderListener> portListeners = listeners.get(strPort);
            if (portListeners == null) {
                portListeners = new ArrayList<>();
                listeners.put(strPort, portListeners);
            }
            if (!portListeners.contains(listener)) {
                portListeners.add(listener);
            }
        }

        /**
         * Listeners are one-shot. Each is removed right after it is notified, and the port's entry
         * is dropped once its list is empty, so a listener must re-register to hear about a later
         * load.
         */
        private static void fireSerialLoaded(String strPort) {
            ArrayList<SerialLoaderListener> portListeners = listeners.get(strPort);
            if (portListeners == null) {
                return;
            }
            Iterator<SerialLoaderListener> it = portListeners.iterator();
            while (it.hasNext()) {
                SerialLoaderListener listener = it.next();
                listener.serialLoaded(strPort);
                it.remove();
            }
            if (portListeners.isEmpty()) {
                listeners.remove(strPort);
            }
        }
    }

    public interface SerialLoaderListener {

        void serialLoaded(String strPort);
    }

    public interface ConnectionHandlerListener {

        void connectionInserted(TargetConnection connection);

        void connectionRemoved(TargetConnection connection);
    }

    public interface PortHandlerListener {

        void portInserted(Object commport);

        void portRemoved(Object commport);
    }

    public static void store() {
        ConfigurationFile.writeFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, DEVICE_CONFIG_FILE_NAME).getPath());
    }

    private final static ArrayList<ConnectionHandlerListener> LISTENERS = new ArrayList<>();

    /**
     * A listener already registered is not added again.
     */
    public static void addConnectionHandlerListener(ConnectionHandlerListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeConnectionHandlerListener(ConnectionHandlerListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Listeners run synchronously on the calling thread, in the order they were added.
     */
    private static void fireConnectionInserted(TargetConnection connection) {
        LISTENERS.forEach((listener) -> {
            listener.connectionInserted(connection);
        });
    }

    private static void fireConnectionRemoved(TargetConnection connection) {
        LISTENERS.forEach((listener) -> {
            listener.connectionRemoved(connection);
        });
    }

    static ArrayList<PortHandlerListener> portHandlerListeners = new ArrayList<>();

    /**
     * A listener already registered is not added again.
     */
    public static void addPortHandlerListener(PortHandlerListener listener) {
        if (!portHandlerListeners.contains(listener)) {
            portHandlerListeners.add(listener);
        }
    }

    public static void removePortHandlerListener(PortHandlerListener listener) {
        portHandlerListeners.remove(listener);
    }

    /**
     * Port listeners receive the raw port object, which may be a serial, USB or Ethernet port.
     */
    private static void firePortInserted(Object commport) {
        portHandlerListeners.forEach((listener) -> {
            listener.portInserted(commport);
        });
    }

    private static void firePortRemoved(Object commport) {
        portHandlerListeners.forEach((listener) -> {
            listener.portRemoved(commport);
        });
    }
}
