/*
 * Reads the basic device identification of one Modbus RTU device over USB as a cancellable
 * background task of the Swing Application Framework. doInBackground asks identify for the
 * identification strings, publishes their text form, then reports success or failure through the
 * status message; subclasses can override the two protected report hooks.
 */
package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.weg.wcomm.modbus.NegativeConfirmationException;
import net.weg.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.weg.wcomm.modbus.exception.ModbusUnexpectedResponseException;
import net.weg.wcomm.modbus.usb.client.ModbusUsbHelper;
import net.weg.wcomm.modbus.usb.client.ModbusUsbRTUMaster;

import org.jdesktop.application.Task;

public class ModbusUsbRTUDeviceIdentification extends Task<Object, Object[]>
{
   protected final ModbusUsbHelper client;
   
   /**
    * Counts successful identifications; each run adds at most one.
    */
   protected int m_intDevicesFound = 0;
   
   public ModbusUsbRTUDeviceIdentification(ModbusUsbRTUMaster protocol) 
   {
      super(DesktopApplicationGateway.getApplication());
            
      // Lets the framework's task UI offer a cancel action; cancelled then sets the status
      // message.
      setUserCanCancel(true);
      
      client = new ModbusUsbHelper(protocol);
   }
   
   @Override
   public Object doInBackground() 
   {
      if (!this.isCancelled())
      {
         setMessage(DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusUsbRTUDeviceIdentification.class).getString("Identifying"));
         
         String[] identification = this.identify();
         
         setProgress(100);
         
         // Published even when identification failed, in which case Arrays.toString yields the
         // text "null".
         publish(new Object[][]
         {
            {Arrays.toString(identification)}
         });
         
         if (identification != null)
         {
            m_intDevicesFound++;
            
            this.deviceIdentified(Arrays.toString(identification));
         }
         else this.noDeviceIdentified();
      }
      
      return null;
   }
   
   /**
    * Returns null when any of the three caught Modbus errors occurs, after logging it, so callers
    * test for null rather than catching.
    */
   private String[] identify()
   {
      String[] identification = null;
      
      // Holding the helper's lock keeps this request from interleaving with other code that locks
      // the same helper.
      synchronized(client)
      {
         try
         {
            identification = client.readBasicDeviceIdentification();
         }
         catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex)
         {
            Logger.getLogger(ModbusUsbRTUDeviceIdentification.class.getName()).log(Level.SEVERE, null, ex);
         }         
      }
      
      return identification;
   }
   
   protected void deviceIdentified(String strIdentification)
   {
      setMessage(DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusUsbRTUDeviceIdentification.class).getString("Identified", strIdentification));
   }
   
   protected void noDeviceIdentified()
   {
      setMessage(DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusUsbRTUDeviceIdentification.class).getString("NotIdentified"));
   }
   
   @Override
   protected void cancelled()
   {
      setMessage(DesktopApplicationGateway.getApplication().getContext().getResourceMap(ModbusUsbRTUDeviceIdentification.class).getString("Cancelled"));
   }
}
