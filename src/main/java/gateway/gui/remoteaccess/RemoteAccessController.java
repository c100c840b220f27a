/*
 * Runs a remote access login from a panel. A connect event authenticates against the configured
 * API address, fetches the user's permitted gateways, and shows them in a modal OK/Cancel dialog.
 * If a gateway is chosen, it opens a ClientConnection to it and shows the resulting local port on
 * the panel. Each remote call waits on its future with get(), so the calling thread blocks until
 * the response arrives. disconnect closes the stored connection and marks the panel disconnected;
 * connect also calls it after any caught failure.
 */
package gateway.gui.remoteaccess;

import gateway.application.xml.generated.RemoteAccessConfigType;

import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.weg.wcomm.remoteaccess.auth.RemoteAccessAuthController;
import net.weg.wcomm.remoteaccess.client.ClientConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openide.util.Exceptions;

public class RemoteAccessController implements PropertyChangeListener {

    private final String remoteAccessApiAddress;
    private final int localRemoteAccessPort;

    private RemoteAccessPanel component;
    
    private ClientConnection clientConnection;

    public RemoteAccessController(RemoteAccessConfigType config) {
        this.remoteAccessApiAddress = config.getAddress();
        // This port is later passed to ClientConnection.connect as the local port.
        this.localRemoteAccessPort = config.getPort();
    }

    public RemoteAccessPanel getComponent() {
        if (component == null) {
            component = new RemoteAccessPanel();
            component.addPropertyChangeListener(this);
            // A new panel always starts in the disconnected state.
            component.setConnected(false);
        }
        return component;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A switch on a null string would throw NullPointerException, so events without a property
        // name are skipped.
        if (null != evt.getPropertyName()) {
            switch (evt.getPropertyName()) {
                case RemoteAccessPanel.PROP_BUTTON_CONNECT:
                    connect();
                    break;
                case RemoteAccessPanel.PROP_BUTTON_DISCONNECT:
                    disconnect();
                    break;
            }
        }
    }

    private void connect() {
        try {

            String token = RemoteAccessAuthController.userAuth(
                    remoteAccessApiAddress,
                    getComponent().getEmail(),
                    new String(getComponent().getPassword())).get();

            // An empty token ends the attempt silently, with no error dialog.
            if (token.isEmpty()) {
                return;
            }

            JSONObject userConnections = RemoteAccessAuthController.userPermissions(remoteAccessApiAddress, token).get();
            
            // A response carrying an "error" key is dropped without feedback. Otherwise a missing
            // "gateways" array throws JSONException, which the catch below handles.
            if(!userConnections.has("error")){

                JSONArray connections = userConnections.getJSONArray("gateways");

                RemoteAccessConnectionsController remoteAccessConnectionController = new RemoteAccessConnectionsController();
                remoteAccessConnectionController.load(connections);

                final JOptionPane optionPane = new JOptionPane(remoteAccessConnectionController.getComponent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                JDialog dialog = optionPane.createDialog(getComponent(), "Connection");
                dialog.setResizable(true);
                // The dialog from createDialog is modal, so this call blocks until the user closes
                // it.
                dialog.setVisible(true);

                // The value is null when the dialog is closed without pressing a button
                Object selectedValue = optionPane.getValue();
                // The connection is opened only if OK was pressed and a row was selected; Cancel,
                // closing the window or having no selection leaves everything unchanged.
                if (selectedValue instanceof Integer && (Integer) selectedValue == JOptionPane.OK_OPTION
                        && remoteAccessConnectionController.isValid()) {
                    
                    RemoteAccessConnectionsController.ConnectionData connectionData = remoteAccessConnectionController.store();

                    // The connection is kept in a field so that disconnect can close it later.
                    clientConnection = new ClientConnection(connectionData.getServerUser(), connectionData.getServerAddress(), connectionData.getServerPort());

                    // The returned port is what the panel shows as its address.
                    int port = clientConnection.connect(getComponent().getEmail(),
                            token,
                            connectionData.getWcommPort(),
                            localRemoteAccessPort);

                        getComponent().setConnected(true);
                        getComponent().setAddress(port);
                }

            }

        } catch (HeadlessException | IOException | InterruptedException | URISyntaxException | ExecutionException | JSONException ex) {
            Exceptions.printStackTrace(ex);
            // Closes any stored connection, including one kept from an earlier connect, before the
            // error message is shown.
            disconnect();
            JOptionPane.showMessageDialog(getComponent(), "Connection failed", "Remote Access", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void disconnect() {
        // Does nothing when no connection was ever opened. If closing throws IOException, the
        // panel stays marked as connected.
        if (clientConnection != null) {
            try {
                clientConnection.disconnect();
                getComponent().setConnected(false);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }
}
