/*
 * A tree node for one Ethernet port, labelled host:port. Its children are ModbusTCPConnectionNode
 * entries for the Modbus TCP device connections registered on that host and port. Setting a parent
 * reloads those children from TargetDeviceConnectionManager. addConnection and remove keep the
 * children in order and refresh two bound flags, enableAdd and enableRemove, that the framework
 * reads to enable showAddConnection and removePort.
 */
package gateway.gui.eth;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.PropertyChangeSupportNode;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;

import org.jdesktop.application.Action;

public class EthPortNode extends PropertyChangeSupportNode {

    /**
     * @param strHostName userObject Ethernet Port name
     * @param intPort Ethernet port number
     */
    public EthPortNode(String strHostName, int intPort) {
        // The label is the key that the editor panel and loadConnections match against, so its
        // form must stay host:port.
        super(strHostName + ":" + intPort);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);
        // Each time the node is attached to a parent, its children are rebuilt from the current
        // device connections.
        loadConnections();
        refreshActions();
    }

    private void loadConnections(){
        removeAllChildren();
        // Every registered device is examined; devices that are not Modbus TCP fail the cast and
        // are skipped by the empty catch.
        TargetDeviceConnectionManager.getTargetDevices().forEach((connection) -> {

            try {
                ModbusTCPDeviceConnection modbusTCPDeviceConnection = (ModbusTCPDeviceConnection)connection;
            String strHost = modbusTCPDeviceConnection.getProtocol().getHostAddress() + ":" + modbusTCPDeviceConnection.getProtocol().getPortNumber();

            // Case-insensitive match against this node's host:port label.
            if(strHost.equalsIgnoreCase(toString())){
                addConnection(modbusTCPDeviceConnection);
            }
            } catch (ClassCastException e) {}

        });
    }
    
    public void addConnection(ModbusTCPDeviceConnection connection){
        // Appended first and then sorted, so children end up in ascending unit ID order whatever
        // order they arrive in.
        insert(new ModbusTCPConnectionNode(connection.getName(), connection.getDescription()), getChildCount());
        // Sort clients by unit ID
        children.sort((TreeNode o1, TreeNode o2) -> {
            // The cast assumes every child is a ModbusTCPConnectionNode.
            return Integer.compare(((ModbusTCPConnectionNode)o1).getUnitID(), ((ModbusTCPConnectionNode)o2).getUnitID());
        });
        refreshActions();

    }


    @Override
    public void remove(int childIndex) {
        super.remove(childIndex);
        // Refreshing after a removal lets Remove become enabled once the last child is gone.
        refreshActions();

    }

    @Action(enabledProperty="enableAdd")
    public void showAddConnection() {
        // Every call builds a new dialog.
        JFrame mainFrame = DesktopApplicationGateway.getApplication().getMainFrame();
        // The dialog receives this node so it can add connections here.
        JDialog dialog = new ModbusTCPAddDialog(mainFrame, this);
        dialog.setLocationRelativeTo(mainFrame);
        DesktopApplicationGateway.getApplication().show(dialog);
        refreshActions();
    }

    @Action(enabledProperty="enableRemove")
    public void removePort(){
        // "host:502" splits into host "host" and port 502.
        String strHostName = toString().split(":")[0];
        int intPort = Integer.parseInt(toString().split(":")[1]);
        // Drops the port from the handler and saves the configuration straight away.
        ConnectionHandler.removeEthCommPort(strHostName, intPort);
        PortConfigurationFile.store();
    }

    private void refreshActions() {
        setEnableAdd();
        setEnableRemove();
    }

    private boolean enableAdd = false;

    public boolean isEnableAdd() {
        return enableAdd;
    }

    public void setEnableAdd(boolean b) {
        boolean old = isEnableAdd();
        // The event fires only on a real change, and the framework's enabled state for the bound
        // action follows it.
        if (old != b) {
            enableAdd = b;
            firePropertyChange("enableAdd", old, isEnableAdd());
        }
    }

    public void setEnableAdd(){
        // Add stays enabled up to 255 children; the 256th connection disables it.
        setEnableAdd(getChildCount() <= 255);
    }

    private boolean enableRemove = false;

    public boolean isEnableRemove() {
        return enableRemove;
    }

    public void setEnableRemove(boolean b) {
        boolean old = isEnableRemove();
        if (old != b) {
            enableRemove = b;
            firePropertyChange("enableRemove", old, isEnableRemove());
        }
    }

    public void setEnableRemove(){
        // Remove is enabled only while the port has no connections.
        setEnableRemove(getChildCount() == 0);
    }

    

}
