/*
 * Replacement for the outside Modbus library (not available): a named connection to a target.
 */
package net.weg.wcomm.modbus.management;

import java.io.IOException;

import net.weg.wcomm.modbus.ModbusMaster;
import net.weg.wcomm.modbus.ModbusPDU;

public interface TargetConnection {

    /**
     * What a name that is not registered resolves to: it has an empty name and no device
     * behind it.
     */
    TargetDeviceConnection UNAVAILABLE = new TargetDeviceConnection("", new ModbusMaster() {
        @Override
        protected ModbusPDU send(int unitId, ModbusPDU request) throws IOException {
            throw new IOException("Target connection unavailable");
        }
    }) {
    };

    String getName();

    String getDescription();
}
