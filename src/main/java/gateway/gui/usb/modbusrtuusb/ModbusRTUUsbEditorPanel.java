/*
 * Edits the three shared USB Modbus RTU timing values: timeout, transmission delay and response
 * delay. The constructor reads them from ConnectionHandler.getModbusRTUProtocolUsb() into integer
 * fields. The timeout field accepts 10 to 20000 and both delays accept 0 to 20000. Pressing Enter
 * or moving focus away sends each field through FormattedTextFieldVerifier, which commits valid
 * text or lets the user choose between editing and reverting. The Apply button runs
 * updateParameters, which copies the committed values back into the protocol object and calls
 * PortConfigurationFile.store. The Add button is bound to the node's showAddConnection action.
 */
package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.PortConfigurationFile;
import gateway.application.xml.generated.ModbusRTUProtocolType;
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

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class ModbusRTUUsbEditorPanel extends JPanel {

    private final ModbusRTUUsbNode m_node;

    public ModbusRTUUsbEditorPanel(ModbusRTUUsbNode node) {
        // Creates every component, so it must run before any field below is configured.
        initComponents();
        m_node = node;        

        ModbusRTUProtocolType protocol = ConnectionHandler.getModbusRTUProtocolUsb();

        // One format is shared by all three formatters. Grouping is turned off so a value such as
        // 1500 shows as "1500" with no separator.
        NumberFormat nfFormat = NumberFormat.getIntegerInstance();
        nfFormat.setMaximumFractionDigits(0);
        nfFormat.setMinimumFractionDigits(0);
        nfFormat.setGroupingUsed(false);

        NumberFormatter nfrTimeout = new NumberFormatter(nfFormat);
        // Text outside these bounds makes isEditValid false, which is what the verifier checks.
        nfrTimeout.setMinimum(10);
        nfrTimeout.setMaximum(20000);

        jftfTimeout.setFormatterFactory(new DefaultFormatterFactory(nfrTimeout));
        jftfTimeout.setValue(protocol.getTimeout());
        jftfTimeout.setHorizontalAlignment(JTextField.LEADING);
        // PERSIST keeps invalid text when focus is lost instead of dropping it, so the verifier
        // can decide what happens.
        jftfTimeout.setFocusLostBehavior(JFormattedTextField.PERSIST);
        // Takes the default label font so the field text matches the labels beside it.
        jftfTimeout.setFont(new JLabel().getFont());
        // Enter is mapped to CheckAction, which runs the same verifier that a focus change would.
        jftfTimeout.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfTimeout.getActionMap().put("check", new CheckAction());
        // Swing calls the verifier when focus tries to leave, so an out-of-range value cannot be
        // left by tabbing away unless the user reverts it.
        jftfTimeout.setInputVerifier(new FormattedTextFieldVerifier());

        NumberFormatter nfrTransmissionDelay = new NumberFormatter(nfFormat);
        // Unlike the timeout, a delay of zero is accepted.
        nfrTransmissionDelay.setMinimum(0);
        nfrTransmissionDelay.setMaximum(20000);

        jftfTransmissionDelay.setFormatterFactory(new DefaultFormatterFactory(nfrTransmissionDelay));
        jftfTransmissionDelay.setValue(protocol.getTransmissionDelay());
        jftfTransmissionDelay.setHorizontalAlignment(JTextField.LEADING);
        jftfTransmissionDelay.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfTransmissionDelay.setFont(new JLabel().getFont());
        jftfTransmissionDelay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfTransmissionDelay.getActionMap().put("check", new CheckAction());
        jftfTransmissionDelay.setInputVerifier(new FormattedTextFieldVerifier());

        NumberFormatter nfrResponseDelay = new NumberFormatter(nfFormat);
        nfrResponseDelay.setMinimum(0);
        nfrResponseDelay.setMaximum(20000);

        jftfResponseDelay.setFormatterFactory(new DefaultFormatterFactory(nfrResponseDelay));
        jftfResponseDelay.setValue(protocol.getResponseDelay());
        jftfResponseDelay.setHorizontalAlignment(JTextField.LEADING);
        jftfResponseDelay.setFocusLostBehavior(JFormattedTextField.PERSIST);
        jftfResponseDelay.setFont(new JLabel().getFont());
        jftfResponseDelay.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
        jftfResponseDelay.getActionMap().put("check", new CheckAction());
        jftfResponseDelay.setInputVerifier(new FormattedTextFieldVerifier());

         //### BOTÕES

        ActionMap actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(this.getClass(), this);
        // This action map is built from this panel's @Action methods, so the button runs
        // updateParameters.
        m_jbUpdateParameters.setAction(actionMap.get("updateParameters"));
        
        // A second action map, for the node, so the Add button follows the node's enableAdd
        // property.
        actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(m_node.getClass(), m_node);
        m_jbAddConnection.setAction(actionMap.get("showAddConnection"));
    }

    @Action
    public void updateParameters() {
        // Reads each field's last committed value, not the text being typed. For example, a
        // committed 1500 prints as "1500" and parses back to 1500. The formatter bounds keep every
        // committed value within int range.
        ModbusRTUProtocolType protocol = ConnectionHandler.getModbusRTUProtocolUsb();
                
        protocol.setTimeout(Integer.parseInt(jftfTimeout.getValue().toString()));
        protocol.setTransmissionDelay(Integer.parseInt(jftfTransmissionDelay.getValue().toString()));
        protocol.setResponseDelay(Integer.parseInt(jftfResponseDelay.getValue().toString()));

        // Called once, after all three setters, so the stored file holds the complete new set.
        PortConfigurationFile.store();
    }

    class CheckAction extends AbstractAction {

        /**
         * The verifier's result is ignored here, so Enter commits or prompts but does not move
         * focus.
         */
        public void actionPerformed(ActionEvent e) {
            ((JFormattedTextField) e.getSource()).getInputVerifier().shouldYieldFocus(((JFormattedTextField) e.getSource()));
        }

    }

    class FormattedTextFieldVerifier extends InputVerifier {

        /**
         * Valid text is committed and an action event is posted, and focus may leave. If
         * commitEdit throws, focus stays in the field.
         */
        public boolean shouldYieldFocus(JComponent input) {
            if (verify(input)) {
                try {
                    ((JFormattedTextField) input).commitEdit();
                    ((JFormattedTextField) input).postActionEvent();
                    return true;
                } catch (ParseException ex) {
                    return false;
                }
            } else {
                // The verifier is detached while the dialog holds focus, so the focus change the
                // dialog causes does not call it again. It is put back on both paths.
                input.setInputVerifier(null);
                // Revert restores the last committed value and lets focus go; Edit returns false
                // so the user stays in the field.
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

        public boolean verify(JComponent input) {
            // True when the current text parses as a whole number within the field's bounds.
            return ((JFormattedTextField) input).isEditValid();
        }

        protected boolean userSaysRevert(JFormattedTextField ftf) {
            // Selects the bad text so the user can see it, and after choosing Edit can type over
            // it.
            ftf.selectAll();
            ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusRTUUsbEditorPanel.class);

            Object[] options = {resourceMap.getString("Edit"), resourceMap.getString("Revert")};
            // The message shows the field's own bounds, for example 10 and 20000 for the timeout.
            // Revert, the second option, is the default button.
            int answer = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(ftf),
                    resourceMap.getString("MustBeBetween", ((NumberFormatter) ftf.getFormatter()).getMinimum(), ((NumberFormatter) ftf.getFormatter()).getMaximum()) + "\n" + resourceMap.getString("EditRevertQuestion"),
                    resourceMap.getString("InvalidSetting"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[1]);

            // NO_OPTION is the second button, Revert. Closing the dialog returns CLOSED_OPTION,
            // which counts as Edit.
            if (answer == JOptionPane.NO_OPTION) {
                //revert!
                ftf.setValue(ftf.getValue());
                return true;
            }
            return false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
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

        m_jbAddConnection.setText("Add");

        // Label and border texts come from this class's resource map.
        ResourceMap resourceMap = Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(ModbusRTUUsbEditorPanel.class);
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

        // The three labels get the same width, so the fields start in one column.
        jpTimingLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jlResponseDelay, jlTimeout, jlTransmissionDelay});

        // Top to bottom: transmission delay, response delay, timeout, then the Apply button.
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

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jpTiming, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(m_jbAddConnection))
                .addContainerGap())
        );
        // The timing panel keeps its preferred height, and the Add button sits under it. The
        // trailing gap takes up any extra space.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jpTiming, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(m_jbAddConnection)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * All assigned in initComponents and used only after the constructor has called it.
     */
    private JButton m_jbAddConnection;
    private JButton m_jbUpdateParameters;
    private JFormattedTextField jftfResponseDelay;
    private JFormattedTextField jftfTimeout;
    private JFormattedTextField jftfTransmissionDelay;
    private JLabel jlResponseDelay;
    private JLabel jlTimeout;
    private JLabel jlTransmissionDelay;
    private JPanel jpTiming;
// </editor-fold>

}
