package gateway.gui.eth;

import gateway.DesktopApplicationGateway;
import gateway.DesktopApplicationGatewayView;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.ConnectionNode;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.weg.wcomm.modbus.ModbusHelper;
import net.weg.wcomm.modbus.NegativeConfirmationException;
import net.weg.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.weg.wcomm.modbus.exception.ModbusUnexpectedResponseException;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.tcp.client.ModbusTCPMaster;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

/**
 * Tree node of one Modbus TCP connection, labelled "@unitId" under its "host:port" node.
 */
public class ModbusTCPConnectionNode extends ConnectionNode {

    public ModbusTCPConnectionNode(String name, String description) {
        super(name, description);
    }

    /**
     * The label is one prefix character followed by the unit ID, so "@5" gives 5.
     */
    public int getUnitID() {
        return Integer.parseInt(toString().substring(1));
    }

    @Action
    public void removeConnection() {
        // The connection handler stores the file and removes this node through the tree model.
        ConnectionHandler.removeConnection(getConnection());
    }

    /**
     * Reads the device identification in the background, blocking the application until it
     * ends. Refreshing is set now and cleared when the task finishes.
     */
    @Action(enabledProperty = "enableRefresh", block = Task.BlockingScope.APPLICATION)
    public Task refresh() {
        setRefreshing(true);

        return new RefreshTask();
    }

    private void refreshActions() {
        setEnableRefresh();
    }

//###################### PROPERTIES ###################################
    private boolean enableRefresh = true;

    public boolean isEnableRefresh() {
        return enableRefresh;
    }

    public void setEnableRefresh(boolean enable) {
        boolean old = isEnableRefresh();

        // Listeners are notified only on an actual change.
        if (old != enable) {
            enableRefresh = enable;
            firePropertyChange("enableRefresh", old, isEnableRefresh());
        }
    }

    /**
     * Nothing disables a TCP refresh, so this always enables it.
     */
    public void setEnableRefresh() {
        setEnableRefresh(true);
    }

    private boolean refreshing = false;

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean value) {
        if (refreshing != value) {
            refreshing = value;
            refreshActions();
        }
    }

//################## INTERNAL TASKS ##################################

    class RefreshTask extends Task<Object, Void> {

        private final ModbusHelper client;
        private final ModbusTCPMaster master;
        private final int intUnitID;
        private final String strPort;
        private String strIdentification = null;

        private RefreshTask() {
            super(DesktopApplicationGateway.getApplication());
            // The master is the one of this connection's Ethernet port, shared by the connections
            // on that port.
            master = ((ModbusTCPDeviceConnection) getConnection()).getProtocol();
            client = new ModbusHelper(master);
            intUnitID = getUnitID();
            strPort = getParent().toString();
        }

        @Override
        protected Object doInBackground() {
            ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusTCPConnectionNode.class);
            setMessage(resourceMap.getString("Identifying", strPort, intUnitID));

            String[] identification = null;
            // The unit change and the read are made under the master's lock, so no other request
            // on this port retargets the unit in between.
            synchronized (master) {
                master.setCurrentSlaveAddress(intUnitID);
                try {
                    identification = client.readBasicDeviceIdentification();
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
                    Logger.getLogger(ModbusTCPConnectionNode.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            setProgress(100);

            if (identification != null) {
                strIdentification = Arrays.toString(identification);
                setMessage(resourceMap.getString("Identified", strPort, intUnitID, strIdentification));
            } else {
                setMessage(resourceMap.getString("NotIdentified", strPort, intUnitID));
            }
            return null;
        }

        @Override
        protected void finished() {
            super.finished();
            // The dialog and the tree update are queued onto the event thread.
            EventQueue.invokeLater(() -> {
                if (strIdentification != null && !strIdentification.equals(getConnection().getDescription())) {
                    ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusTCPConnectionNode.class);

                    // An empty description is replaced without asking.
                    int answer = JOptionPane.YES_OPTION;

                    if (getConnection().getDescription() != null && getConnection().getDescription().length() != 0) {
                        answer = JOptionPane.showConfirmDialog(DesktopApplicationGateway.getApplication().getMainFrame(),
                                resourceMap.getString("Change", strPort, intUnitID, getConnection().getDescription(), strIdentification),
                                resourceMap.getParent().getString("Application.title"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                    }

                    if (answer == JOptionPane.YES_OPTION) {
                        getConnection().setDescription(strIdentification);
                        ((DesktopApplicationGatewayView) DesktopApplicationGateway.getApplication().getMainView()).refreshMainPanel();
                        ConnectionHandler.store();
                    }
                }
                // Every path ends the refresh.
                setRefreshing(false);
            });
        }
    }
}
