/*
 * Edits the timing parameters of the serial port that owns a Modbus RTU node: timeout,
 * transmission delay and response delay. The constructor reads the current values from the parent
 * port node's SerialCommPort and puts each one into a formatted integer field with its own range.
 * It also binds the Apply button to updateParameters and the Add button to the node's
 * showAddConnection action. All three fields share one validation flow: leaving a field or
 * pressing Enter runs FormattedTextFieldVerifier, which commits a valid entry or asks the user to
 * edit or revert an out-of-range one. updateParameters then writes the committed values back to
 * the port and stores the port configuration.
 */
package gateway.gui.serial.modbusrtuserial;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.PortConfigurationFile;
import gateway.gui.serial.CommPortNode;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;

public class ModbusRTUSerialEditorPanel extends JPanel
{

    /**
     * Creates new form ModbusRTUSerialEditorPanel
     *
     * @param node
     */
    public ModbusRTUSerialEditorPanel(ModbusRTUSerialNode node)
    {
        // initComponents must run first, because it creates every field and button that the rest
        // of the constructor configures, and they are null until then.
        initComponents();

        m_node = node;

        // The node must already be attached under a CommPortNode, because the panel reaches the
        // port through the node's parent; a detached node or another parent type fails here with
        // an exception before any field is set up.
        SerialCommPort commport = ((CommPortNode) m_node.getParent()).getSerialCommPort();

        // The three current settings seed the fields, so the panel opens showing what the port
        // uses now.
        int intTimeout = commport.getTimeout();
        int intTransmissionDelay = commport.getTransmissionDelay();
        int intResponseDelay = commport.getResponseDelay();

        // One shared integer format with no fraction digits and no grouping, so 20000 is shown
        // without a separator. Each field wraps this format in its own NumberFormatter so that it
        // can carry its own bounds.
        NumberFormat nfFormat = NumberFormat.getIntegerInstance();
        nfFormat.setMaximumFractionDigits(0);
        nfFormat.setMinimumFractionDigits(0);
        nfFormat.setGroupingUsed(false);

        //
        // jftfTimeout
        //
        NumberFormatter nfrTimeout = new NumberFormatter(nfFormat);
        // Timeout accepts 10 to 20000; an entry such as 5 or 25000 makes isEditValid false, which
        // sends the verifier to the edit-or-revert dialog.
        nfrTimeout.setMinimum(10);
        nfrTimeout.setMaximum(20000);

        jftfTimeout.setFormatterFactory(new DefaultFormatterFactory(nfrTimeout));
        jftfTimeout.setValue(intTimeout);
        jftfTimeout.setHorizontalAlignment(JFormattedTextField.LEADING);
        // PERSIST leaves an uncommitted edit in the text when focus goes, neither committing nor
        // reverting it, so the outcome is decided by the verifier alone.
        jftfTimeout.setFocusLostBehavior(JFormattedTextField.PERSIST);
        // Takes the default label font so the field text matches the labels beside it.
        jftfTimeout.setFont(new JLabel().getFont());
        // Enter is rebound to CheckAction, so pressing it runs the same verify, commit or ask flow
        // as leaving the field.
        jftfTimeout.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfTimeout.getActionMap().put("check", new CheckAction());
        // The verifier runs when focus tries to leave the field; a false result keeps focus here.
        jftfTimeout.setInputVerifier(new FormattedTextFieldVerifier());

        //
        // jftfTransmissionDelay
        //
        NumberFormatter nfrTransmissionDelay = new NumberFormatter(nfFormat);
        // Both delays accept 0 to 20000, so unlike the timeout a value of 0 is allowed.
        nfrTransmissionDelay.setMinimum(0);
        nfrTransmissionDelay.setMaximum(20000);

        jftfTransmissionDelay.setFormatterFactory(new DefaultFormatterFactory(nfrTransmissionDelay));
        jftfTransmissionDelay.setValue(intTransmissionDelay);
        jftfTransmissionDelay.setHorizontalAlignment(JFormattedTextField.LEADING);
        jftfTransmissionDelay.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfTransmissionDelay.setFont(new JLabel().getFont());
        jftfTransmissionDelay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfTransmissionDelay.getActionMap().put("check", new CheckAction());
        jftfTransmissionDelay.setInputVerifier(new FormattedTextFieldVerifier());

        //
        // jftfResponseDelay
        //
        NumberFormatter nfrResponseDelay = new NumberFormatter(nfFormat);
        nfrResponseDelay.setMinimum(0);
        nfrResponseDelay.setMaximum(20000);

        jftfResponseDelay.setFormatterFactory(new DefaultFormatterFactory(nfrResponseDelay));
        jftfResponseDelay.setValue(intResponseDelay);
        jftfResponseDelay.setHorizontalAlignment(JFormattedTextField.LEADING);
        jftfResponseDelay.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfResponseDelay.setFont(new JLabel().getFont());
        jftfResponseDelay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfResponseDelay.getActionMap().put("check", new CheckAction());
        jftfResponseDelay.setInputVerifier(new FormattedTextFieldVerifier());

        //
        // Actions
        //
        ActionMap actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(this.getClass(), this);
        // setAction replaces the Apply text set in initComponents with the action's own name and
        // ties the button's enabled state to the action.
        m_jbUpdateParameters.setAction(actionMap.get("updateParameters"));

        // A second map, built for the node, supplies showAddConnection; its enabledProperty makes
        // the Add button follow the node's enableAdd property.
        actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(m_node.getClass(), m_node);
        m_jbAddConnection.setAction(actionMap.get("showAddConnection"));

    }

    /**
     * Applies the entered timing parameters to the serial port and stores the
     * port configuration.
     */
    @Action
    public void updateParameters()
    {
        // Reads the committed values, not the text being typed. Each field's verifier commits a
        // valid edit when focus leaves it, so clicking Apply normally sees the latest valid
        // entries.
        SerialCommPort commport = ((CommPortNode) m_node.getParent()).getSerialCommPort();
        // Each value goes through toString and Integer.valueOf, which accepts whichever Number
        // type the field holds: an Integer from the constructor or the type produced by parsing
        // typed text. The device telegram size is passed on unchanged from the port's current
        // protocol.
        commport.setProtocolParams(
                Integer.valueOf(jftfTimeout.getValue().toString()),
                Integer.valueOf(jftfTransmissionDelay.getValue().toString()),
                Integer.valueOf(jftfResponseDelay.getValue().toString()),
                commport.getProtocol().getDeviceTelegramSize());

        // Runs after setProtocolParams, so the new values are already on the port when the
        // configuration is stored.
        PortConfigurationFile.store();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        m_jbAddConnection = new javax.swing.JButton();
        jpTiming = new javax.swing.JPanel();
        jlTimeout = new javax.swing.JLabel();
        jlTransmissionDelay = new javax.swing.JLabel();
        jlResponseDelay = new javax.swing.JLabel();
        jftfTimeout = new javax.swing.JFormattedTextField();
        jftfTransmissionDelay = new javax.swing.JFormattedTextField();
        jftfResponseDelay = new javax.swing.JFormattedTextField();
        m_jbUpdateParameters = new javax.swing.JButton();

        m_jbAddConnection.setText("Add");

        // The label texts and the border title come from this class's resource map; the two button
        // texts fixed below are replaced when the constructor sets the buttons' actions.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(ModbusRTUSerialEditorPanel.class);
        jpTiming.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jpTiming.border.title"))); // NOI18N

        jlTimeout.setText(resourceMap.getString("jlTimeout.text")); // NOI18N

        jlTransmissionDelay.setText(resourceMap.getString("jlTransmissionDelay.text")); // NOI18N

        jlResponseDelay.setText(resourceMap.getString("jlResponseDelay.text")); // NOI18N

        m_jbUpdateParameters.setText("Apply");

        // Labels sit in one column and fields in another; the fields prefer a width of 100 and may
        // grow.
        javax.swing.GroupLayout jpTimingLayout = new javax.swing.GroupLayout(jpTiming);
        jpTiming.setLayout(jpTimingLayout);
        jpTimingLayout.setHorizontalGroup(
            jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpTimingLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jpTimingLayout.createSequentialGroup()
                        .addGroup(jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jlTimeout, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jlResponseDelay, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jlTransmissionDelay, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jftfTransmissionDelay, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                            .addComponent(jftfResponseDelay, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                            .addComponent(jftfTimeout, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)))
                    .addComponent(m_jbUpdateParameters))
                .addContainerGap())
        );

        // Links the three labels to one width so the fields start at the same x position.
        jpTimingLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jlResponseDelay, jlTimeout, jlTransmissionDelay});

        // Rows stack top to bottom as transmission delay, response delay, timeout, then Apply.
        jpTimingLayout.setVerticalGroup(
            jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpTimingLayout.createSequentialGroup()
                .addGroup(jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jlTransmissionDelay)
                    .addComponent(jftfTransmissionDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jlResponseDelay)
                    .addComponent(jftfResponseDelay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpTimingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jlTimeout)
                    .addComponent(jftfTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbUpdateParameters))
        );

        // The outer layout puts the timing panel above the Add button and leaves the spare height
        // at the bottom.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jpTiming, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(m_jbAddConnection))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jpTiming, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbAddConnection)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
    /**
     * Decides whether focus may leave a field: a valid edit is committed and announced, and an
     * invalid one leads to the Edit/Revert dialog.
     */
    class FormattedTextFieldVerifier extends InputVerifier
    {
        @Override
        public boolean shouldYieldFocus(JComponent input)
        {
            // For a valid entry, commitEdit stores the parsed value and postActionEvent notifies
            // the field's action listeners before focus may move.
            if (verify(input))
            {
                try
                {
                    ((JFormattedTextField)input).commitEdit();
                    ((JFormattedTextField)input).postActionEvent();
                    return true;
                }
                catch (ParseException ex)
                {
                    // isEditValid was true, so a parse failure here is not expected; focus is kept
                    // if one happens.
                    return false;
                }
            }

            // The verifier is removed while the modal dialog is up, because the dialog takes focus
            // from the field and would call shouldYieldFocus again, stacking a second dialog. It
            // is put back on both branches below.
            input.setInputVerifier(null);
            if (userSaysRevert((JFormattedTextField)input))
            {
                ((JFormattedTextField)input).postActionEvent();
                input.setInputVerifier(this);
                // On Revert, the field already shows its last committed value, so focus may leave.
                return true;
            }
            else
            {
                input.setInputVerifier(this);
                // On Edit, focus stays in the field with its text selected for retyping.
                return false;
            }
        }

        @Override
        public boolean verify(JComponent input)
        {
            // Valid means the current text parses and lies within the formatter's minimum and
            // maximum, for example 15 for the timeout field but not 9.
            return ((JFormattedTextField)input).isEditValid();
        }

        protected boolean userSaysRevert(JFormattedTextField ftf)
        {
            // Selecting the text first leaves it highlighted for a user who chooses Edit.
            ftf.selectAll();
            ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusRTUSerialEditorPanel.class);
            Object[] options =
            {
                resourceMap.getString("Edit"),
                resourceMap.getString("Revert")
            };

            // The message fills in the bounds from the field's own formatter, for example 10 and
            // 20000 for the timeout. Edit returns 0 (YES_OPTION), and closing the dialog returns
            // CLOSED_OPTION, which is treated like Edit.
            int answer = JOptionPane.showOptionDialog(
                SwingUtilities.getWindowAncestor(ftf),
                resourceMap.getString("MustBeBetween", ((NumberFormatter)ftf.getFormatter()).getMinimum(), ((NumberFormatter)ftf.getFormatter()).getMaximum()) + "\n" +
                resourceMap.getString("EditRevertQuestion"),
                resourceMap.getString("InvalidSetting"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null, options, options[1]);

            // option 1 is "Revert": restore the last committed value
            if (answer == JOptionPane.NO_OPTION)
            {
                // Setting the value to itself formats the committed value back into the text,
                // discarding the invalid typing.
                ftf.setValue(ftf.getValue());
                return true;
            }
            return false;
        }
    }
    /**
     * Bound to Enter; runs the field's verifier as if focus were leaving, so a valid entry is
     * committed and an invalid one opens the dialog. The result is ignored, so Enter itself does
     * not move focus.
     */
    class CheckAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            ((JFormattedTextField)e.getSource()).getInputVerifier().shouldYieldFocus((JFormattedTextField)e.getSource());
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jlResponseDelay;
    private javax.swing.JLabel jlTimeout;
    private javax.swing.JLabel jlTransmissionDelay;
    private javax.swing.JFormattedTextField jftfResponseDelay;
    private javax.swing.JFormattedTextField jftfTimeout;
    private javax.swing.JFormattedTextField jftfTransmissionDelay;
    private javax.swing.JPanel jpTiming;
    private javax.swing.JButton m_jbAddConnection;
    private javax.swing.JButton m_jbUpdateParameters;
    // End of variables declaration//GEN-END:variables
    ModbusRTUSerialNode m_node;
}
