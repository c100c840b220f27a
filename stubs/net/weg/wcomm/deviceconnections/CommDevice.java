/*
 * Replacement for the outside library (not available): a device that a connection opens when it
 * is registered and closes when it is removed.
 */
package net.weg.wcomm.deviceconnections;

public interface CommDevice {

    void openPort();

    void closePort();
}
