package gateway.gui.serial;

import gateway.DesktopApplicationGateway;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.PropertyChangeSupportNode;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.tree.MutableTreeNode;

import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.Action;

/**
 * @file SerialNode.java
 * @brief Represents the serial port manager for the application
 * @details Shows the serial ports already added by the user
 *
 */
public class SerialNode extends PropertyChangeSupportNode
{
    // Constructor
    public SerialNode()
    {
        super("Serial");
    }

    @Override
    public boolean isLeaf() {
        // Always a branch, so the node keeps its expandable look even when no ports are stored.
        return false;
    }

    @Override
    public void setParent(MutableTreeNode newParent)
    {
        super.setParent(newParent);
        // The children are rebuilt each time the node is attached, and the clear comes first, so
        // attaching again does not duplicate port nodes.
        loadPorts();
    }

    /**
     * Loads all the stored serial ports
     */
    private void loadPorts() {
        removeAllChildren();
        for (SerialCommPort port : ConnectionHandler.SERIAL_PORTS) {
            addPort(port);
        }
    }

    /**
     * Adds a port to the list and ensures the ordering
     * @param p Port to Add
     */
    public void addPort(SerialCommPort p) {
        // The new node is appended and then the whole list is sorted by plain string compare, so
        // for example COM10 sorts before COM2.
        insert(new CommPortNode(p.getPortName()),getChildCount());

        //Sort the list
        children.sort((o1, o2) -> ((CommPortNode)o1).getUserObject().toString().compareTo(((CommPortNode)o2).getUserObject().toString()));
    }

    /**
     * Shows the serial port selection dialog
     */
    @Action
    public void showPortSelection()
    {
        JFrame mainFrame = DesktopApplicationGateway.getApplication().getMainFrame();
        // True makes the dialog modal, so the main frame takes no input until it is closed.
        JDialog dialog = new CommPortSelectionDialog(mainFrame, true);
        dialog.setLocationRelativeTo(mainFrame);
        DesktopApplicationGateway.getApplication().show(dialog);
    }
}
