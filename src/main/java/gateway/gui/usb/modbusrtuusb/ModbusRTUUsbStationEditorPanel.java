/*
 * Shows the name and description of one USB Modbus RTU connection in read-only fields. Its Remove
 * and Check buttons run the node's removeConnection and refresh actions. The text is read from the
 * node's connection once in the constructor, and the panel registers no listener. The buttons
 * follow the node's refreshing and enableRefresh properties through the framework's action
 * bindings.
 */
package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;

import java.awt.Component;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class ModbusRTUUsbStationEditorPanel extends JPanel {

    ModbusRTUUsbConnectionNode m_node;

    public ModbusRTUUsbStationEditorPanel(ModbusRTUUsbConnectionNode node) {
        // Creates the components, so it must run before they are filled or bound below.
        initComponents();
        m_node = node;
        // Copied once here; a later change to the description does not update this field.
        m_jtfConnectionDescription.setText(m_node.getConnection().getDescription());
        m_jtfConnectionName.setText(m_node.getConnection().getName());

        // Uses the node's class and instance, so the actions run on this node and are enabled by
        // its properties.
        ActionMap actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(m_node.getClass(), m_node);
        // Remove is disabled while the node is refreshing.
        m_jbRemove.setAction(actionMap.get("removeConnection"));
        // Check starts the node's identification task and is disabled until that task's finish
        // resets the node's refreshing flag.
        m_jbRefresh.setAction(actionMap.get("refresh"));
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        m_jbRefresh = new JButton();
        m_jbRemove = new JButton();
        jLabel1 = new JLabel();
        m_jtfConnectionDescription = new JTextField();
        jLabel2 = new JLabel();
        m_jtfConnectionName = new JTextField();

        m_jbRefresh.setText("Check");

        m_jbRemove.setText("Remove");

        // The two label texts come from this class's resource map.
        ResourceMap resourceMap = Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(ModbusRTUUsbStationEditorPanel.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        // Both text fields are display-only and are never written back to the connection.
        m_jtfConnectionDescription.setEditable(false);

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        m_jtfConnectionName.setEditable(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(m_jtfConnectionDescription, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(m_jtfConnectionName, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbRemove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(89, 89, 89))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbRefresh, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                        .addGap(89, 89, 89))))
        );

        // Remove and Check are given the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {m_jbRefresh, m_jbRemove});

        // The two labels are given the same width, so both text fields start at the same position.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabel1, jLabel2});

        // Top to bottom: description, name, Remove, then Check. The trailing gap takes any extra
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(m_jtfConnectionDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(m_jtfConnectionName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbRemove)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbRefresh)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * All assigned in initComponents and bound or filled in the constructor.
     */
    private JButton m_jbRefresh;
    private JButton m_jbRemove;
    private JTextField m_jtfConnectionDescription;
    private JTextField m_jtfConnectionName;
    private JLabel jLabel1;
    private JLabel jLabel2;
// </editor-fold>

}
