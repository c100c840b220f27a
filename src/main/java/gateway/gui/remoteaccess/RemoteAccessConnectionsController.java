/*
 * Turns a JSON array of objects into a table on a selection panel and keeps the connection the
 * panel reports as selected. load takes column names from the first object's keys, builds one row
 * of string values per object, and passes both to the panel. The panel's property-change events
 * update the selection, which store returns and isValid checks. getComponent creates the panel on
 * first use and registers this controller as its listener, so selection events only arrive for a
 * panel obtained through it.
 */
package gateway.gui.remoteaccess;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteAccessConnectionsController implements PropertyChangeListener {
    
    public static String REMOTE_ACCESS_ENDPOINT = "/api/v1/user/remoteAccess";

    private RemoteAccessConnectionsPanel component;
    
    private ConnectionData selectedConnection;
    
    public RemoteAccessConnectionsPanel getComponent() {
        if (component == null) {
            component = new RemoteAccessConnectionsPanel();
            component.addPropertyChangeListener(this);
        }
        return component;
    }

    public void load(JSONArray jsonArray) {
                
        List<String> columnsList = new ArrayList<>();
        List<String[]> valuesList = new ArrayList<>();

        for (Object n : jsonArray) {
            JSONObject obj = (JSONObject) n;

            // Columns come only from the first object, in its key iteration order. Every later
            // object must have each of those keys or obj.get throws JSONException, and any extra
            // keys are ignored.
            if (columnsList.isEmpty()) {
                obj.keys().forEachRemaining(fieldName -> columnsList.add(fieldName));
            }

            List<String> rowList = new ArrayList<>();
            columnsList.forEach(name -> rowList.add(obj.get(name).toString()));
            valuesList.add(rowList.toArray(new String[rowList.size()]));

        }
        
        // An empty array reaches the panel as zero rows and zero columns.
        getComponent().loadTable(valuesList.toArray(new String[valuesList.size()][]), columnsList.toArray(new String[columnsList.size()]));
    }

    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(RemoteAccessConnectionsPanel.PROP_SELECTION_CHANGED)){
            // The cast expects the panel to send ConnectionData; a null new value clears the
            // selection, so isValid returns false.
            selectedConnection = (ConnectionData) evt.getNewValue();
        }
    }
    
    public ConnectionData store(){
        return selectedConnection;
    }
    
    public boolean isValid(){
        return selectedConnection != null;
    }
    
    /**
     * Immutable holder for the chosen connection's server user, server address, server port and
     * wcomm port.
     */
    public final static class ConnectionData {
        
        private final String serverUser;
        private final String serverAddress;
        private final int serverPort;
        private final int wcommPort;

        public ConnectionData(String serverUser, String serverAddress, int serverPort, int wcommPort) {
            this.serverPort = serverPort;
            this.serverAddress = serverAddress;
            this.serverUser = serverUser;
            this.wcommPort = wcommPort;
        }

        public int getServerPort() {
            return serverPort;
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public String getServerUser() {
            return serverUser;
        }

        public int getWcommPort() {
            return wcommPort;
        }
        
    }
}
