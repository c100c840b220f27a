/*
 * Stand-in for the outside CAN library (not available; no CAN hardware here): a CAN adapter
 * channel. It keeps its settings and an open flag; nothing is opened.
 */
package br.ufc.locem.wcomm.can.client;

public class CanController {

    private final String name;
    private final String hardware;
    private volatile CanProtocol canProtocol;
    private volatile int channelMask;
    private volatile int baudrate;
    private volatile boolean open = true;

    public CanController(String deviceName, String hardwareName, int wcommCanAddress, int deviceCanAddress,
            int priority, int deviceChannelMask, int baudRate) {
        this.name = deviceName;
        this.hardware = hardwareName;
        this.canProtocol = new CanProtocol(wcommCanAddress, deviceCanAddress, priority);
        this.channelMask = deviceChannelMask;
        this.baudrate = baudRate;
    }

    public String getName() {
        return name;
    }

    public String getHardware() {
        return hardware;
    }

    public int getChannelMask() {
        return channelMask;
    }

    public void setChannelMask(int channelMask) {
        this.channelMask = channelMask;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public int getPriority() {
        return canProtocol.getPriority();
    }

    public CanProtocol getCanProtocol() {
        return canProtocol;
    }

    public void updateCanProtocol(int source, int destination, int priority) {
        canProtocol = new CanProtocol(source, destination, priority);
    }

    public boolean isOpen() {
        return open;
    }

    public void closeDevice() {
        open = false;
    }
}
