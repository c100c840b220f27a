/*
 * Stand-in for the outside BLE library (not available; no BLE hardware here): a BLE peripheral.
 * It keeps its name and an open flag; nothing is opened.
 */
package net.weg.wcomm.wcommble.client;

public class BleController {

    private final String name;
    private volatile boolean open = true;

    public BleController(String peripheralName) {
        this.name = peripheralName;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public void closeDevice() {
        open = false;
    }
}
