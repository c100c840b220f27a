/*
 * Shows one Modbus RTU device connection as read-only name and description fields, with Remove and
 * Check buttons. The constructor fills the fields once from the node's connection. It binds the
 * buttons to the node's removeConnection and refresh actions through the application framework's
 * action map, so the work behind those buttons belongs to the connection node. initComponents only
 * builds the labels, fields and layout.
 */
package gateway.gui.serial.modbusrtuserial;

import gateway.DesktopApplicationGateway;

import javax.swing.ActionMap;

public class ModbusRTUSerialStationEditorPanel extends javax.swing.JPanel
{

    /**
     * Creates new form ModbusRTUSerialStationEditorPanel
     * @param node
     */
    public ModbusRTUSerialStationEditorPanel(ModbusRTUSerialConnectionNode node)
    {
        // Must run first, because it creates the fields and buttons that the constructor then
        // fills and binds.
        initComponents();

        m_node = node;

        // Values are copied once at construction, and nothing in this class updates them later.
        m_jtfConnectionDescription.setText(m_node.getConnection().getDescription());
        m_jtfConnectionName.setText(m_node.getConnection().getName());

        // The map is built for the node's class, so its keys name @Action methods on the
        // connection node, not on this panel.
        ActionMap actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(m_node.getClass(), m_node);

        // setAction replaces the Remove and Check texts set in initComponents with the actions'
        // own names and lets each action control its button's enabled state.
        m_jbRemove.setAction(actionMap.get("removeConnection"));
        m_jbRefresh.setAction(actionMap.get("refresh"));


    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        m_jbRefresh = new javax.swing.JButton();
        m_jbRemove = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        m_jtfConnectionDescription = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        m_jtfConnectionName = new javax.swing.JTextField();

        m_jbRefresh.setText("Check");
        m_jbRemove.setText("Remove");

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(ModbusRTUSerialStationEditorPanel.class);
        // Label texts come from this class's resource map.
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N

        // Non-editable, so the panel only displays the connection.
        m_jtfConnectionDescription.setEditable(false);

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N

        m_jtfConnectionName.setEditable(false);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Each label comes before its field, the fields prefer a width of 88, and each button has
        // a fixed gap of 89 on its right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(m_jtfConnectionDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(m_jtfConnectionName, javax.swing.GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbRemove, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(89, 89, 89))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbRefresh, javax.swing.GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                        .addGap(89, 89, 89))))
        );

        // The two buttons share one width and the two labels share another, so the fields line up.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {m_jbRefresh, m_jbRemove});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jLabel1, jLabel2});

        // Rows stack as description, name, Remove, then Check, with the spare height at the
        // bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(m_jtfConnectionDescription, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(m_jtfConnectionName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbRemove)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbRefresh)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JButton m_jbRefresh;
    private javax.swing.JButton m_jbRemove;
    private javax.swing.JTextField m_jtfConnectionDescription;
    private javax.swing.JTextField m_jtfConnectionName;
    // End of variables declaration//GEN-END:variables
    ModbusRTUSerialConnectionNode m_node;
}
