/*
 * Runs a desktop Modbus TCP gateway as a Swing Application Framework single-frame application.
 * initialize reads conf/gateway_configuration.xml, picks the UI language and default locale, takes
 * a user-directory lock, then starts one TCP server per configured entry, each polled by its own
 * scheduler, and registers a gateway device connection. startup loads stored connections and, when
 * a tray icon can be added, keeps the application in the tray so closing the main window only
 * hides it. Actions open the main view, the remote access dialog and the Modbus TCP settings,
 * toggle the servers through the gatewayOn property, and drive an FTP server whose changes are
 * followed by ConnectionHandler.store(). shutdown disconnects remote access, closes USB
 * communication, releases the lock and removes the tray icon.
 */
package gateway;

import gateway.application.ApplicationLock;
import gateway.application.xml.GatewayConfigurationFile;
import gateway.application.xml.generated.GatewayConfigType;
import gateway.application.xml.generated.ModbusTcpServerListType;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.ModbusTCPSettings;
import gateway.gui.remoteaccess.RemoteAccessController;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.weg.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.remoteaccess.EdgeController;
import net.weg.wcomm.server.modbus.tcp.TCPManagement;
import net.weg.wcomm.usb.USBCommProvider;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class DesktopApplicationGateway extends SingleFrameApplication {

    /**
     * One FTP provider is shared by the start, stop and status methods and supplies the user
     * manager for the settings dialog.
     */
    private final ModbusFtpClientImpl ftpClientProvider = new ModbusFtpClientImpl();

    /**
     * Loaded once in initialize; later read for the remote access flag of the view and for the
     * remote access controller's settings.
     */
    private GatewayConfigType gatewayConfig;
    /**
     * Exact, case-sensitive command-line argument that makes initialize create an EdgeController.
     */
    private static final String ARGUMENT_ENABLE_WRAM = "wram";

    private TrayIcon trayIcon;
    private RemoteAccessController remoteAccess;
    private JDialog remoteAccessDialog;

    @Override
    protected void startup() {

        ConnectionHandler.load(this);

        trayIcon = createTray();

        // addToTray reads the trayIcon field, so the field must be assigned first; the
        // short-circuit means addToTray only runs with a non-null icon.
        if (trayIcon != null && addToTray()) {

            // This listener is registered only when a tray icon was created and added. Without
            // one, closing the main window exits the application, since nothing could reopen it.
            addExitListener(new ExitListener() {

                @Override
                public boolean canExit(EventObject e) {

                    // Only a close coming from the main frame is intercepted; a null event or any
                    // other source, such as the tray menu's quit action, lets the exit proceed.
                    if (e != null && e.getSource() == getMainFrame()) {

                        // Hiding keeps the view alive, so open() can show it again from the tray.
                        hide(getMainView());
                        return false;

                    } else {

                        return true;
                    }
                }

                @Override
                public void willExit(EventObject event) {
                }

            });

        } else {
            // Without a tray the main view is shown at once; in the tray branch nothing is shown
            // and the application starts hidden.
            show(getDesktopApplicationGatewayView());
        }
    }

    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * Returns the single instance the framework created in launch.
     */
    public static DesktopApplicationGateway getApplication() {
        return Application.getInstance(DesktopApplicationGateway.class);
    }

    public static void main(String[] args) {
        // The framework creates the instance and calls initialize before startup.
        launch(DesktopApplicationGateway.class, args);
    }

    @Override
    protected void initialize(String[] args) {

        printAppInfo();

        // A relative path, resolved against the working directory.
        File configurationFile = new File(CONFIGURATION_DIR, GATEWAY_CONFIGURATION_FILE_NAME);

        gatewayConfig = GatewayConfigurationFile.loadFile(configurationFile.getPath());

        // Null when the file sets no language, which triggers the fallback below.
        m_strLanguage = GatewayConfigurationFile.getLanguage(gatewayConfig);

        // Falls back on the JVM locale's language: a system locale of pt_PT gives "pt" and so
        // portuguese, while fr_FR gives english.
        if (m_strLanguage == null) {
            switch (Locale.getDefault().getLanguage()) {
                case "en":
                    m_strLanguage = ENGLISH_LANGUAGE;
                    break;
                case "pt":
                    m_strLanguage = PORTUGUESE_LANGUAGE;
                    break;
                case "es":
                    m_strLanguage = SPANISH_LANGUAGE;
                    break;
                default:
                    m_strLanguage = ENGLISH_LANGUAGE;
                    break;
            }
        }

        // Maps the chosen language to a fixed locale; a value other than the three constants
        // leaves the default locale unchanged.
        switch (m_strLanguage) {
            case ENGLISH_LANGUAGE:
                Locale.setDefault(new Locale("en", "US"));
                break;
            case PORTUGUESE_LANGUAGE:
                Locale.setDefault(new Locale("pt", "BR"));
                break;
            case SPANISH_LANGUAGE:
                Locale.setDefault(new Locale("es", "ES"));
            default:
                break;
        }

        // Runs before any server starts; when the user directory is already locked, an error
        // dialog is shown and exit() is called.
        lock();

        try {
            this.startCommunicationGateway();

            // Any single argument equal to "wram" enables it; other arguments are ignored.
            if (Arrays.stream(args).anyMatch((arg) -> ARGUMENT_ENABLE_WRAM.equals(arg))) {
                new EdgeController();
            }

            // An empty file named msg is created in the working directory when absent.
            File file = new File("msg");

            if (!file.exists()) {
                file.createNewFile();
            }

        } catch (IOException ex) {
            // Failures are only logged, so startup continues with whatever servers were started
            // before the exception.
            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    @Override
    protected void shutdown() {

        // The framework's own shutdown work runs only when a display is available.
        if (!GraphicsEnvironment.isHeadless()) {
            super.shutdown();
        }

        if (remoteAccess != null) {
            remoteAccess.disconnect();
        }

        USBCommProvider.getInstance().closeUSBComm();

        // Releases the lock taken by lock() during initialize.
        m_applicationLock.unLockUserDirectory();

        removeFromTray();
    }

    /**
     * Cached view, created lazily by the getter below.
     */
    DesktopApplicationGatewayView applicationView = null;

    /**
     * Synchronized so concurrent callers get the same single view; the remote access flag is
     * refreshed on every call and is true only when the configuration has a remote access section.
     */
    public synchronized DesktopApplicationGatewayView getDesktopApplicationGatewayView() {

        if (applicationView == null) {
            applicationView = new DesktopApplicationGatewayView(this);
        }

        applicationView.setRemoteAccessEnabled(gatewayConfig.getRemoteAccessConfig() != null);

        return applicationView;
    }
    
    /**
     * Returns null when the tray is unsupported or the icon cannot be built; startup then shows
     * the main view instead.
     */
    protected TrayIcon createTray(){

        if (SystemTray.isSupported()) {

            String strToolTip = getContext().getResourceMap().getString("Application.title");

            try {
                // Trying to get a tray icon using the resource map
                Image image = getContext().getResourceMap().getImageIcon("trayIcon").getImage();

                TrayIcon icon = new TrayIcon(image, strToolTip);

                icon.setImageAutoSize(true);

                // An action event on the icon, such as a double-click, runs the open action.
                icon.addActionListener(getContext().getActionMap().get("open"));

                icon.setPopupMenu(createMenu());

                return icon;
            } catch (NullPointerException ex) {

                Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.INFO, ex.getMessage());

                return null;

            }
        } else {

            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.INFO, "SystemTray is not supported");

            return null;
        }

    }

    /**
     * Builds a two-item menu, open then quit, separated by a line, with labels taken from each
     * action's Name value.
     */
    protected PopupMenu createMenu(){

        PopupMenu popup = new PopupMenu();

        MenuItem openMenuItem = new MenuItem();

        openMenuItem.setName("openMenuItem");

        openMenuItem.addActionListener(getContext().getActionMap().get("open"));

        openMenuItem.setLabel((String) getContext().getActionMap().get("open").getValue("Name"));

        popup.add(openMenuItem);
        popup.addSeparator();

        MenuItem exitMenuItem = new MenuItem();

        exitMenuItem.setName("exitMenuItem");

        exitMenuItem.addActionListener(getContext().getActionMap().get("quit"));

        exitMenuItem.setLabel((String) getContext().getActionMap().get("quit").getValue("Name"));

        popup.add(exitMenuItem);

        return popup;
    }

    /**
     * Returns false only when the tray rejects the icon with an AWTException.
     */
    public boolean addToTray() {

        try {

            SystemTray.getSystemTray().add(trayIcon);

            return true;
        } catch (AWTException e) {

            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.INFO, "TrayIcon could not be added.");

            return false;
        }
    }

    public void removeFromTray() {
        if (trayIcon != null) {
            // A no-op when no icon was created, so shutdown can call it unconditionally.
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }

    /**
     * Bound to the tray icon and its Open item; the window icon is reset on each call.
     */
    @Action
    public void open() {
        show(getDesktopApplicationGatewayView());
        getMainFrame().setIconImage(getContext().getResourceMap().getImageIcon("trayIcon").getImage());
    }

    @Action
    public void remoteAccess() {

        // Shows the main frame first so the dialog has a visible owner to position against.
        open();

        // The controller and dialog are created once and reused, so the connection state survives
        // closing the dialog; shutdown disconnects the controller.
        if (remoteAccess == null) {
            remoteAccess = new RemoteAccessController(gatewayConfig.getRemoteAccessConfig());
        }

        if (remoteAccessDialog == null) {

            remoteAccessDialog = new JDialog(getMainFrame(), "Remote Access");
            remoteAccessDialog.getContentPane().add(remoteAccess.getComponent());
            remoteAccessDialog.setIconImage(getContext().getResourceMap().getImageIcon("trayIcon").getImage());
            remoteAccessDialog.pack();
            remoteAccessDialog.setResizable(false);
        }

        // Recentres only when hidden, so an open dialog the user moved stays where it is.
        if (!remoteAccessDialog.isVisible()) {
            remoteAccessDialog.setLocationRelativeTo(getMainFrame());
        }

        remoteAccessDialog.setVisible(true);
    }

    private ApplicationLock m_applicationLock = null;
    /**
     * Null means the gateway is off; toggleCommunicationGateway uses this to choose between
     * starting and stopping.
     */
    private List<TCPManagement> communicationServers;
    /**
     * Holds one scheduler per started server, in the same order as communicationServers.
     */
    private final List<ScheduledExecutorService> communicationSchedulers = new ArrayList<>();

    public static final String CONFIGURATION_DIR = "conf";
    public static final String GATEWAY_CONFIGURATION_FILE_NAME = "gateway_configuration.xml";

    public static final String ENGLISH_LANGUAGE = "english", PORTUGUESE_LANGUAGE = "portuguese", SPANISH_LANGUAGE = "spanish";

    private void printAppInfo() {

        System.out.println("Application: "
                + getContext().getResourceMap().getString("Application.name"));
        System.out.println("Version: "
                + getContext().getResourceMap().getString("Application.version"));
    }

    /**
     * The lock object is kept so shutdown can release the directory.
     */
    private void lock() {

        m_applicationLock = new ApplicationLock();
                
        if (!m_applicationLock.lockUserDirectory()) {
            JOptionPane.showMessageDialog(null, getContext().getResourceMap().getString("LockUserDir"),
                    getContext().getResourceMap().getString("Application.name"),
                    JOptionPane.ERROR_MESSAGE);
            exit();
        }
    }

    /**
     * The list from the most recent start; it stays set after the gateway is turned off.
     */
    public List<ModbusTcpServerListType> getModbusTcpServerList() {
        return modbusTcpServerList;
    }

    /**
     * Null while the gateway is off.
     */
    public List<TCPManagement> getCommunicationServers() {
        return communicationServers;
    }
    
     private String m_strLanguage = null;
    private List<ModbusTcpServerListType> modbusTcpServerList;
    
    public String getLanguage() {
        return m_strLanguage;
    }

    public void setLanguage(String m_strLanguage) {
        this.m_strLanguage = m_strLanguage;
    }

     /**
      * This reads the configuration file again, independently of gatewayConfig. It overwrites the
      * language chosen in initialize with the file's value, where the file sets one.
      */
     public void startCommunicationGateway() throws IOException {
        File configurationFile = new File(CONFIGURATION_DIR, GATEWAY_CONFIGURATION_FILE_NAME);

        GatewayConfigType gatewayConfiguration = GatewayConfigurationFile.loadFile(configurationFile.getPath());

        String strLanguage = GatewayConfigurationFile.getLanguage(gatewayConfiguration);
        if (strLanguage != null) {
            m_strLanguage = strLanguage;
        }

        // Replaced on each start, together with a fresh server list.
        modbusTcpServerList = gatewayConfiguration.getModbusTcpServerList();
        communicationServers = new ArrayList<>();

        // An IOException in one entry's setup is logged and the remaining entries still run; an
        // entry whose constructor throws never reaches the list.
        modbusTcpServerList.forEach((s) -> {
            try {
                //creates a tcp communication server with given port number for each server in the configuration file
                TCPManagement communicationServer = new TCPManagement(s.getPortNumber());
                communicationServers.add(communicationServer);
                communicationServer.subscribeClients(s.getSubscribe());
                //adds to tcp server the authorized clients addresses from the configuration file
                s.getAuthorizedAddress().forEach((authorizedAddress) -> {
                    try {
                        // An unresolvable host is logged and skipped, while the entry's other
                        // addresses are still added.
                        communicationServer.addAuthorizedAddress(InetAddress.getByName(authorizedAddress));
                    } catch (UnknownHostException ex1) {
                        Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                });

                // Each server gets its own single-thread scheduler, which starts at once. The 200
                // ms delay counts from the end of each run: a run taking 50 ms means the next
                // starts 250 ms after the previous one began. Turning the gateway off shuts it down.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                communicationSchedulers.add(scheduler);
                scheduler.scheduleWithFixedDelay(() -> communicationServer.addTCPClientConnection(), 0, 200, TimeUnit.MILLISECONDS);

            } catch (IOException ex) {
                Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, ex.getMessage());
            }
        });
        
        // Registered with the connection manager after every server has been created.
        ModbusTcpServerDeviceConnection serverConnection = new GatewayConnection();
        
        TargetDeviceConnectionManager.addServerDeviceConnection(serverConnection);

        // Fires a property change, updating the selected state of the toggle action.
        setGatewayOn(true);
    }

    public void startFtpServer() throws IOException {
        startFtpServer(true);
    }

    /**
     * store() runs only when asked and starting the server did not throw. Loading passes false,
     * since not every connection is registered yet.
     */
    public void startFtpServer(boolean blnStore) throws IOException {
        // If starting throws, the exception propagates and store() is skipped.
        ftpClientProvider.startFtpServer();
        if (blnStore) {
            ConnectionHandler.store();
        }
    }

    public boolean isFtpServerOn() {
        return ftpClientProvider.isFtpServerOn();
    }

    public void stopFtpServer() throws IOException {
        // The store call runs only when stopping returns without throwing.
        ftpClientProvider.stopFtpServer();
        ConnectionHandler.store();
    }
    
    /**
     * selectedProperty ties the action's selected state to gatewayOn, so setGatewayOn keeps a
     * bound toggle control in sync.
     */
    @Action(selectedProperty="gatewayOn")
    public void toggleCommunicationGateway() {

        if (communicationServers == null) {
            
            try {
                startCommunicationGateway();
            } catch (IOException ex) {
                Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, "Could not start server: {0}", ex.getMessage());
            }
        } else {

            // Servers are shut down before their schedulers; shutdown lets a running poll finish
            // but starts no new one, and clearing the list lets the next start build fresh
            // schedulers.
            communicationServers.forEach((s) -> s.shutDownServer());
            communicationSchedulers.forEach((s) -> s.shutdown());
            communicationSchedulers.clear();
            
            communicationServers = null;

            setGatewayOn(false);
        }
    }

    /**
     * Starts true, so the setGatewayOn(true) call during initialize fires no change, since the
     * value is the same.
     */
    private boolean gatewayOn = true;

    public boolean isGatewayOn() {
        return gatewayOn;
    }

    public void setGatewayOn(boolean b) {
        boolean old = isGatewayOn();
        gatewayOn = b;
        // A property change event is delivered only when the old and new values differ.
        firePropertyChange("gatewayOn", old, isGatewayOn());
    }

  @Action
    public void showModbusTCPSettings() { 
        // A new dialog is built on each call, owned by the main frame, centred on it and given the
        // FTP user manager.
        JFrame mainFrame = DesktopApplicationGateway.getApplication().getMainFrame();
        JDialog dialog = new ModbusTCPSettings(mainFrame, ftpClientProvider.getUserManager());
        dialog.setLocationRelativeTo(mainFrame);
        
        DesktopApplicationGateway.getApplication().show(dialog);               
    }
}
