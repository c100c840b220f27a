/*
 * Supplies the FTP client with its target device, using one connection string both to create the
 * device connection and, as a name, to look it up.
 */
package gateway;

import java.net.ConnectException;

import net.weg.wcomm.ftp.ModbusFtpClientProvider;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

public class ModbusFtpClientImpl extends ModbusFtpClientProvider {
    
    /**
     * Empty until setFtpConnection runs.
     */
    private String connection = ""; 

    protected final TargetDeviceConnection getTargetConnection() throws ConnectException {
    
        return TargetDeviceConnectionManager.getTargetDeviceConnectionByName(connection);  
    }

     public String getFtpConnection()  {
        return connection;
    }

    public void setFtpConnection(String connection) {
        // The connection is created before the string is saved, so if creation throws, the
        // previous value is kept.
        GatewayConnection.createConnection(connection);
        this.connection = connection;
    }
}
