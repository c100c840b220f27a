/*
 * Shows and edits the settings of one serial port held by a CommPortNode. The constructor builds
 * the widgets, copies the port's baud rate, data bits, stop bits and parity into four combo boxes,
 * and binds the Enabled checkbox to the node's togglePortOpen action and the Update button to this
 * panel's update action. update reads the combos back, turns the parity index into the port's
 * code, applies the parameters to the port and then stores the port configuration file. The port
 * is looked up again through the node each time, not kept in a field.
 */
package gateway.gui.serial;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.PortConfigurationFile;

import javax.swing.ActionMap;

import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.Action;

public class CommPortEditorPanel extends javax.swing.JPanel {

    /**
     * Node whose port this panel edits; set once in the constructor and used again by update to
     * find the port.
     */
    CommPortNode m_node;
    /** Creates new form CommPortEditorPanel */
    public CommPortEditorPanel(CommPortNode node) {
        // Must run first: every combo, button and checkbox used below is created here, and
        // touching them earlier would hit null fields.
        initComponents();

        m_node = node;

        SerialCommPort commport = m_node.getSerialCommPort();
        // Values are matched as strings against the combo items; a value with no matching item,
        // such as a baud rate of 1200, leaves the combo on its earlier selection (the first item,
        // or "2" for stop bits), and update would then write that value back.
        m_jcbBaudRate.setSelectedItem(Integer.toString(commport.getBaudRate()));
        m_jcbDataBits.setSelectedItem(Integer.toString(commport.getDataBits()));
        m_jcbStopBits.setSelectedItem(Integer.toString(commport.getStopBits()));

        // parity code 1 maps to combo index 2 and code 2 to index 1 (combo order: none, even, odd)
        switch (commport.getParity()) {
            case 0:
                m_jcbParity.setSelectedIndex(0);
                break;

            case 1:
                m_jcbParity.setSelectedIndex(2);
                break;

            case 2:
                m_jcbParity.setSelectedIndex(1);
                break;

            default:
                // Any parity code other than 0, 1 or 2 shows as no parity, so pressing Update
                // afterwards writes code 0.
                m_jcbParity.setSelectedIndex(0);
                break;

        }

        // The application context builds action maps from the @Action methods of a class and
        // instance.
        org.jdesktop.application.ApplicationContext context = DesktopApplicationGateway.getApplication().getContext();

        // Action map of the node instance, so the checkbox acts on this node's port; its enabled
        // and selected states follow the node's portExist and portOpen properties.
        ActionMap actionMap = context.getActionMap(m_node.getClass(), m_node);

        m_jckEnabled.setAction(actionMap.get("togglePortOpen"));
        // Set after setAction so the checkbox shows the port's current open state.
        m_jckEnabled.setSelected(commport.isOpen());
        m_jckEnabled.setEnabled(true);

        // A second map, for this panel instance, where update is declared.
        actionMap = context.getActionMap(this.getClass(), this);
        m_jbUpdate.setAction(actionMap.get("update"));

    }

    /**
     * Bound to the Update button in the constructor; runs on the event thread when the button is
     * pressed.
     */
    @Action
    public void update()
    {
        // Each combo holds only numeric strings, so the parse succeeds; for example the item
        // "19200" becomes 19200.
        int intBaudRate = Integer.parseInt(m_jcbBaudRate.getSelectedItem().toString());
        int intDataBits = Integer.parseInt(m_jcbDataBits.getSelectedItem().toString());
        int intStopBits = Integer.parseInt(m_jcbStopBits.getSelectedItem().toString());
        int intParity = 0;

        // Inverse of the constructor's mapping: index 1 (even) gives code 2 and index 2 (odd)
        // gives code 1; no selection (index -1) falls to the default and gives 0.
        switch (m_jcbParity.getSelectedIndex()) {
            case 0:
                intParity = 0;
                break;

            case 1:
                intParity = 2;
                break;

            case 2:
                intParity = 1;
                break;

            default:
                intParity = 0;
                break;
        }

        //set serial port configuration
        SerialCommPort commport = m_node.getSerialCommPort();
        // All four values are applied in one call, and the configuration file is stored only after
        // the port has taken them.
        commport.setPortParams(intBaudRate, intDataBits, intStopBits, intParity, 50);
        PortConfigurationFile.store();

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jpSerialPortSettings = new javax.swing.JPanel();
        m_jcbStopBits = new javax.swing.JComboBox<>();
        jlBaudRate = new javax.swing.JLabel();
        m_jcbBaudRate = new javax.swing.JComboBox<>();
        jlDataBits = new javax.swing.JLabel();
        m_jcbDataBits = new javax.swing.JComboBox<>();
        jlParity = new javax.swing.JLabel();
        m_jcbParity = new javax.swing.JComboBox<>();
        jlStopBits = new javax.swing.JLabel();
        m_jbUpdate = new javax.swing.JButton();
        m_jckEnabled = new javax.swing.JCheckBox();

        // Label texts, the border title and the parity item names come from this class's resource
        // map, so the parity items are localized while their order stays fixed.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(CommPortEditorPanel.class);
        jpSerialPortSettings.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jpSerialPortSettings.border.title"))); // NOI18N

        // Stop bits offer only 1 or 2; index 1 preselects 2 until the constructor picks the port's
        // value.
        m_jcbStopBits.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "1", "2" }));
        m_jcbStopBits.setSelectedIndex(1);

        jlBaudRate.setText(resourceMap.getString("jlBaudRate.text")); // NOI18N

        m_jcbBaudRate.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "256000" }));

        jlDataBits.setText(resourceMap.getString("jlDataBits.text")); // NOI18N

        // Only 8 data bits can be chosen, so any other port value is shown and saved as 8.
        m_jcbDataBits.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "8" }));

        jlParity.setText(resourceMap.getString("jlParity.text")); // NOI18N

        // Item order must stay none, even, odd to match the index mapping in both the constructor
        // and update.
        m_jcbParity.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { resourceMap.getString("NoParity"), resourceMap.getString("Even"), resourceMap.getString("Odd") }));

        jlStopBits.setText(resourceMap.getString("jlStopBits.text")); // NOI18N

        m_jbUpdate.setText("Update");

        javax.swing.GroupLayout jpSerialPortSettingsLayout = new javax.swing.GroupLayout(jpSerialPortSettings);
        jpSerialPortSettings.setLayout(jpSerialPortSettingsLayout);
        jpSerialPortSettingsLayout.setHorizontalGroup(
            jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpSerialPortSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jpSerialPortSettingsLayout.createSequentialGroup()
                        .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jlParity, javax.swing.GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                            .addComponent(jlStopBits, javax.swing.GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                            .addComponent(jlDataBits, javax.swing.GroupLayout.DEFAULT_SIZE, 57, Short.MAX_VALUE)
                            .addComponent(jlBaudRate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(m_jcbDataBits, 0, 79, Short.MAX_VALUE)
                            .addComponent(m_jcbStopBits, 0, 79, Short.MAX_VALUE)
                            .addComponent(m_jcbParity, 0, 79, Short.MAX_VALUE)
                            .addComponent(m_jcbBaudRate, 0, 79, Short.MAX_VALUE)))
                    .addComponent(m_jbUpdate))
                .addContainerGap())
        );

        // Gives the four labels one common width so the combos line up in a single column.
        jpSerialPortSettingsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jlBaudRate, jlDataBits, jlParity, jlStopBits});

        jpSerialPortSettingsLayout.setVerticalGroup(
            jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpSerialPortSettingsLayout.createSequentialGroup()
                .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jlBaudRate)
                    .addComponent(m_jcbBaudRate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(m_jcbDataBits, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jlDataBits))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(m_jcbStopBits, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jlStopBits))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpSerialPortSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(m_jcbParity, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jlParity))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbUpdate))
        );

        m_jckEnabled.setText("Enabled");

        // The outer layout stacks the settings group above the Enabled checkbox; the trailing gap
        // with Short.MAX_VALUE takes up any extra height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jpSerialPortSettings, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(m_jckEnabled))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jpSerialPortSettings, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jckEnabled)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jlBaudRate;
    private javax.swing.JLabel jlDataBits;
    private javax.swing.JLabel jlParity;
    private javax.swing.JLabel jlStopBits;
    private javax.swing.JPanel jpSerialPortSettings;
    private javax.swing.JButton m_jbUpdate;
    /**
     * Raw JComboBox fields; selected items are read back with toString before parsing.
     */
    private javax.swing.JComboBox m_jcbBaudRate;
    private javax.swing.JComboBox m_jcbDataBits;
    private javax.swing.JComboBox m_jcbParity;
    private javax.swing.JComboBox m_jcbStopBits;
    private javax.swing.JCheckBox m_jckEnabled;
    // End of variables declaration//GEN-END:variables

}
