/*
 * Represents one Modbus RTU device connection under a serial port in the tree, and lets the user
 * refresh its description from the device. When attached, it listens to the port node two levels
 * up for "portOpen" changes. Each change flows through setPortOpen into refreshActions, which
 * updates the bound "enableRefresh" property that enables or disables the refresh action. Refresh
 * runs device identification for the single address parsed from the node's text. When the task
 * finishes, it may update the stored description on the event thread.
 */
package gateway.gui.serial.modbusrtuserial;

import gateway.DesktopApplicationGateway;
import gateway.DesktopApplicationGatewayView;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.serial.CommPortNode;
import gateway.gui.tree.ConnectionNode;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.tree.MutableTreeNode;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

/**
 * ModbusRTUSerialConnectionNode.java
 *
 * Node representing the connection
 */
public class ModbusRTUSerialConnectionNode extends ConnectionNode implements PropertyChangeListener
{
    /**
     * Constructor
     *
     * @param name        of the client
     * @param description of the client
     */
    public ModbusRTUSerialConnectionNode(String name, String description) {
        super(name, description);
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        // The grandparent must be a CommPortNode, and the cast fails otherwise; a null parent
        // means detachment, so nothing is registered or read.
        super.setParent(newParent);

        if (newParent != null) {
            ((CommPortNode)newParent.getParent()).addPropertyChangeListener(this);

            // Syncs the initial state, because the listener only reports later changes.
            this.setPortOpen(((CommPortNode)newParent.getParent()).getSerialCommPort().isOpen());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Other property events from the port node are ignored.
        if (evt.getPropertyName().equals("portOpen")) {
            this.setPortOpen((Boolean)evt.getNewValue());
        }
    }

    public int getAddress() {
        // Takes the text between the first and second "@" as a decimal address, for example
        // "Drive@12" gives 12; the text must contain "@" followed by digits.
        return Integer.parseInt(this.toString().split("@")[1]);
    }

    @Action
    public void removeConnection() {
        ((CommPortNode)getParent().getParent()).removePropertyChangeListener(this);
        // The listener is removed first, while getParent().getParent() still reaches the port
        // node.
        ConnectionHandler.removeConnection(getConnection());
    }

    @Action(enabledProperty = "enableRefresh", block = Task.BlockingScope.APPLICATION)
    public Task refresh()
    {
        // Cleared only in RefreshTask.finished, so it stays true for the whole run of the task.
        this.setRefreshing(true);

        return new RefreshTask();
    }

    class RefreshTask extends ModbusSerialRTUDeviceIdentification {
        private String strIdentification = null;
        private RefreshTask() {
            // The start and end addresses are the same, so only this node's address is queried.
            super(((ModbusRTUSerialNode)ModbusRTUSerialConnectionNode.this.getParent()).getProtocol(), ModbusRTUSerialConnectionNode.this.getAddress(), ModbusRTUSerialConnectionNode.this.getAddress(), true);
        }

        @Override
        protected void deviceIdentified(int intAddress, String strIdentification) {
            super.deviceIdentified(intAddress, strIdentification);
            // Stays null unless a device answers, and finished then leaves the description
            // untouched.
            this.strIdentification = strIdentification;
        }

        @Override
        protected void finished()
        {
            super.finished();
            // Dialogs and tree updates must run on the Swing event thread, not the task thread.
            EventQueue.invokeLater(() -> {
                if (strIdentification != null) {
                    int intAddress = m_intStartingAddress;

                    if (!strIdentification.equals(ModbusRTUSerialConnectionNode.this.getConnection().getDescription())) {
                        // Defaults to yes, so an empty or null current description is replaced
                        // without asking.
                        int answer = JOptionPane.YES_OPTION;
                        ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusRTUSerialConnectionNode.class);

                        // Ask before replacing an existing description
                        if (ModbusRTUSerialConnectionNode.this.getConnection().getDescription() != null && ModbusRTUSerialConnectionNode.this.getConnection().getDescription().length() != 0) {
                            answer = JOptionPane.showConfirmDialog(DesktopApplicationGateway.getApplication().getMainFrame(),
                                    resourceMap.getString("Change", client.getProtocol().getPortName(), intAddress,
                                            ModbusRTUSerialConnectionNode.this.getConnection().getDescription(), strIdentification),
                                    resourceMap.getParent().getString("Application.title"),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        }

                        if (answer == JOptionPane.YES_OPTION) {
                            ModbusRTUSerialConnectionNode.this.getConnection().setDescription(strIdentification);

                            ((DesktopApplicationGatewayView)DesktopApplicationGateway.getApplication().getMainView()).refreshMainPanel();
                            // Persists the new description; it is skipped when the user answers
                            // no.
                            ConnectionHandler.store();
                        }
                    }
                }
                // Runs in every case, including when nothing was identified, so the refreshing
                // state is always cleared.
                ModbusRTUSerialConnectionNode.this.setRefreshing(false);
            });
        }
    }

    private void refreshActions() {
        setEnableRefresh();
    }

    private boolean enableRefresh = true;

    public boolean isEnableRefresh() {
        return enableRefresh;
    }

    public void setEnableRefresh(boolean b) {
        boolean old = isEnableRefresh();

        if (old != b) {
            enableRefresh = b;

            // The event fires only on a real change, and the framework uses it to enable or
            // disable refresh through enabledProperty.
            firePropertyChange("enableRefresh", old, isEnableRefresh());
        }
    }

    public void setEnableRefresh() {
        // Refresh is allowed exactly when the serial port is open.
        this.setEnableRefresh(this.portOpen);
    }

    private boolean refreshing = false;

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean b) {
        if (this.refreshing != b) {
            this.refreshing = b;

            refreshActions();
        }
    }

    /**
     * Starts true until setParent reads the real port state.
     */
    boolean portOpen = true;

    private void setPortOpen(boolean b)
    {
        if (this.portOpen != b)
        {
            this.portOpen = b;
            refreshActions();
        }
    }
}
