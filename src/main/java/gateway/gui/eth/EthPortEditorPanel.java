/*
 * Edits the timing settings of one Ethernet communication port and offers buttons to add a
 * connection to it or to remove it. The constructor finds the port in ConnectionHandler.ETH_PORTS
 * whose host:port text equals the tree node's label. It loads the port's timeout, transmission
 * delay and response delay into three range-limited integer fields. It binds Apply to this panel's
 * updateParameters, and Add and Remove to the node's own actions. Each field is checked by
 * FormattedTextFieldVerifier when focus leaves it or Enter is pressed; the verifier commits a
 * valid value or asks the user to edit or revert. updateParameters writes the committed values to
 * the port and stores the port configuration file.
 */
package gateway.gui.eth;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.weg.wcomm.modbus.tcp.EthCommPort;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class EthPortEditorPanel extends JPanel {

    /**
     * Port whose settings this panel shows; chosen once in the constructor by matching host and
     * port against the node label.
     */
    private EthCommPort commport;

    /**
     * Creates new form EthPortEditorPanel
     * @param node Ethernet port node being edited
     */
    public EthPortEditorPanel(EthPortNode node) {
        // Must run first, because every step below configures fields that initComponents creates.
        initComponents();

        // Keys are built as host address, colon, port number, the same form as the EthPortNode
        // label; the comparison ignores case.
        for (EthCommPort port : ConnectionHandler.ETH_PORTS) {
            String strHost = port.getProtocol().getHostAddress() + ":" + port.getProtocol().getPortNumber();
            if(strHost.equalsIgnoreCase(node.toString())){
                commport = port;
                break;
            }
        }

        int intTimeout = commport.getProtocol().getTimeout();
        int intTransmissionDelay = commport.getProtocol().getTransmissionDelay();
        int intResponseDelay = commport.getProtocol().getResponseDelay();


        // Integer-only format without grouping separators, so 20000 displays as "20000" rather
        // than "20,000" and parses back unchanged.
        NumberFormat nfFormat = NumberFormat.getIntegerInstance();
        nfFormat.setMaximumFractionDigits(0);
        nfFormat.setMinimumFractionDigits(0);
        nfFormat.setGroupingUsed(false);
        // Timeout accepts 10 to 20000; with this range set, typing 5 makes the edit invalid.
        NumberFormatter nfrTimeout = new NumberFormatter(nfFormat);
        nfrTimeout.setMinimum(10);
        nfrTimeout.setMaximum(20000);
        jftfTimeout.setFormatterFactory(new DefaultFormatterFactory(nfrTimeout));
        // Setting the value here makes it the committed value that a Revert restores.
        jftfTimeout.setValue(intTimeout);
        jftfTimeout.setHorizontalAlignment(JTextField.TRAILING);
        // PERSIST keeps typed text on focus loss without committing or reverting it, so only the
        // verifier decides what happens.
        jftfTimeout.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfTimeout.setFont(new JLabel().getFont());
        // Enter runs the same check as leaving the field, through CheckAction.
        jftfTimeout.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfTimeout.getActionMap().put("check", new CheckAction());
        jftfTimeout.setInputVerifier(new FormattedTextFieldVerifier());

        NumberFormatter nfrTransmissionDelay = new NumberFormatter(nfFormat);
        // Both delays accept 0 to 20000, unlike the timeout's lower bound of 10.
        nfrTransmissionDelay.setMinimum(0);
        nfrTransmissionDelay.setMaximum(20000);
        jftfTransmissionDelay.setFormatterFactory(new DefaultFormatterFactory(nfrTransmissionDelay));
        jftfTransmissionDelay.setValue(intTransmissionDelay);
        jftfTransmissionDelay.setHorizontalAlignment(JTextField.TRAILING);
        jftfTransmissionDelay.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfTransmissionDelay.setFont(new JLabel().getFont());
        jftfTransmissionDelay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfTransmissionDelay.getActionMap().put("check", new CheckAction());
        jftfTransmissionDelay.setInputVerifier(new FormattedTextFieldVerifier());

        NumberFormatter nfrResponseDelay = new NumberFormatter(nfFormat);
        nfrResponseDelay.setMinimum(0);
        nfrResponseDelay.setMaximum(20000);
        jftfResponseDelay.setFormatterFactory(new DefaultFormatterFactory(nfrResponseDelay));
        jftfResponseDelay.setValue(intResponseDelay);
        jftfResponseDelay.setHorizontalAlignment(JTextField.TRAILING);
        jftfResponseDelay.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfResponseDelay.setFont(new JLabel().getFont());
        jftfResponseDelay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfResponseDelay.getActionMap().put("check", new CheckAction());
        jftfResponseDelay.setInputVerifier(new FormattedTextFieldVerifier());

        // The framework builds this map from the @Action methods of this panel, so the key
        // "updateParameters" must match the method name.
        ActionMap actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(this.getClass(), this);

        // setAction also takes the button text from the action, so the text set in initComponents
        // is replaced.
        m_jbUpdateParameters.setAction(actionMap.get("updateParameters"));

        // Add and Remove use the node's actions, so their enabled state follows the node's
        // enableAdd and enableRemove flags.
        actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(node.getClass(), node);
        m_jbAddConnection.setAction(actionMap.get("showAddConnection"));
        m_jbRemovePort.setAction(actionMap.get("removePort"));

    }

    @Action
    public void updateParameters(){
        // Uses each field's committed value, not its text. An edit still being typed is not
        // applied until the verifier commits it. The device telegram size is passed back
        // unchanged.
        commport.setProtocolParams(Integer.parseInt(jftfTimeout.getValue().toString()), Integer.parseInt(jftfTransmissionDelay.getValue().toString()), Integer.parseInt(jftfResponseDelay.getValue().toString()), commport.getProtocol().getDeviceTelegramSize());
        // Persists the new timing right after applying it.
        PortConfigurationFile.store();
    }
    
    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of
     * this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        m_jbAddConnection = new JButton();
        jpTiming = new JPanel();
        jlTimeout = new JLabel();
        jlTransmissionDelay = new JLabel();
        jlResponseDelay = new JLabel();
        jftfTimeout = new JFormattedTextField();
        jftfTransmissionDelay = new JFormattedTextField();
        jftfResponseDelay = new JFormattedTextField();
        m_jbUpdateParameters = new JButton();
        m_jbRemovePort = new JButton();

        // Placeholder text; the constructor's setAction replaces it.
        m_jbAddConnection.setText("Add");

        // Label and border texts come from this class's resource map, so they change with the
        // resource files rather than here.
        ResourceMap resourceMap = Application.getInstance(DesktopApplicationGateway.class).getContext().getResourceMap(EthPortEditorPanel.class);
        jpTiming.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jpTiming.border.title"))); // NOI18N
        jlTimeout.setText(resourceMap.getString("jlTimeout.text")); // NOI18N
        jlTransmissionDelay.setText(resourceMap.getString("jlTransmissionDelay.text")); // NOI18N
        jlResponseDelay.setText(resourceMap.getString("jlResponseDelay.text")); // NOI18N
        m_jbUpdateParameters.setText("Apply");

        GroupLayout jpTimingLayout = new GroupLayout(jpTiming);
        jpTiming.setLayout(jpTimingLayout);
        jpTimingLayout.setHorizontalGroup(
            jpTimingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpTimingLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpTimingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpTimingLayout.createSequentialGroup()
                        .addGroup(jpTimingLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jlTimeout, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jlResponseDelay, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jlTransmissionDelay, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jpTimingLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jftfTransmissionDelay, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                            .addComponent(jftfResponseDelay, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                            .addComponent(jftfTimeout, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)))
                    .addComponent(m_jbUpdateParameters))
                .addContainerGap())
        );

        // Gives the three labels one width so the fields line up in a column.
        jpTimingLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jlResponseDelay, jlTimeout, jlTransmissionDelay});

        // Rows run top to bottom as transmission delay, response delay and timeout, followed by
        // the Apply button.
        jpTimingLayout.setVerticalGroup(
            jpTimingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpTimingLayout.createSequentialGroup()
                .addGroup(jpTimingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jlTransmissionDelay)
                    .addComponent(jftfTransmissionDelay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpTimingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jlResponseDelay)
                    .addComponent(jftfResponseDelay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpTimingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jlTimeout)
                    .addComponent(jftfTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbUpdateParameters))
        );

        // Placeholder text, replaced the same way as the Add button's.
        m_jbRemovePort.setText("Remove");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jpTiming, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbAddConnection)
                        .addGap(201, 201, 201))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbRemovePort, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(201, 201, 201))))
        );

        // Add and Remove are kept the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {m_jbAddConnection, m_jbRemovePort});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jpTiming, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbAddConnection)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbRemovePort)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Runs whenever focus tries to leave a field and, through CheckAction, when Enter is pressed.
     */
    class FormattedTextFieldVerifier extends InputVerifier {
        @Override
        public boolean shouldYieldFocus(JComponent input) {
            // A valid edit is committed and the field's action event is posted, then focus may
            // leave.
            if (verify(input)) {
                try {
                    ((JFormattedTextField) input).commitEdit();
                    ((JFormattedTextField) input).postActionEvent();
                    return true;
                } catch (ParseException ex) {
                    // commitEdit failing keeps focus in the field.
                    return false;
                }
            } else {
                // Removed while the dialog is open: the dialog takes focus, which would otherwise
                // call this verifier again on the same field.
                input.setInputVerifier(null);
                // Either answer reattaches this verifier before returning, so later edits are
                // still checked.
                if (userSaysRevert((JFormattedTextField) input)) {
                    ((JFormattedTextField) input).postActionEvent();
                    input.setInputVerifier(this);
                    return true;
                } else {
                    input.setInputVerifier(this);
                    return false;
                }
            }
        }

        @Override
        public boolean verify(JComponent input) {
            // NumberFormatter rejects text outside its minimum and maximum, so for the timeout
            // field "25000" is not a valid edit.
            return ((JFormattedTextField) input).isEditValid();
        }

        protected boolean userSaysRevert(JFormattedTextField ftf) {
            // Selecting the text lets the user overwrite it at once after choosing Edit.
            ftf.selectAll();
            ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(EthPortEditorPanel.class);
            // Index 0 is Edit and index 1 is Revert; showOptionDialog returns these as YES_OPTION
            // and NO_OPTION. Revert is the default button.
            Object[] options = {resourceMap.getString("Edit"),resourceMap.getString("Revert")};
            // The message fills in the field's own limits, for example 10 and 20000 for the
            // timeout.
            int answer = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(ftf), 
										resourceMap.getString("MustBeBetween", 
										((NumberFormatter) ftf.getFormatter()).getMinimum(), 
										((NumberFormatter) ftf.getFormatter()).getMaximum()) 
										+ "\n" 
										+ resourceMap.getString("EditRevertQuestion"), 
										resourceMap.getString("InvalidSetting"), 
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
            // Closing the dialog returns CLOSED_OPTION, which is handled like Edit and keeps focus
            // in the field.
            if (answer == JOptionPane.NO_OPTION) {
                // Setting the committed value again replaces the typed text with that value.
                ftf.setValue(ftf.getValue());
                return true;
            }
            return false;
        }
    }

    /**
     * Bound to Enter in all three fields. It ignores the verifier's result, so a valid entry is
     * committed while focus stays, and an invalid one opens the dialog.
     */
    class CheckAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            ((JFormattedTextField) e.getSource()).getInputVerifier().shouldYieldFocus((JComponent) e.getSource());
        }
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JFormattedTextField jftfResponseDelay;
    /**
     * Timeout field, limited to 10 to 20000 by its formatter.
     */
    private JFormattedTextField jftfTimeout;
    /**
     * Transmission delay field, limited to 0 to 20000.
     */
    private JFormattedTextField jftfTransmissionDelay;
    private JLabel jlResponseDelay;
    private JLabel jlTimeout;
    private JLabel jlTransmissionDelay;
    private JPanel jpTiming;
    private JButton m_jbAddConnection;
    private JButton m_jbRemovePort;
    private JButton m_jbUpdateParameters;
    // End of variables declaration//GEN-END:variables
}
