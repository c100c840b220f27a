/*
 * Acts as the gateway's Modbus TCP server connection and answers requests from a controller. Write
 * single coil requests on addresses 0 to 2 drive the desktop application: open, delayed exit or
 * hide. Function code 101 carries a connection string, which createConnection parses into an
 * Ethernet, CAN, BLE, serial or USB device connection. Each transport branch gets its port or
 * controller and its connection from ConnectionHandler. It copies the message's settings onto them
 * only when the message is not marked as default and some value differs, then may store the
 * configuration or disconnect. All other function codes go to the base server.
 */
package gateway;

import br.ufc.locem.wcomm.can.CanDeviceConnection;
import br.ufc.locem.wcomm.can.client.CanController;
import br.ufc.locem.wcomm.can.client.CanMaster;
import br.ufc.locem.wcomm.can.client.CanProtocol;

import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.weg.wcomm.modbus.ModbusExceptionResponsePDU;
import net.weg.wcomm.modbus.ModbusPDU;
import net.weg.wcomm.modbus.exception.ServerFailureException;
import net.weg.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;
import net.weg.wcomm.modbus.util.Util;
import net.weg.wcomm.modbus.wrapper.SubscribeClientIndicationWrapper;
import net.weg.wcomm.modbus.wrapper.SubscribeClientResponseWrapper;
import net.weg.wcomm.modbus.wrapper.WriteSingleCoilIndicationWrapper;
import net.weg.wcomm.serial.SerialCommPort;
import net.weg.wcomm.usb.UsbCommPort;
import net.weg.wcomm.wcommble.BleDeviceConnection;
import net.weg.wcomm.wcommble.client.BleController;
import net.weg.wcomm.wcommble.client.BleMaster;

/**
 * The instance methods handle one incoming request PDU at a time, while createConnection is static
 * so that other code, such as ModbusFtpClientImpl, can call it without a server instance.
 */
public class GatewayConnection extends ModbusTcpServerDeviceConnection {

    public GatewayConnection() {

        super();
        // Every instance is given this same fixed name.
        setName("SERVER_CONNECTION");

    }

    /**
     * Processa comando do protocolo write single coil recebido pelo controlador.
     * Apenas 3 endereços são válidos para a função (0, 1 e 2), com valor 0xFF00 ou 0. 
     * 
     * @param indicationPDU - Protocol Data Unity do controlador.
     */
    protected ModbusPDU processWriteSingleCoil(ModbusPDU indicationPDU) {
        
        WriteSingleCoilIndicationWrapper wrapper = new WriteSingleCoilIndicationWrapper(indicationPDU);
        // The mask keeps the result in 0..65535 even if the word comes back sign-extended, e.g.
        // 0xFF00 read as -256 becomes 65280.
        int intOutputAddress = 0xFFFF & Util.toWord(wrapper.getOutputAddress());
        int intOutputValue = 0xFFFF & Util.toWord(wrapper.getOutputValue());

        // In Modbus a coil write accepts only 0xFF00 (on) or 0x0000 (off), and anything else gets
        // exception code 3, illegal data value. The value is checked before the address, so a
        // request with address 5 and value 0x1234 gets code 3 rather than 2.
        if (intOutputValue != 0xFF00 && intOutputValue != 0) {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), 
                (byte) 3);
        }

        // Only coils 0, 1 and 2 exist, and the mask rules out negative addresses, so address 3 or
        // higher returns exception code 2, illegal data address.
        if (intOutputAddress > 2) {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), 
                (byte) 2);
        }

        // The action tied to the address runs before the reply is built.
        setCoil(intOutputAddress, intOutputValue == 0xFF00);

        // A successful write single coil reply echoes the request, so the request bytes are copied
        // into a new PDU.
        return new ModbusPDU(indicationPDU.getBytes());
    }

    /**
     * Dependendo do inteiro recebido como parametro para a função esta executará uma ação diferente.
     * Isso pode ser: abrir, fechar ou esconder a aplicação do gateway.
     * 
     * @param address - Inteiro que determina uma ação.
     */
    private void setCoil(int address, boolean value) {
        
        // The application is fetched through its static accessor on each call.
        DesktopApplicationGateway application = DesktopApplicationGateway.getApplication();
        switch (address) {
            case 0 -> application.open();
            case 1 -> {
                // Exit is scheduled on a new single-thread executor to run 5 seconds later, so
                // setCoil returns at once and the echo reply is returned before the application
                // exits.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(()-> {
                    application.exit();
                },5, TimeUnit.SECONDS);
            }
            // Addresses above 2 never reach here because processWriteSingleCoil rejects them
            // first.
            case 2 -> application.hide(application.applicationView);
        }
    }

    /**
     * Processa comando recebido pelo controlador.
     * Caso o comando recebido seja subscribe client este cria uma conexão para um controlador.
     * 
     * @param indicationPDU - Protocol Data Unit do controlador.
     * 
     * @return Uma resposta para ser enviada de volta para o controlador.
     */
    @Override
    public ModbusPDU processService(ModbusPDU indicationPDU) throws ServerFailureException {

        // Dispatches on the raw function code byte, and only 101 is handled in this class.
        byte functionCode = indicationPDU.getFunctionCode();

        switch(functionCode) {

            case 101:
                SubscribeClientIndicationWrapper wrapper = 
                    new SubscribeClientIndicationWrapper(indicationPDU);

                // The device ID field carries the full connection string for createConnection. The
                // subscribe reply is still sent when the string does not parse into a message and
                // no connection is made.
                createConnection(wrapper.getDeviceID());

                // The reply is built from the request PDU itself.
                return new SubscribeClientResponseWrapper(indicationPDU);
                
            default:
                // Every other function code is left to the base server implementation.
                return super.processService(indicationPDU);
        }
    }

    /**
     * Recebe uma string complexa e a transforma em um objeto {@link Util.SubscribeMessage}.
     * Este após ter o seu tipo conferido é transformado no filho apropriado e é ultilizado para contruir
     * uma conexão baseado no tipo do objeto.
     * 
     * @param connectionStr - String comlexa que define a conexão.
     */
    public static void createConnection(String connectionStr) {
        
        // A null message means the string could not be parsed, and the method then does nothing,
        // just as it does for a physical layer name not matched below.
        Util.SubscribeMessage commMessage = Util.createCommMessage(connectionStr);
        if (commMessage != null) {
            switch (commMessage.getPhysicalLayer()) {

                case "Ethernet" -> {
                    final Util.EthernetMessage ethernetMessage = 
                        (Util.EthernetMessage) commMessage;
                    // Gets the TCP connection for this host, port and unit id from
                    // ConnectionHandler before its protocol settings are compared.
                    final ModbusTCPDeviceConnection modbusTCPConnection = ConnectionHandler.
                        addModbusTCPConnection("", ethernetMessage.getHost(), 
                        ethernetMessage.getTcpPort(), ethernetMessage.getUnitId(), true);
                    ModbusTCPMaster protocol = modbusTCPConnection.getProtocol();
                    // A message marked as default leaves the protocol untouched. Otherwise all
                    // four values are rewritten together when any one differs, so a changed
                    // timeout alone also resets the delays and telegram size to the message's
                    // values.
                    if (!ethernetMessage.isDefaultValue()) {    
                        if (protocol.getTransmissionDelay() != ethernetMessage.getTransmissionDelay() ||
                                protocol.getResponseDelay() != ethernetMessage.getResponseDelay() ||
                                protocol.getTimeout() != ethernetMessage.getTimeout() ||
                                protocol.getDeviceTelegramSize() != ethernetMessage.getDeviceTelegramSize()) {
                            protocol.setTimeout(ethernetMessage.getTimeout());
                            protocol.setTransmissionDelay(ethernetMessage.getTransmissionDelay());
                            protocol.setResponseDelay(ethernetMessage.getResponseDelay());
                            protocol.setDeviceTelegramSize(ethernetMessage.getDeviceTelegramSize());
                        }
                    }
                    // The port configuration is stored on every Ethernet subscription, whether or
                    // not anything changed.
                    PortConfigurationFile.store();
                }
                
                case "CAN" -> {
                    // Set when a controller or addressing setting changes, so that the
                    // configuration is stored and the protocol disconnected at the end.
                    boolean forceReconnect = false; 
                    final Util.CanMessage canMessage = (Util.CanMessage) commMessage;
                    final CanController canController = ConnectionHandler.
                        getCanPort(canMessage.getDriver(), canMessage.getHardware(), 
                        canMessage.getUnitId());
                    if (!canMessage.isDefaultValue()) {    
                        // Channel mask and baud rate are changed on the controller before the
                        // connection is added, so addCanConnection receives the updated
                        // controller.
                        if (canController.getChannelMask() != canMessage.getChannel() ||
                                canController.getBaudrate() != canMessage.getBaudrate()) {
                            forceReconnect = true;
                            canController.setChannelMask(canMessage.getChannel());
                            canController.setBaudrate(canMessage.getBaudrate());
                        }
                    } 
                    final CanProtocol canProtocol = canController.getCanProtocol();  
                    if (!canMessage.isDefaultValue()) {    
                        if (canProtocol.getDestination() != canMessage.getCanAddressDev() ||
                                canProtocol.getSource() != canMessage.getCanAddressWps()) {    
                            forceReconnect = true;
                            // Source is the WPS address and destination the device address,
                            // matching the comparison above, and the third argument, 6, is passed
                            // as is.
                            canController.updateCanProtocol(
                                canMessage.getCanAddressWps(), canMessage.getCanAddressDev(),
                                6);
                        }
                    }  
                    // The connection is added only after the controller and its protocol
                    // addressing are up to date.
                    final CanDeviceConnection canConnection = ConnectionHandler.
                        addCanConnection("", canController, canMessage.getUnitId(), true);
                    final CanMaster protocol = canConnection.getProtocol();
                    if (!canMessage.isDefaultValue()) {    
                        if (protocol.getTransmissionDelay() != canMessage.getTransmissionDelay() ||
                                protocol.getResponseDelay() != canMessage.getResponseDelay() ||
                                protocol.getTimeout() != canMessage.getTimeout() ||
                                protocol.getDeviceTelegramSize() != canMessage.getDeviceTelegramSize()) {    
                            // Protocol timing is set through the connection, not the master, and a
                            // timing change alone does not force a disconnect.
                            canConnection.setProtocolParams(canMessage.getTimeout(),
                                canMessage.getTransmissionDelay(), canMessage.getResponseDelay(),
                                canMessage.getDeviceTelegramSize());    
                        }
                    }    
                    // Only controller or addressing changes store the configuration and drop the
                    // link, so a timing-only change is neither stored nor disconnected here.
                    if (forceReconnect) {
                        PortConfigurationFile.store(); 
                        protocol.disconnect(); 
                    }
                }

                case "BLE" -> {     
                    boolean forceReconnect = false;
                    final Util.BleMessage bleMessage = (Util.BleMessage) commMessage;
                    final BleController bleController = ConnectionHandler.
                        getBlePort(bleMessage.getAddress(), bleMessage.getUnitId());
                    if (!bleMessage.isDefaultValue()) {
                        // The controller name is only compared with the requested address and
                        // nothing on the controller is changed, so a mismatch only forces the
                        // disconnect below.
                        if (!bleController.getName().equals(bleMessage.getAddress())) {
                            forceReconnect = true;
                        }
                    }
                    final BleDeviceConnection bleConnection = ConnectionHandler.
                        addBleConnection("", bleController, bleMessage.getUnitId(), false);
                    final BleMaster protocol = bleConnection.getProtocol();
                    if (!bleMessage.isDefaultValue()) {
                        if (protocol.getTransmissionDelay() != bleMessage.getTransmissionDelay() ||
                                protocol.getResponseDelay() != bleMessage.getResponseDelay() ||
                                protocol.getTimeout() != bleMessage.getTimeout() ||
                                protocol.getDeviceTelegramSize() != bleMessage.getDeviceTelegramSize()) {
                            bleConnection.setProtocolParams(bleMessage.getTimeout(), 
                                bleMessage.getTransmissionDelay(), bleMessage.getResponseDelay(),
                                bleMessage.getDeviceTelegramSize());
                        }
                    }
                    // As for CAN, only a forced reconnect stores the port configuration and
                    // disconnects.
                    if (forceReconnect) {
                        PortConfigurationFile.store(); 
                        protocol.disconnect(); 
                    }
                    // The connection list is stored through ConnectionHandler only when the
                    // protocol reports connected after the steps above.
                    if (protocol.isConnected()) {
                        ConnectionHandler.store();
                    }
                }

                case "Serial" -> {
                    final Util.SerialMessage serialMessage = 
                        (Util.SerialMessage) commMessage;
                    final SerialCommPort serialCommPort = ConnectionHandler.
                        getSerialCommPort(serialMessage.getSerialPort());
                    // Nothing is done, not even storing, when the named serial port does not
                    // exist.
                    if (serialCommPort.portExists()) {
                        if (!serialMessage.isDefaultValue()) {
                            if (serialCommPort.getBaudRate() != serialMessage.getBaudrate() ||
                                    serialCommPort.getDataBits() != serialMessage.getDatabits() ||
                                    serialCommPort.getStopBits() != serialMessage.getStopbits() ||
                                    serialCommPort.getParity() != serialMessage.getParity()) {
                                // The port is closed before new line parameters are applied and
                                // reopened by the check below, so an already open port picks up
                                // the change.
                                serialCommPort.closePort();
                                serialCommPort.setPortParams(serialMessage.getBaudrate(),
                                    serialMessage.getDatabits(), serialMessage.getStopbits(),
                                    serialMessage.getParity(), serialMessage.getTimeout());
                            }
                        }
                        // Opens the port whether it was closed above or was never open.
                        if (!serialCommPort.isOpen()) {
                            serialCommPort.openPort();
                        }
                        final ModbusSerialRTUDeviceConnection serialConnection = ConnectionHandler.
                            addSerialConnection("", 
                            serialCommPort, serialMessage.getUnitId(), true);
                        final ModbusSerialRTUMaster protocol = serialConnection.getProtocol();

                        // This comparison runs even for a default-valued message, so its timing
                        // values are copied whenever they differ, and the update goes through the
                        // port rather than the connection.
                        if (protocol.getTransmissionDelay() != serialMessage.getTransmissionDelay() ||
                                protocol.getResponseDelay() != serialMessage.getResponseDelay() ||
                                protocol.getTimeout() != serialMessage.getTimeout() ||
                                protocol.getDeviceTelegramSize() != serialMessage.getDeviceTelegramSize()) {
                            serialCommPort.setProtocolParams(serialMessage.getTimeout(),
                                serialMessage.getTransmissionDelay(), serialMessage.getResponseDelay(),
                                serialMessage.getDeviceTelegramSize());
                        }
                        // The configuration is stored only when the port exists.
                        PortConfigurationFile.store();
                    }
                }

                case "USB" -> {
                    final Util.UsbMessage usbMessage = (Util.UsbMessage) commMessage;
                    final UsbCommPort usbCommPort = 
                        ConnectionHandler.getUsbCommPort(commMessage.getUnitId());
                    // Timing is first aligned on the port's own protocol before the connection is
                    // added, and this step is skipped for a default-valued message.
                    if (!usbMessage.isDefaultValue() && (usbCommPort.getProtocol().getTransmissionDelay() != 
                            usbMessage.getTransmissionDelay() || 
                            usbCommPort.getProtocol().getResponseDelay() != 
                            usbMessage.getResponseDelay() ||
                            usbCommPort.getProtocol().getTimeout() != usbMessage.getTimeout() ||
                            usbCommPort.getProtocol().getDeviceTelegramSize() != 
                            usbMessage.getDeviceTelegramSize())) {
                        usbCommPort.setProtocolParams(usbMessage.getTimeout(),
                            usbMessage.getTransmissionDelay(), usbMessage.getResponseDelay(),
                            usbMessage.getDeviceTelegramSize());
                    }
                    final ModbusUsbRTUDeviceConnection usbConnection = 
                        ConnectionHandler.addUSBConnection(usbCommPort);
                    final ModbusUsbRTUMaster protocol = usbConnection.getProtocol();
                    // After the connection is added, its master is checked again without the
                    // default-value test, and any difference is again written through the port,
                    // while no configuration is stored for USB.
                    if (protocol.getTransmissionDelay() != usbMessage.getTransmissionDelay() ||
                            protocol.getResponseDelay() != usbMessage.getResponseDelay() ||
                            protocol.getTimeout() != usbMessage.getTimeout() ||
                            protocol.getDeviceTelegramSize() != usbMessage.getDeviceTelegramSize()) {
                        usbCommPort.setProtocolParams(usbMessage.getTimeout(),
                            usbMessage.getTransmissionDelay(), usbMessage.getResponseDelay(),
                            usbMessage.getDeviceTelegramSize());
                    }
                }     
            }
        }     
    }
}
