/*
 * Tree node, labelled Modbus-RTU, that sits under a serial port node and lists one child per
 * Modbus RTU device connection on that port, sorted by address. Attaching it to a parent rebuilds
 * the children from the connection manager and subscribes to the parent's portOpen events. Until
 * that port's serial loader has finished, the node also waits for serialLoaded. The enableAdd
 * property is recomputed from the port state and the child count, and it drives the enabled state
 * of the showAddConnection action that opens the add dialog.
 */
package gateway.gui.serial.modbusrtuserial;

import gateway.DesktopApplicationGateway;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.serial.CommPortNode;
import gateway.gui.tree.PropertyChangeSupportNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.tree.MutableTreeNode;

import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

import org.jdesktop.application.Action;

public class ModbusRTUSerialNode extends PropertyChangeSupportNode implements PropertyChangeListener, ConnectionHandler.SerialLoaderListener
{

    /**
     * Creates a new instance of ModbusRTUSerialNode
     */
    public ModbusRTUSerialNode()
    {
        super("Modbus-RTU");
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    @Override
    public void setParent(MutableTreeNode newParent)
    {
        // The parent must be a CommPortNode. Children are rebuilt from the connection manager each
        // time the parent is set. The old parent's events stop here, and a null parent only
        // detaches the node.
        if (parent != null)
        {
            ((CommPortNode)parent).removePropertyChangeListener(this);
        }
        // super.setParent must come first, because loadConnections reads the new parent's name
        // through the parent field.
        super.setParent(newParent);
        if (newParent == null)
        {
            return;
        }
        ((CommPortNode)newParent).addPropertyChangeListener(this);
        loadConnections();
        refreshActions();
        setPortOpen(((CommPortNode)newParent).isPortOpen());
        // While the port's connections are still loading, Add is forced off after the refresh
        // above. It comes back on only when serialLoaded refreshes it.
        if (!ConnectionHandler.SerialLoader.isPortLoaded(newParent.toString()))
        {
            ConnectionHandler.SerialLoader.addListener(newParent.toString(), this);
            setEnableAdd(false);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals("portOpen"))
        {
            // portOpen events carry a Boolean; a change re-evaluates whether Add is allowed.
            setPortOpen((Boolean) evt.getNewValue());
        }
    }

    @Override
    public void remove(int childIndex)
    {
        // Removing a child can bring the count back under the cap, so Add is re-evaluated.
        super.remove(childIndex);
        refreshActions();
    }

    private void loadConnections()
    {
        //remove all children
        removeAllChildren();

        //add all serial RTU connections that use this node's port
        TargetDeviceConnectionManager.getTargetDevices().forEach((connection) ->
        {
            try
            {
                // Connections of other types fail the cast and are skipped by the empty catch; the
                // port name is matched against the parent's label ignoring case.
                ModbusSerialRTUDeviceConnection modbusSerialRTUDeviceConnection = (ModbusSerialRTUDeviceConnection) connection;
                if (modbusSerialRTUDeviceConnection.getProtocol().getPortName().equalsIgnoreCase(parent.toString()))
                {
                    addConnection(modbusSerialRTUDeviceConnection);
                }
            }
            catch (ClassCastException e)
            {
            }
        });
    }

    public void addConnection(ModbusSerialRTUDeviceConnection connection)
    {
        // The new node goes to the end and the whole child list is then re-sorted by ascending
        // address, so the order does not depend on the order in which connections arrive.
        insert(new ModbusRTUSerialConnectionNode(connection.getName(), connection.getDescription()), getChildCount());
        //sort by address
        children.sort((connection1, connection2) -> Integer.compare(((ModbusRTUSerialConnectionNode) connection1).getAddress(), ((ModbusRTUSerialConnectionNode) connection2).getAddress()));
    }

    public ModbusSerialRTUMaster getProtocol()
    {
        // Requires the node to be attached under a CommPortNode.
        return ((CommPortNode) getParent()).getSerialCommPort().getProtocol();
    }

    @Action(enabledProperty = "enableAdd")
    public void showAddConnection()
    {
        // create dialog
        JFrame mainFrame = DesktopApplicationGateway.getApplication().getMainFrame();
        JDialog dialog = new ModbusRTUSerialAddDialog(mainFrame, this);
        dialog.setLocationRelativeTo(mainFrame);

        DesktopApplicationGateway.getApplication().show(dialog);
        // Re-evaluates enableAdd once show returns, so the cap reflects any connection added.
        refreshActions();
    }

    private void refreshActions()
    {
        setEnableAdd();
    }
    private boolean enableAdd = false;

    public boolean isEnableAdd()
    {
        return enableAdd;
    }

    public void setEnableAdd(boolean enable)
    {
        boolean old = isEnableAdd();
        if (old != enable)
        {
            this.enableAdd = enable;
            // Fires only on a real change; the framework listens for enableAdd to enable or
            // disable the Add action.
            firePropertyChange("enableAdd", old, isEnableAdd());
        }
    }

    public void setEnableAdd()
    {
        // Caps the list at 247 connections, the number of Modbus RTU slave addresses 1..247, on an
        // open port.
        setEnableAdd(portOpen && getChildCount() < 247);
    }
    /**
     * Starts true, so until the parent reports otherwise, Add depends only on the child count.
     */
    boolean portOpen = true;

    private void setPortOpen(boolean open)
    {
        if (portOpen != open)
        {
            portOpen = open;
            refreshActions();
        }
    }

    @Override
    public void serialLoaded(String strPort)
    {
        // The loader notifies per port name; other ports' events, and any after the node was
        // detached, are ignored.
        if (getParent() != null && strPort.equalsIgnoreCase(getParent().toString()))
        {
            refreshActions();
        }
    }
}
