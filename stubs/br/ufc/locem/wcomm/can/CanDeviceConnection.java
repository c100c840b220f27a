/*
 * Stand-in for the outside CAN library (not available; no CAN hardware here): a connection to
 * one unit behind a CAN master, named CAN/<device>/<hardware>/@<unitId>.
 */
package br.ufc.locem.wcomm.can;

import br.ufc.locem.wcomm.can.client.CanMaster;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;

public class CanDeviceConnection extends TargetDeviceConnection {

    public CanDeviceConnection(CanMaster master, String deviceName, String hardwareName, int unitId) {
        super(createName(deviceName, hardwareName, unitId), master);
        master.setCurrentSlaveAddress(unitId);
    }

    public static String createName(String deviceName, String hardwareName, int unitId) {
        return "CAN/" + deviceName + "/" + hardwareName + "/@" + unitId;
    }

    @Override
    public CanMaster getProtocol() {
        return (CanMaster) super.getProtocol();
    }
}
