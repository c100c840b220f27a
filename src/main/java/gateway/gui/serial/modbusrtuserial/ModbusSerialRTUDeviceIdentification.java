/*
 * Scans a range of Modbus RTU slave addresses on one serial master as a cancellable background
 * application task, trying a basic device identification read at each address. For each address it
 * posts a status message, reads under a lock on the master, updates progress, publishes an
 * address/identification row and calls the found or not-found hook. With the stop-at-first flag it
 * ends after the first device that answers.
 */
package gateway.gui.serial.modbusrtuserial;

import gateway.DesktopApplicationGateway;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.weg.wcomm.modbus.NegativeConfirmationException;
import net.weg.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.weg.wcomm.modbus.exception.ModbusUnexpectedResponseException;
import net.weg.wcomm.modbus.serial.client.ModbusSerialHelper;
import net.weg.wcomm.modbus.serial.client.ModbusSerialRTUMaster;

import org.jdesktop.application.Task;

public class ModbusSerialRTUDeviceIdentification
	extends Task<Object, Object[]> {
	protected final ModbusSerialHelper client;
	
	protected final int m_intStartingAddress;
	protected final int m_intLastAddress;
	protected final boolean m_blnStopAtFirst;
	
	protected int m_intDevicesFound = 0;
	
	public ModbusSerialRTUDeviceIdentification(ModbusSerialRTUMaster protocol, boolean blnStopAtFirst) {
		// Scans the full range 1 to 247, the individual slave addresses that Modbus serial allows.
		this(protocol, 1, 247, blnStopAtFirst);
	}
	
	public ModbusSerialRTUDeviceIdentification(ModbusSerialRTUMaster protocol, int intStartingAddress, int intLastAddress, boolean blnStopAtFirst) {
		super(DesktopApplicationGateway.getApplication());
		
		setUserCanCancel(true);
		
		this.client = new ModbusSerialHelper(protocol);
		
		this.m_intStartingAddress = intStartingAddress;
		this.m_intLastAddress = intLastAddress;
		
		this.m_blnStopAtFirst = blnStopAtFirst;
	}
	
	@Override
	@SuppressWarnings({"WrapperTypeMayBePrimitive", "ThrowableResultIgnored"})
	public Object doInBackground() {
		// Both bounds are inclusive, and cancellation is checked only before each address, so a
		// read that is already running finishes first.
		for(int intAddress = m_intStartingAddress; intAddress <= m_intLastAddress && !isCancelled(); intAddress++) {
			setMessage(
				DesktopApplicationGateway.getApplication()
					.getContext().getResourceMap(ModbusSerialRTUDeviceIdentification.class)
					.getString("Identifying", client.getProtocol().getPortName(), intAddress)
			);
			String[] identification = this.identify(intAddress);
			
			// Multiplying before dividing keeps the integer percentage meaningful: for 1 to 247,
			// address 1 gives 100*1/247 = 0 and address 247 gives 100. The divisor is never zero
			// here, because the loop runs only when the last address is not below the start.
			setProgress(100*(intAddress - m_intStartingAddress + 1)/(m_intLastAddress - m_intStartingAddress + 1));
			// A failed read publishes the text "null", because Arrays.toString turns a null array
			// into that string.
			publish(
				new Object[][] {
					{intAddress, Arrays.toString(identification)}
				}
			);
			
			if(identification != null) {
				m_intDevicesFound++;
				this.deviceIdentified(intAddress, Arrays.toString(identification));
				
				if(m_blnStopAtFirst) {
					// Ends the task early, so progress stays below 100 unless the device was found
					// at the last address.
					return null;
				}
			} else {
				this.noDeviceIdentified(intAddress);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the read throws one of the three Modbus exceptions, which are logged and
	 * not rethrown.
	 */
	private String[] identify(int intAddress) {
		String[] identification = null;
		    // The address change and the read are held under one lock on the port's shared master.
		    // Other code that also synchronizes on it cannot retarget the slave in between.
		    synchronized(client.getProtocol()) {		
		        client.getProtocol().setCurrentSlaveAddress(intAddress);
		    try {
			    identification = client.readBasicDeviceIdentification();
		    } catch (  NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
			    Logger.getLogger(ModbusSerialRTUDeviceIdentification.class.getName()).log(Level.SEVERE, null, ex);
		    }
		}
		
		return identification;
	}
	
	/**
	 * template method to be overwritten by subclasses
	 * @param intAddress slave address of the identified device
	 * @param strIdentification identification read from the device
	 */
	@SuppressWarnings("WrapperTypeMayBePrimitive")
	protected void deviceIdentified(int intAddress, String strIdentification) {
		setMessage(
			DesktopApplicationGateway.getApplication()
				.getContext().getResourceMap(ModbusSerialRTUDeviceIdentification.class)
				.getString("Identified", client.getProtocol().getPortName(), intAddress, strIdentification)
		);
	}
	
	@SuppressWarnings("WrapperTypeMayBePrimitive")
	protected void noDeviceIdentified(int intAddress) {		
		setMessage(
			DesktopApplicationGateway.getApplication()
				.getContext().getResourceMap(ModbusSerialRTUDeviceIdentification.class)
				.getString("NotIdentified", client.getProtocol().getPortName(), intAddress)
		);
	}

	/**
	 * Runs when the task is cancelled; the message names the port but no address.
	 */
	@Override
	protected void cancelled() {
		setMessage(
			DesktopApplicationGateway.getApplication()
				.getContext().getResourceMap(ModbusSerialRTUDeviceIdentification.class)
				.getString("Cancelled", client.getProtocol().getPortName())
		);
	}
}
