/*
 * Replacement for the outside FTP library (not available): the user manager of the gateway's FTP
 * server. One user, "admin"; the SHA-256 of its password is kept in conf/ftp_users.properties
 * (the first password, while the file does not exist, is "admin").
 */
package net.weg.wcomm.ftp.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceUserManagerImpl implements UserManager {

    public static final String ADMIN = "admin";
    private static final String DEFAULT_PASSWORD = "admin";
    private static final String PASSWORD_KEY = "admin.password.sha256";
    private static final File PASSWORD_FILE = new File("conf", "ftp_users.properties");

    private final BaseUser admin = new BaseUser();

    public DeviceUserManagerImpl() {
        admin.setName(ADMIN);
        admin.setHomeDirectory(".");
        admin.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0),
                new TransferRatePermission(0, 0)));
    }

    public boolean isValidPassword(char[] password) throws IOException {
        return hash(new String(password)).equals(storedHash());
    }

    public void changeAdminPassword(String password) {
        Properties properties = new Properties();
        properties.setProperty(PASSWORD_KEY, hash(password));
        try (OutputStream out = new FileOutputStream(PASSWORD_FILE)) {
            properties.store(out, "FTP admin password (SHA-256)");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private String storedHash() throws IOException {
        if (!PASSWORD_FILE.exists()) {
            return hash(DEFAULT_PASSWORD);
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(PASSWORD_FILE)) {
            properties.load(in);
        }
        return properties.getProperty(PASSWORD_KEY, "");
    }

    private static String hash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public User authenticate(Authentication authentication) throws AuthenticationFailedException {
        if (authentication instanceof UsernamePasswordAuthentication auth && ADMIN.equals(auth.getUsername())
                && auth.getPassword() != null) {
            try {
                if (isValidPassword(auth.getPassword().toCharArray())) {
                    return admin;
                }
            } catch (IOException ex) {
                throw new AuthenticationFailedException("Password file unreadable", ex);
            }
        }
        throw new AuthenticationFailedException("Authentication failed");
    }

    @Override
    public User getUserByName(String name) {
        return ADMIN.equals(name) ? admin : null;
    }

    @Override
    public String[] getAllUserNames() {
        return new String[]{ADMIN};
    }

    @Override
    public void delete(String name) throws FtpException {
        throw new FtpException("Users cannot be deleted");
    }

    @Override
    public void save(User user) throws FtpException {
        throw new FtpException("Users cannot be saved");
    }

    @Override
    public boolean doesExist(String name) {
        return ADMIN.equals(name);
    }

    @Override
    public String getAdminName() {
        return ADMIN;
    }

    @Override
    public boolean isAdmin(String name) {
        return ADMIN.equals(name);
    }
}
