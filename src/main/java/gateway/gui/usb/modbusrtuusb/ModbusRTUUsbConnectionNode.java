/*
 * Shows one USB Modbus RTU connection as a tree node that can remove that connection or identify
 * the attached device again. refresh sets the refreshing flag, which fires a change and, through
 * refreshActions, clears enableRefresh. It then gives the framework a RefreshTask built on the
 * port's protocol. When the task ends, the identification it captured is compared with the stored
 * description on the event thread, confirmed by the user if a description exists, and saved. The
 * refreshing flag is then cleared, which enables both actions again.
 */
package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;
import gateway.DesktopApplicationGatewayView;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.ConnectionNode;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

public class ModbusRTUUsbConnectionNode extends ConnectionNode {

    public ModbusRTUUsbConnectionNode(String name, String description) {
        super(name, description);
    }

    /**
     * Parses the text after the first '@' of the connection name, so "USB@3" gives 3. With no '@',
     * indexOf returns -1 and the whole name is parsed; a non-numeric remainder throws
     * NumberFormatException.
     */
    public int getDeviceNumber() {
        String connectionName = getConnection().getName();

        // Extrai o número após o @
        return Integer.valueOf(connectionName.substring(connectionName.indexOf('@') + 1));
    }

    /**
     * Bound to the refreshing property, so remove is disabled for as long as an identification
     * runs.
     */
    @Action(disabledProperty = "refreshing")
    public void removeConnection() {
        ConnectionHandler.removeConnection(getConnection());
    }

    /**
     * The framework runs the returned task and blocks the whole application while it runs. The
     * action is disabled whenever enableRefresh is false.
     */
    @Action(enabledProperty = "enableRefresh", block = Task.BlockingScope.APPLICATION)
    public Task refresh() {
        // Set before the task is created: it disables remove and, through refreshActions, refresh
        // itself. Only the runnable queued from finished sets it back.
        setRefreshing(true);

        return new RefreshTask();
    }

    private void refreshActions() {
        // Reconfigura todas as ações para corresponder ao estado
        setEnableRefresh();
    }

//###################### PROPRIEDADES ###################################
    private boolean enableRefresh = true;

    public boolean isEnableRefresh() {
        return enableRefresh;
    }

    public void setEnableRefresh(boolean enable) {
        boolean old = isEnableRefresh();

        // Fires only on a real change, so calling again with the same value sends no event.
        if (old != enable) {
            enableRefresh = enable;
            firePropertyChange("enableRefresh", old, isEnableRefresh());
        }
    }

    /**
     * This form enables refresh while no refresh runs. It runs on every refreshing change.
     */
    public void setEnableRefresh() {
        setEnableRefresh(!isRefreshing());
    }

    private boolean refreshing = false;

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean value) {
        // The guard makes the fired old value exactly !value, and refreshActions then recomputes
        // enableRefresh from the new flag.
        if (refreshing != value) {
            refreshing = value;
            // Remove is bound to this property (disabledProperty), so it must hear the change.
            firePropertyChange("refreshing", !value, value);
            refreshActions();
        }
    }

//################## INTERNAL TASKS ##################################

    class RefreshTask extends ModbusUsbRTUDeviceIdentification {

        private String strIdentification = null;

        private RefreshTask() {
            // The protocol is looked up once, from the device number parsed out of the connection
            // name when the task is built.
            super(ConnectionHandler.getUsbCommPort(getDeviceNumber()).getProtocol());
        }

        @Override
        protected void deviceIdentified(String strIdentification) {
            super.deviceIdentified(strIdentification);
            // Stays null if deviceIdentified is never called, and then finished leaves the
            // description unchanged.
            this.strIdentification = strIdentification;
        }

        @Override
        protected void finished() {
            super.finished();
            // Queues the comparison, the dialog, the save and the flag reset as one runnable on
            // the event dispatch thread.
            EventQueue.invokeLater(() -> {
                if (strIdentification != null && !strIdentification.equals(getConnection().getDescription())) {
                    ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusRTUUsbConnectionNode.class);

                    // When the current description is null or empty, the new identification is
                    // applied without asking.
                    int answer = JOptionPane.YES_OPTION;

                    if (getConnection().getDescription() != null && getConnection().getDescription().length() != 0) {
                        // The Change message is formatted with the old description and then the
                        // new identification; the title comes from the parent resource map.
                        answer = JOptionPane.showConfirmDialog(DesktopApplicationGateway.getApplication().getMainFrame(),
                                resourceMap.getString("Change", getConnection().getDescription(), strIdentification),
                                resourceMap.getParent().getString("Application.title"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                    }

                    if (answer == JOptionPane.YES_OPTION) {
                        // The description is set before the main panel redraw and
                        // ConnectionHandler.store, so both see the new value.
                        getConnection().setDescription(strIdentification);
                        ((DesktopApplicationGatewayView) DesktopApplicationGateway.getApplication().getMainView()).refreshMainPanel();
                        ConnectionHandler.store();
                    }

                }
                // Runs after any dialog has closed, whether or not the description changed. It
                // sets enableRefresh back to true and enables remove again.
                setRefreshing(false);
            });
        }

    }

}
