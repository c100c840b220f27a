/*
 * Stand-in for the outside CAN library (not available; no CAN hardware here): the CAN addressing
 * of a controller, source (the gateway's address), destination (the device's) and priority.
 */
package br.ufc.locem.wcomm.can.client;

public class CanProtocol {

    private final int source;
    private final int destination;
    private final int priority;

    public CanProtocol(int source, int destination, int priority) {
        this.source = source;
        this.destination = destination;
        this.priority = priority;
    }

    public int getSource() {
        return source;
    }

    public int getDestination() {
        return destination;
    }

    public int getPriority() {
        return priority;
    }
}
