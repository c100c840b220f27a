/*
 * Replacement for the outside FTP library (not available): the gateway's FTP server, on Apache
 * FtpServer. It listens on 127.0.0.1, port from the system property gateway.ftp.port (default
 * 2121), with DeviceUserManagerImpl as user manager. The files of the selected target connection
 * stand for the target device's files: they are served from ftp/<connection name, '/' -> '_'>.
 * "SITE CONNECT <connection>" selects the target connection (setFtpConnection); file commands are
 * refused while getTargetConnection() gives TargetConnection.UNAVAILABLE.
 */
package net.weg.wcomm.ftp;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.weg.wcomm.ftp.impl.DeviceUserManagerImpl;
import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public abstract class ModbusFtpClientProvider {

    private static final Logger LOGGER = Logger.getLogger(ModbusFtpClientProvider.class.getName());
    private static final String SITE_CONNECT = "CONNECT ";
    private static final Set<String> FILE_COMMANDS = Set.of("CWD", "CDUP", "LIST", "NLST", "MLSD", "MLST",
            "STAT", "RETR", "STOR", "STOU", "APPE", "DELE", "MKD", "RMD", "RNFR", "RNTO", "SIZE", "MDTM");

    private final DeviceUserManagerImpl userManager = new DeviceUserManagerImpl();
    private FtpServer server;

    protected abstract TargetDeviceConnection getTargetConnection() throws ConnectException;

    public abstract String getFtpConnection();

    public abstract void setFtpConnection(String connection);

    public DeviceUserManagerImpl getUserManager() {
        return userManager;
    }

    /**
     * Starts the server, or restarts it when it runs.
     */
    public synchronized void startFtpServer() throws IOException {
        stopFtpServer();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(Integer.getInteger("gateway.ftp.port", 2121));
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        factory.setFileSystem(user -> new TargetFileSystemView(user));
        factory.setFtplets(new HashMap<>(Map.of("target", new TargetFtplet())));
        FtpServer newServer = factory.createServer();
        try {
            newServer.start();
        } catch (FtpException | RuntimeException ex) {
            throw new IOException("FTP server could not start", ex);
        }
        server = newServer;
        LOGGER.log(Level.INFO, "FTP server started on port {0,number,#}", Integer.getInteger("gateway.ftp.port", 2121));
    }

    public synchronized void stopFtpServer() {
        if (server != null) {
            server.stop();
            server = null;
            LOGGER.info("FTP server stopped");
        }
    }

    public synchronized boolean isFtpServerOn() {
        return server != null && !server.isStopped();
    }

    private boolean isTargetAvailable() {
        try {
            return getTargetConnection() != TargetConnection.UNAVAILABLE;
        } catch (ConnectException ex) {
            return false;
        }
    }

    private static File folderOf(String connection) {
        return new File("ftp", connection.replace('/', '_'));
    }

    /**
     * Selects the target with SITE CONNECT, and refuses file commands while there is none.
     */
    private class TargetFtplet extends DefaultFtplet {

        @Override
        public FtpletResult onLogin(FtpSession session, FtpRequest request) {
            LOGGER.log(Level.INFO, "FTP login, target connection \"{0}\" {1}",
                    new Object[]{getFtpConnection(), isTargetAvailable() ? "available" : "unavailable"});
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
            String command = request.getCommand().toUpperCase();
            String argument = request.getArgument();
            if (command.equals("SITE") && argument != null && argument.toUpperCase().startsWith(SITE_CONNECT)) {
                String connection = argument.substring(SITE_CONNECT.length()).trim();
                try {
                    setFtpConnection(connection);
                } catch (RuntimeException ex) {
                    LOGGER.log(Level.WARNING, "SITE CONNECT " + connection, ex);
                    session.write(new DefaultFtpReply(501, "Cannot connect to " + connection));
                    return FtpletResult.SKIP;
                }
                session.write(new DefaultFtpReply(200, "Target connection " + connection
                        + (isTargetAvailable() ? " available" : " unavailable")));
                return FtpletResult.SKIP;
            }
            if (FILE_COMMANDS.contains(command) && !isTargetAvailable()) {
                session.write(new DefaultFtpReply(550, "No target device connection"));
                return FtpletResult.SKIP;
            }
            return FtpletResult.DEFAULT;
        }
    }

    /**
     * The files of the selected target connection: a native view on its folder, made again when
     * the selection changes.
     */
    private class TargetFileSystemView implements FileSystemView {

        private final User user;
        private String connection;
        private FileSystemView view;

        TargetFileSystemView(User user) {
            this.user = user;
        }

        private synchronized FileSystemView view() throws FtpException {
            String current = getFtpConnection();
            if (view == null || !current.equals(connection)) {
                BaseUser target = new BaseUser(user);
                target.setHomeDirectory(folderOf(current).getAbsolutePath());
                NativeFileSystemFactory factory = new NativeFileSystemFactory();
                factory.setCreateHome(true);
                view = factory.createFileSystemView(target);
                connection = current;
            }
            return view;
        }

        @Override
        public FtpFile getHomeDirectory() throws FtpException {
            return view().getHomeDirectory();
        }

        @Override
        public FtpFile getWorkingDirectory() throws FtpException {
            return view().getWorkingDirectory();
        }

        @Override
        public boolean changeWorkingDirectory(String dir) throws FtpException {
            return view().changeWorkingDirectory(dir);
        }

        @Override
        public FtpFile getFile(String file) throws FtpException {
            return view().getFile(file);
        }

        @Override
        public boolean isRandomAccessible() throws FtpException {
            return view().isRandomAccessible();
        }

        @Override
        public synchronized void dispose() {
            if (view != null) {
                view.dispose();
            }
        }
    }
}
