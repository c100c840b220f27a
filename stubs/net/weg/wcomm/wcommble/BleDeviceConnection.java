/*
 * Stand-in for the outside BLE library (not available; no BLE hardware here): a connection to
 * one unit behind a BLE master, named BLE/<peripheral>/@<unitId>.
 */
package net.weg.wcomm.wcommble;

import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.wcommble.client.BleMaster;

public class BleDeviceConnection extends TargetDeviceConnection {

    public BleDeviceConnection(BleMaster master, String peripheralName, int unitId) {
        super(createName(peripheralName, unitId), master);
        master.setCurrentSlaveAddress(unitId);
    }

    public static String createName(String peripheralName, int unitId) {
        return "BLE/" + peripheralName + "/@" + unitId;
    }

    @Override
    public BleMaster getProtocol() {
        return (BleMaster) super.getProtocol();
    }
}
