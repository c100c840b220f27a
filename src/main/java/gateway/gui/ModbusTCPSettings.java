/*
 * Edits the gateway's settings in one modal dialog with three tabs: the listening port and the
 * list of allowed client addresses, the interface language, and the FTP server's on/off state and
 * admin password. All port and address edits act on the first entry of the application's server
 * list, and each accepted change is written to disk at once by save(), which rewrites the whole
 * configuration file together with the current language. The Set, Add and Remove buttons are bound
 * to @Action methods whose enabled state follows three boolean properties; document and selection
 * listeners set up in the constructor keep those properties current. The constructor must call
 * initComponents before anything else, because every component field is created there.
 */
package gateway.gui;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.GatewayConfigurationFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.weg.wcomm.ftp.impl.DeviceUserManagerImpl;

import org.jdesktop.application.Action;

/**
 * Implements ActionListener so that the four FTP-tab controls, which initComponents registers with
 * this, share one dispatching actionPerformed.
 */
public class ModbusTCPSettings extends JDialog implements ActionListener
{
    /**
     * Minimum length of the new password in characters; at 1, only an empty new password is
     * refused by checkPasswords.
     */
    private final int MIN_PASSWORD_SIZE = 1;
    /**
     * Checks the current admin password and replaces it; it is passed in by the caller and first
     * used when the password panel is submitted.
     */
    private DeviceUserManagerImpl deviceUserManager;

    public ModbusTCPSettings(java.awt.Frame parent, DeviceUserManagerImpl deviceUserManager)
    {
        super(parent);
        // Creates and lays out every component, so the lines below can use them. It also reads the
        // FTP state and the local host name once.
        initComponents();
        this.deviceUserManager = deviceUserManager;
        // Pressing Enter anywhere in the dialog activates the close button.
        getRootPane().setDefaultButton(closeButton);
        // The password panel starts hidden and is shown or hidden by jbChangePassword.
        jpChangePassword.setVisible(false);
        // The toggle starts in the server's current state, and password changes are offered only
        // while the FTP server is on.
        jtbStatus.setSelected(DesktopApplicationGateway.getApplication().isFtpServerOn());
        jbChangePassword.setEnabled(jtbStatus.isSelected());


        // The field is filled before its listener is attached, so this setText does not run
        // check() and the Set button stays disabled at first.
        m_jtfPortNumber.setText(Integer.toString(DesktopApplicationGateway.getApplication().getModbusTcpServerList().get(0).getPortNumber()));
        // Re-evaluates the Set button after every insert, remove or attribute change in the port
        // field.
        m_jtfPortNumber.getDocument().addDocumentListener(new DocumentListener()
        {

            public void insertUpdate(DocumentEvent e)
            {
                check();
            }

            public void removeUpdate(DocumentEvent e)
            {
                check();
            }

            public void changedUpdate(DocumentEvent e)
            {
                check();
            }

            // Enables Set only for a parsable int that differs from the current port. Example with
            // current port 502: "5020" enables it, "502" disables it, and "", "abc" or
            // "99999999999" (beyond int range) throw NumberFormatException and disable it.
            private void check()
            {
                try
                {
                    int intPortNumber = Integer.parseInt(m_jtfPortNumber.getText());

                    int intCurrPortNumber = DesktopApplicationGateway.getApplication().getModbusTcpServerList().get(0).getPortNumber().intValue();
                    setCanSetPortNumber(!(intPortNumber == intCurrPortNumber));
                }
                catch(NumberFormatException ex)
                {
                    setCanSetPortNumber(false);
                }
            }
        });

        // Re-evaluates the Add button after every edit of the address field.
        m_jtfIpAddress.getDocument().addDocumentListener(new DocumentListener()
        {

            public void insertUpdate(DocumentEvent e)
            {
                check();
            }

            public void removeUpdate(DocumentEvent e)
            {
                check();
            }

            public void changedUpdate(DocumentEvent e)
            {
                check();
            }

            // Enables Add when the text is non-empty and not already in the list. The comparison
            // uses the literal text, so a host name is not matched against the numeric form it
            // would resolve to.
            private void check()
            {
                String strIpAddress = m_jtfIpAddress.getText();
                DefaultListModel model = (DefaultListModel) m_jlistIpAuthentication.getModel();
                setCanAdd(!strIpAddress.equals("") && !model.contains(strIpAddress));
            }
        });

        // The list gets a DefaultListModel here; check(), the add and remove actions and save()
        // all cast getModel() to that type.
        DefaultListModel model = new DefaultListModel();
        m_jlistIpAuthentication.setModel(model);

        // Each stored entry is resolved and shown in numeric form, so stored host names go
        // through name lookup. An entry that cannot be resolved is shown as stored, so that it is
        // kept when the list is saved.
        for(String strAuthorizedAddress : DesktopApplicationGateway.getApplication().getModbusTcpServerList().get(0).getAuthorizedAddress())
        {
            try
            {
                model.addElement(InetAddress.getByName(strAuthorizedAddress).getHostAddress());
            }
            catch (Exception e)
            {
                model.addElement(strAuthorizedAddress);
            }
        }

        // Drives the addressSelected property, which enables the Remove action only while a list
        // row is selected.
        m_jlistIpAuthentication.addListSelectionListener(new ListSelectionListener()
        {

            public void valueChanged(ListSelectionEvent e)
            {
                setAddressSelected(!m_jlistIpAuthentication.isSelectionEmpty());
            }
        });
        
        // Items are added in the order English, Portuguese, Spanish. Indices 0, 1 and 2 are
        // matched by the preselection below and by the switch in the listener, so a reorder must
        // change all three places.
        org.jdesktop.application.ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusTCPSettings.class);
        languageCombo.addItem(resourceMap.getString("languageCombo.english"));
        languageCombo.addItem(resourceMap.getString("languageCombo.portuguese"));
        languageCombo.addItem(resourceMap.getString("languageCombo.spanish"));
        
        // Adding the first item to an empty combo already selects it, so an unmatched language
        // shows index 0. The preselection runs before the listener is attached, so it does not
        // trigger a save.
        String language = DesktopApplicationGateway.getApplication().getLanguage();
        if(language.contentEquals(DesktopApplicationGateway.ENGLISH_LANGUAGE))
        {
            languageCombo.setSelectedIndex(0);
        }
        else if(language.contentEquals(DesktopApplicationGateway.PORTUGUESE_LANGUAGE))
        {
            languageCombo.setSelectedIndex(1);
        }
        else if(language.contentEquals(DesktopApplicationGateway.SPANISH_LANGUAGE))
        {
            languageCombo.setSelectedIndex(2);
        }
               
        // Applies a new language choice at once: store it, save the configuration, then tell the
        // user through the resource message.
        languageCombo.addActionListener(new ActionListener()
        { 
            public void actionPerformed(ActionEvent evt)
            {
                // Index -1 (no selection) and any unknown index fall to the default branch and map
                // to English.
                String newLanguage = DesktopApplicationGateway.ENGLISH_LANGUAGE;

                switch(languageCombo.getSelectedIndex())
                {
                    case 0: 
                        newLanguage = DesktopApplicationGateway.ENGLISH_LANGUAGE;
                        break;
                        
                    case 1: 
                        newLanguage = DesktopApplicationGateway.PORTUGUESE_LANGUAGE;
                        break;
                        
                    case 2: 
                        newLanguage = DesktopApplicationGateway.SPANISH_LANGUAGE;
                        break;
                        
                    default:
                        newLanguage = DesktopApplicationGateway.ENGLISH_LANGUAGE;
                        break;
                        
                }
                
                // Acts only on a real change, so choosing the current language again does not
                // write the file.
                if(!newLanguage.contentEquals(DesktopApplicationGateway.getApplication().getLanguage()))
                {
                    DesktopApplicationGateway.getApplication().setLanguage(newLanguage);
                    // save() writes the language from the application, so setLanguage must come
                    // before it.
                    ModbusTCPSettings.this.save();
                    // Closes the drop-down before the modal message is shown, so the list is not
                    // left open behind it.
                    languageCombo.setPopupVisible(false);
                    JOptionPane.showMessageDialog(ModbusTCPSettings.this, DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusTCPSettings.class).getString("languageCombo.message"));
                }
            }
        });

        // The action map is built for this instance, so the check box gets the action named
        // toggleCommunicationGateway bound to this dialog.
        javax.swing.ActionMap actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(this.getClass(), this);
        m_jckModbusTCP.setAction(actionMap.get("toggleCommunicationGateway"));
    }

    /**
     * Bound to the Set button and enabled only while canSetPortNumber is true. It parses the
     * field, stores the port in the first server entry and saves the file. If parsing fails, it
     * puts back the stored port.
     */
    @Action(enabledProperty = "canSetPortNumber")
    public void setModbusTCPPortNumber()
    {
        try
        {
            int intPortNumber = Integer.parseInt(m_jtfPortNumber.getText());

            DesktopApplicationGateway.getApplication().getModbusTcpServerList().get(0).setPortNumber(intPortNumber);
            save();
        }
        catch(NumberFormatException ex)
        {
            // Restoring the text also fires the document listener, which finds the stored port
            // again and reports no change.
            m_jtfPortNumber.setText(Integer.toString(DesktopApplicationGateway.getApplication().getModbusTcpServerList().get(0).getPortNumber().intValue()));
        }
        // The field now matches the stored port in both branches, so Set is disabled until the
        // next edit.
        setCanSetPortNumber(false);
    }

    /**
     * Backing field for the enabledProperty of setModbusTCPPortNumber; it must only be changed
     * through the setter so the change is announced.
     */
    boolean canSetPortNumber = false;

    public boolean isCanSetPortNumber()
    {
        return canSetPortNumber;
    }

    /**
     * Component.firePropertyChange for booleans notifies listeners only when old and new differ,
     * so repeated calls with the same value cost nothing.
     */
    public void setCanSetPortNumber(boolean canSet)
    {
        boolean old = canSetPortNumber;
        canSetPortNumber = canSet;
        firePropertyChange("canSetPortNumber", old, canSetPortNumber);
    }

    /**
     * Bound to the Add button and enabled while canAdd is true. It resolves the typed text, then
     * adds the numeric form to the list and registers the address with the first communication
     * server entry. An unresolvable name is logged and reported with the InvalidIp message.
     */
    @Action(enabledProperty = "canAdd")
    public void addIpAuthenticationAddress()
    {
        String strIpAddress = m_jtfIpAddress.getText();
        // Clearing the field fires the address listener, which sees empty text and disables Add.
        // The field is emptied even when resolution then fails.
        m_jtfIpAddress.setText("");
        InetAddress ipAddress;
        

        try
        {
            ipAddress = InetAddress.getByName(strIpAddress);
            ((DefaultListModel) m_jlistIpAuthentication.getModel()).addElement(ipAddress.getHostAddress());
            DesktopApplicationGateway.getApplication().getCommunicationServers().get(0).addAuthorizedAddress(ipAddress);
        }
        catch(UnknownHostException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusTCPSettings.class).getString("InvalidIp"));
        }
        catch(NullPointerException e)
        {
        }
        // Runs whether or not the add succeeded. It copies the list, as now shown, into the
        // configuration and writes the file.
        save();
    }

    /**
     * Backing field for the enabledProperty of addressSelected's sibling action
     * addIpAuthenticationAddress.
     */
    boolean canAdd = false;

    public boolean isCanAdd()
    {
        return canAdd;
    }

    /**
     * The parameter is the new enabled state of the Add action, and listeners hear of it only when
     * it changes.
     */
    public void setCanAdd(boolean selected)
    {
        boolean old = canAdd;
        canAdd = selected;
        firePropertyChange("canAdd", old, canAdd);
    }

    /**
     * Bound to the Remove button and enabled only while a row is selected. It resolves the
     * selected text and removes the resolved numeric form from the list. A row kept unresolved at
     * load time throws UnknownHostException, is only logged and stays in the list.
     */
    @Action(enabledProperty = "addressSelected")
    public void removeIpAuthenticationAddress()
    {
        String strIpAddress = (String) m_jlistIpAuthentication.getSelectedValue();
        InetAddress ipAddress;
        
        try
        {
            ipAddress = InetAddress.getByName(strIpAddress);
            ((DefaultListModel) m_jlistIpAuthentication.getModel()).removeElement(ipAddress.getHostAddress());
            // Also removes the address from the first communication server entry, mirroring the
            // registration done by the add action.
            DesktopApplicationGateway.getApplication().getCommunicationServers().get(0).removeAuthorizedAddress(ipAddress);
        }
        catch(UnknownHostException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
        catch(NullPointerException e)
        {
        }
        // Saves after every attempt, including a failed one.
        save();
    }

    /**
     * Backing field for the Remove action's enabledProperty, set by the list selection listener.
     */
    boolean addressSelected = false;
    /**
     * Component fields from here down are all created in initComponents and read by the
     * constructor, the actions and the FTP handlers.
     */
    private javax.swing.JLabel IpAuthenticationLabel;
    private javax.swing.ButtonGroup bgRRW;
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel commPanel;
    private javax.swing.JPanel ftpPanel;
    private javax.swing.JScrollPane ipAuthenticationListScrollPane;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JButton jbChangePassword;
    private javax.swing.JButton jbPwdCancel;
    private javax.swing.JButton jbPwdChange;
    private javax.swing.JLabel jlCurrent;
    private javax.swing.JLabel jlHost;
    private javax.swing.JLabel jlNew;
    private javax.swing.JLabel jlNewRetype;
    private javax.swing.JPanel jpChangePassword;
    private javax.swing.JPasswordField jpfCurrent;
    private javax.swing.JPasswordField jpfNew;
    private javax.swing.JPasswordField jpfNewRetype;
    private javax.swing.JToggleButton jtbStatus;
    private javax.swing.JTextField jtfHost;
    private javax.swing.JComboBox languageCombo;
    private javax.swing.JLabel languageLabel;
    private javax.swing.JButton m_jbAddIp;
    private javax.swing.JButton m_jbRemoveIp;
    private javax.swing.JButton m_jbSetPortNumber;
    private javax.swing.JCheckBox m_jckModbusTCP;
    private javax.swing.JList m_jlistIpAuthentication;
    private javax.swing.JTextField m_jtfIpAddress;
    private javax.swing.JTextField m_jtfPortNumber;
    private javax.swing.JPanel miscPanel;
    private javax.swing.JLabel portNumberLabel;

    public boolean isAddressSelected()
    {
        return addressSelected;
    }

    /**
     * Listeners are told of the new value only when it differs from the old one.
     */
    public void setAddressSelected(boolean selected)
    {
        boolean old = addressSelected;
        addressSelected = selected;
        firePropertyChange("addressSelected", old, addressSelected);
    }

    /**
     * Hides the dialog rather than disposing it. Since the dialog is modal, this returns control
     * to the code that made it visible.
     */
    @Action
    public void closeModbusTCPSettings()
    {
        this.setVisible(false);
    }

    /**
     * Copies the list model, in display order, into the first server entry's authorized addresses.
     * It then writes the whole server list and the current language to the configuration file in
     * CONFIGURATION_DIR.
     */
    private void save()
    {
        DefaultListModel model = (DefaultListModel) m_jlistIpAuthentication.getModel();
        List<String> list = new ArrayList<String>();
        for(int i = 0; i < model.getSize(); i++)
        {
            // The cast holds because only strings are ever added to the model, from load, add and
            // resolution results.
            list.add((String) model.get(i));
        }
        List<String> authorizedAddresses = DesktopApplicationGateway.getApplication().getModbusTcpServerList().get(0).getAuthorizedAddress();
        // The entry is updated by clearing and refilling the list object that getAuthorizedAddress
        // returns, not through a setter.
        authorizedAddresses.clear();
        authorizedAddresses.addAll(list);
        // Rewrites the whole file on each call, so the order of calls within one action decides
        // which values reach disk.
        GatewayConfigurationFile.writeFile(new File(DesktopApplicationGateway.CONFIGURATION_DIR, DesktopApplicationGateway.GATEWAY_CONFIGURATION_FILE_NAME).getPath(), DesktopApplicationGateway.getApplication().getModbusTcpServerList(), DesktopApplicationGateway.getApplication().getLanguage());
    }

    /**
     * Returns the local machine's host name for the read-only FTP host field. On lookup failure it
     * logs and returns an empty string.
     */
    private String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException ex)
        {
            Logger.getLogger(ModbusTCPSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    private void initComponents()
    {

        bgRRW = new javax.swing.ButtonGroup();
        jRadioButton1 = new javax.swing.JRadioButton();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        commPanel = new javax.swing.JPanel();
        m_jckModbusTCP = new javax.swing.JCheckBox();
        portNumberLabel = new javax.swing.JLabel();
        m_jtfPortNumber = new javax.swing.JTextField();
        IpAuthenticationLabel = new javax.swing.JLabel();
        m_jtfIpAddress = new javax.swing.JTextField();
        ipAuthenticationListScrollPane = new javax.swing.JScrollPane();
        m_jlistIpAuthentication = new javax.swing.JList();
        m_jbSetPortNumber = new javax.swing.JButton();
        m_jbAddIp = new javax.swing.JButton();
        m_jbRemoveIp = new javax.swing.JButton();
        miscPanel = new javax.swing.JPanel();
        languageLabel = new javax.swing.JLabel();
        languageCombo = new javax.swing.JComboBox();
        ftpPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jtfHost = new javax.swing.JTextField();
        jlHost = new javax.swing.JLabel();
        jbChangePassword = new javax.swing.JButton();
        jpChangePassword = new javax.swing.JPanel();
        jlCurrent = new javax.swing.JLabel();
        jlNew = new javax.swing.JLabel();
        jpfCurrent = new javax.swing.JPasswordField();
        jpfNew = new javax.swing.JPasswordField();
        jlNewRetype = new javax.swing.JLabel();
        jpfNewRetype = new javax.swing.JPasswordField();
        jbPwdChange = new javax.swing.JButton();
        jbPwdCancel = new javax.swing.JButton();
        jtbStatus = new javax.swing.JToggleButton();
        closeButton = new javax.swing.JButton();

        jRadioButton1.setName("jRadioButton1");

        // The window's close box disposes the dialog, while the Close button only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(ModbusTCPSettings.class);
        setTitle(resourceMap.getString("title"));
        // Modal, so the caller's setVisible(true) blocks until the dialog is hidden or disposed.
        setModal(true);
        setName("modbusTCPSettings");
        setResizable(false);

        jTabbedPane1.setName("jTabbedPane1");

        commPanel.setName("commPanel");

        m_jckModbusTCP.setName("m_jckModbusTCP");

        portNumberLabel.setText(resourceMap.getString("portNumberLabel.text"));
        portNumberLabel.setName("portNumberLabel");

        m_jtfPortNumber.setName("m_jtfPortNumber");

        IpAuthenticationLabel.setText(resourceMap.getString("IpAuthenticationLabel.text"));
        IpAuthenticationLabel.setName("IpAuthenticationLabel");

        m_jtfIpAddress.setName("m_jtfIpAddress");

        ipAuthenticationListScrollPane.setName("ipAuthenticationListScrollPane");

        m_jlistIpAuthentication.setName("m_jlistIpAuthentication");
        ipAuthenticationListScrollPane.setViewportView(m_jlistIpAuthentication);

        // The action map is built for this instance, so the bound actions run on this dialog and
        // follow its enabled properties.
        org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getActionMap(ModbusTCPSettings.class, this);
        m_jbSetPortNumber.setAction(actionMap.get("setModbusTCPPortNumber"));
        m_jbSetPortNumber.setName("m_jbSetPortNumber");

        m_jbAddIp.setAction(actionMap.get("addIpAuthenticationAddress"));
        m_jbAddIp.setName("m_jbAddIp");

        m_jbRemoveIp.setAction(actionMap.get("removeIpAuthenticationAddress"));
        m_jbRemoveIp.setName("m_jbRemoveIp");

        javax.swing.GroupLayout commPanelLayout = new javax.swing.GroupLayout(commPanel);
        commPanel.setLayout(commPanelLayout);
        commPanelLayout.setHorizontalGroup(
            commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 595, Short.MAX_VALUE)
            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(commPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(m_jckModbusTCP)
                        .addGroup(commPanelLayout.createSequentialGroup()
                            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(portNumberLabel)
                                .addComponent(IpAuthenticationLabel))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(m_jtfPortNumber, javax.swing.GroupLayout.DEFAULT_SIZE, 258, Short.MAX_VALUE)
                                .addComponent(m_jtfIpAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 218, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(ipAuthenticationListScrollPane))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(m_jbRemoveIp)
                                .addComponent(m_jbSetPortNumber)
                                .addComponent(m_jbAddIp))))
                    .addContainerGap()))
        );

        // Gives the three left-column components of the communication tab one shared width.
        commPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {IpAuthenticationLabel, m_jckModbusTCP, portNumberLabel});

        // Gives the port field, address field and address list one shared width.
        commPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {ipAuthenticationListScrollPane, m_jtfIpAddress, m_jtfPortNumber});

        // Gives the three action buttons one shared width.
        commPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {m_jbAddIp, m_jbRemoveIp, m_jbSetPortNumber});

        commPanelLayout.setVerticalGroup(
            commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 296, Short.MAX_VALUE)
            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(commPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(m_jckModbusTCP)
                    .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(commPanelLayout.createSequentialGroup()
                            .addGap(64, 64, 64)
                            .addComponent(m_jbRemoveIp))
                        .addGroup(commPanelLayout.createSequentialGroup()
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(portNumberLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(m_jtfPortNumber, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(m_jbSetPortNumber))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(commPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                    .addComponent(m_jtfIpAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(m_jbAddIp))
                                .addComponent(IpAuthenticationLabel))
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(ipAuthenticationListScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap(78, Short.MAX_VALUE)))
        );

        // Tab order is communication, then miscellaneous, then FTP, each titled from the resource
        // map.
        jTabbedPane1.addTab(resourceMap.getString("commPanel.TabConstraints.tabTitle"), commPanel);

        miscPanel.setName("miscPanel");

        languageLabel.setText(resourceMap.getString("languageLabel.text"));
        languageLabel.setName("languageLabel");

        languageCombo.setName("languageCombo");

        javax.swing.GroupLayout miscPanelLayout = new javax.swing.GroupLayout(miscPanel);
        miscPanel.setLayout(miscPanelLayout);
        miscPanelLayout.setHorizontalGroup(
            miscPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(miscPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(languageLabel)
                .addGap(18, 18, 18)
                .addComponent(languageCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(360, Short.MAX_VALUE))
        );
        miscPanelLayout.setVerticalGroup(
            miscPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(miscPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(miscPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(languageLabel)
                    .addComponent(languageCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(265, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab(resourceMap.getString("miscPanel.TabConstraints.tabTitle"), miscPanel);

        ftpPanel.setName("ftpPanel");

        jPanel1.setName("jPanel1");

        jtfHost.setEditable(false);
        // Filled once at construction, so the shown host name does not change while the dialog
        // stays open.
        jtfHost.setText(getHostName());
        jtfHost.setName("jtfHost");

        jlHost.setText(resourceMap.getString("jlHost.text"));
        jlHost.setName("jlHost");

        jbChangePassword.setText(resourceMap.getString("jbChangePassword.text"));
        // Starts disabled; the constructor then enables it to match the FTP server state.
        jbChangePassword.setEnabled(false);
        jbChangePassword.setFocusable(false);
        jbChangePassword.setName("jbChangePassword");
        // The handler is this dialog, and actionPerformed tells the sources apart by identity.
        jbChangePassword.addActionListener(this);

        jpChangePassword.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Disabling the panel does not disable its child fields. Its visibility, set in the
        // constructor and the handlers, is what controls access.
        jpChangePassword.setEnabled(false);
        jpChangePassword.setName("jpChangePassword");

        jlCurrent.setText(resourceMap.getString("jlCurrent.text"));
        jlCurrent.setName("jlCurrent");

        jlNew.setText(resourceMap.getString("jlNew.text"));
        jlNew.setName("jlNew");

        jpfCurrent.setName("jpfCurrent");

        jpfNew.setName("jpfNew");

        jlNewRetype.setText(resourceMap.getString("jlNewRetype.text"));
        jlNewRetype.setName("jlNewRetype");

        jpfNewRetype.setName("jpfNewRetype");

        jbPwdChange.setText(resourceMap.getString("jbPwdChange.text"));
        jbPwdChange.setName("jbPwdChange");
        jbPwdChange.addActionListener(this);

        jbPwdCancel.setText(resourceMap.getString("jbPwdCancel.text"));
        jbPwdCancel.setName("jbPwdCancel");
        jbPwdCancel.addActionListener(this);

        javax.swing.GroupLayout jpChangePasswordLayout = new javax.swing.GroupLayout(jpChangePassword);
        jpChangePassword.setLayout(jpChangePasswordLayout);
        jpChangePasswordLayout.setHorizontalGroup(
            jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpChangePasswordLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jpChangePasswordLayout.createSequentialGroup()
                        .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jlCurrent)
                            .addComponent(jlNew))
                        .addGap(7, 7, 7)
                        .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jpfNew)
                            .addComponent(jpfCurrent)))
                    .addGroup(jpChangePasswordLayout.createSequentialGroup()
                        .addComponent(jlNewRetype)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jpfNewRetype))
                    .addGroup(jpChangePasswordLayout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jbPwdChange, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jbPwdCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jpChangePasswordLayout.setVerticalGroup(
            jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jpChangePasswordLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jlCurrent)
                    .addComponent(jpfCurrent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jlNew)
                    .addComponent(jpfNew, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jlNewRetype)
                    .addComponent(jpfNewRetype, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 38, Short.MAX_VALUE)
                .addGroup(jpChangePasswordLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jbPwdChange)
                    .addComponent(jbPwdCancel))
                .addGap(20, 20, 20))
        );

        // Icon and text are chosen from the server's live state, with the same keys that
        // jtbStatusActionPerformed uses after a toggle.
        jtbStatus.setIcon(resourceMap.getIcon(gateway.DesktopApplicationGateway.getApplication().isFtpServerOn() ? "jtbStatusOn.icon" : "jtbStatus.icon"));
        jtbStatus.setText(resourceMap.getString(gateway.DesktopApplicationGateway.getApplication().isFtpServerOn() ? "jtbStatusOn.text" : "jtbStatus.text"));
        jtbStatus.setToolTipText(resourceMap.getString("jtbStatus.toolTipText"));
        jtbStatus.setActionCommand(resourceMap.getString("jtbStatus.actionCommand"));
        jtbStatus.setFocusPainted(false);
        jtbStatus.setFocusable(false);
        jtbStatus.setName("jtbStatus");
        jtbStatus.setRolloverEnabled(false);
        // The toggle's clicks go to this dialog, which starts or stops the FTP server.
        jtbStatus.addActionListener(this);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jlHost, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jpChangePassword, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jtbStatus, javax.swing.GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jbChangePassword, javax.swing.GroupLayout.PREFERRED_SIZE, 119, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jtfHost))
                .addContainerGap(260, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jlHost)
                    .addComponent(jtfHost, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtbStatus)
                    .addComponent(jbChangePassword, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jpChangePassword, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(16, 16, 16))
        );

        javax.swing.GroupLayout ftpPanelLayout = new javax.swing.GroupLayout(ftpPanel);
        ftpPanel.setLayout(ftpPanelLayout);
        ftpPanelLayout.setHorizontalGroup(
            ftpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(ftpPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        ftpPanelLayout.setVerticalGroup(
            ftpPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(ftpPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab(resourceMap.getString("ftpPanel.TabConstraints.tabTitle"), ftpPanel);

        closeButton.setAction(actionMap.get("closeModbusTCPSettings"));
        closeButton.setName("closeButton");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(closeButton)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(8, 8, 8)
                .addComponent(closeButton)
                .addContainerGap(13, Short.MAX_VALUE))
        );

        // Sizes the dialog to its preferred layout; resizing is off, so this size is final.
        pack();
    }

    /**
     * Routes each registered FTP-tab control to its handler by source identity. Events from other
     * sources are ignored.
     */
    public void actionPerformed(ActionEvent evt)
    {
        if(evt.getSource() == jbChangePassword)
        {
            jbChangePasswordActionPerformed(evt);
            }
        else if(evt.getSource() == jbPwdChange)
        {
            jbPwdChangeActionPerformed(evt);
            }
        else if(evt.getSource() == jbPwdCancel)
        {
            jbPwdCancelActionPerformed(evt);
            }
        else if(evt.getSource() == jtbStatus)
        {
            jtbStatusActionPerformed(evt);
            }
    }

    /**
     * Each click flips the password panel between shown and hidden.
     */
    private void jbChangePasswordActionPerformed(ActionEvent evt)
    {
        jpChangePassword.setVisible(!jpChangePassword.isVisible());
    }

    private void jbPwdChangeActionPerformed(ActionEvent evt)
    {
        checkPasswords();
    }

    /**
     * Starts or stops the FTP server to match the toggle. A failure is only logged and the toggle
     * is not reverted. The icon and text are then read back from isFtpServerOn, so they show the
     * server's actual state.
     */
    private void jtbStatusActionPerformed(ActionEvent evt)
    {
        // Change Password is usable only while the toggle is on.
        jbChangePassword.setEnabled(jtbStatus.isSelected());
        if(jtbStatus.isSelected())
        {
            try
            {
                DesktopApplicationGateway.getApplication().startFtpServer();
            }
            catch(IOException ex)
            {
                Logger.getLogger(ModbusTCPSettings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
        {
            try
            {
                DesktopApplicationGateway.getApplication().stopFtpServer();
            }
            catch(IOException ex)
            {
                Logger.getLogger(ModbusTCPSettings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(ModbusTCPSettings.class);
        jtbStatus.setIcon(resourceMap.getIcon(gateway.DesktopApplicationGateway.getApplication().isFtpServerOn() ? "jtbStatusOn.icon" : "jtbStatus.icon"));
        jtbStatus.setText(resourceMap.getString(gateway.DesktopApplicationGateway.getApplication().isFtpServerOn() ? "jtbStatusOn.text" : "jtbStatus.text"));
        // Any toggle hides the password panel, so it cannot stay open after the server is switched
        // off.
        if(jpChangePassword.isVisible())
        {
            jpChangePassword.setVisible(false);
        }
    }

    /**
     * Cancel hides the panel. When Change Password is enabled, doClick routes through its handler,
     * which flips visibility. Otherwise visibility is flipped here. The typed passwords are left
     * in the fields.
     */
    private void jbPwdCancelActionPerformed(ActionEvent evt)
    {
        if(jbChangePassword.isEnabled())
        {
            jbChangePassword.doClick();
        }
        else
        {
            jpChangePassword.setVisible(!jpChangePassword.isVisible());
        }
    }


    /**
     * Changes the admin password through the device user manager, confirms with a message from the
     * application's default resource map, clears the three fields and starts the FTP server. It
     * returns true only if startFtpServer throws no IOException.
     */
    private boolean setNewPassword(String newPwd)
    {
        deviceUserManager.changeAdminPassword(newPwd);
        JOptionPane.showMessageDialog(null, DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("PasswordChanged"), DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("Application.name"), JOptionPane.INFORMATION_MESSAGE);
        clearFields();
        return restartFtp();
    }


    /**
     * Checks in order: the current password must be valid, then the new one must be at least
     * MIN_PASSWORD_SIZE long and equal to the retyped one, and only then is it set. Example: new
     * "abc" and retype "abd" show PasswordMatch and focus the new field. Any exception along the
     * way shows PasswordCorrupt.
     */
    private void checkPasswords()
    {
        try
        {
            if(deviceUserManager.isValidPassword(jpfCurrent.getPassword()))
            {
                // getPassword returns a fresh char array on each call, and the two arrays are
                // compared as strings. An empty new password fails the length check and gets the
                // same PasswordMatch message.
                if(jpfNew.getPassword().length >= MIN_PASSWORD_SIZE && String.valueOf(jpfNew.getPassword()).equals(String.valueOf(jpfNewRetype.getPassword())))
                {
                    if(setNewPassword(String.valueOf(jpfNew.getPassword())))
                    {
                        // The panel is visible and the button enabled here, so the simulated click
                        // hides the panel after a successful change.
                        jbChangePassword.doClick();
                        Logger.getLogger(ModbusTCPSettings.class.getName()).log(Level.INFO, DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("PasswordChanged"));
                    }
                    else
                    {
                        // When the server does not start, the password has still been changed and
                        // the fields cleared. Only the log records the failure, and the panel
                        // stays open.
                        Logger.getLogger(ModbusTCPSettings.class.getName()).log(Level.INFO, DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("PasswordError"));
                    }
                }
                else
                {
                    JOptionPane.showMessageDialog(null, DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("PasswordMatch"), DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("Application.name"), JOptionPane.INFORMATION_MESSAGE);
                    jpfNew.requestFocus();
                }
            }
            else
            {
                JOptionPane.showMessageDialog(null, DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("PasswordWrong"), DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("Application.name"), JOptionPane.INFORMATION_MESSAGE);
                jpfCurrent.requestFocus();
            }
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(null, DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("PasswordCorrupt"), DesktopApplicationGateway.getApplication().getContext().getResourceMap().getString("Application.name"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Empties all three password fields so that no typed password stays on screen after a change.
     */
    private void clearFields()
    {
        jpfCurrent.setText("");
        jpfNew.setText("");
        jpfNewRetype.setText("");
    }

    /**
     * Calls startFtpServer once and turns an IOException into a false return after logging it.
     */
    private boolean restartFtp()
    {
        boolean retVal = false;
        try
        {
            DesktopApplicationGateway.getApplication().startFtpServer();
            retVal = true;
        }
        catch(IOException ex)
        {
            Logger.getLogger(ModbusTCPSettings.class.getName()).log(Level.SEVERE, null, ex);
            retVal = false;
        }

        return retVal;
    }
}
