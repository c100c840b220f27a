/*
 * Tree node for one serial port, named by the port string, whose bound properties portExist and
 * portOpen drive the togglePortOpen action's enabled and selected states. If the serial loader has
 * not loaded the port yet, the node registers as a listener and marks the port missing until
 * serialLoaded reports it. Each node gets a ModbusRTUSerialNode child.
 */
package gateway.gui.serial;

import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.tree.PropertyChangeSupportNode;

import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.Action;

public class CommPortNode extends PropertyChangeSupportNode implements ConnectionHandler.SerialLoaderListener{

    public CommPortNode(String strPortName)
    {
        super(strPortName);

        if (!ConnectionHandler.SerialLoader.isPortLoaded(strPortName)){
            ConnectionHandler.SerialLoader.addListener(strPortName, this);
            this.setPortExist(false);
        }else{
            this.setPortExist(this.getSerialCommPort().portExists());
        }

        this.setPortOpen(this.getSerialCommPort().isOpen());

        this.add(new ModbusRTUSerialNode());
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    public SerialCommPort getSerialCommPort()
    {
        // Looked up by the node's string form on every call; nothing is cached.
        return ConnectionHandler.getSerialCommPort(this.toString());
    }

    @Action (enabledProperty = "portExist",
             selectedProperty = "portOpen")
    public void togglePortOpen()
    {
        SerialCommPort commport = this.getSerialCommPort();

        // portOpen already holds the state requested through the action's selected binding;
        // afterwards it is reset from the port, so a failed open or close shows.
        if (portOpen)
            commport.openPort();
        else
            commport.closePort();

        this.setPortOpen(commport.isOpen());
    }

    private boolean portOpen = true;

    public boolean isPortOpen() {
        return portOpen;
    }

    public void setPortOpen(boolean b) {
        boolean old = isPortOpen();
        // Fires only on a real change, so repeated equal sets notify no one.
        if (old != b) {
            this.portOpen = b;
            firePropertyChange("portOpen", old, isPortOpen());
        }
    }

    private boolean portExist = true;

    public boolean isPortExist() {
        return portExist;
    }

    public void setPortExist(boolean b) {
        boolean old = isPortExist();
        if (old != b){
        this.portExist = b;
            firePropertyChange("portExist", old, isPortExist());
        }
    }

    @Override
    public void serialLoaded(String strPort)
    {
        // The case-insensitive match ignores load events for other ports.
        if (strPort.equalsIgnoreCase(this.toString())){
            this.setPortExist(this.getSerialCommPort().portExists());
        }
    }
}
