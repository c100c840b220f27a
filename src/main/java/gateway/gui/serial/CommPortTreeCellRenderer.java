package gateway.gui.serial;

import gateway.DesktopApplicationGateway;
import gateway.gui.OverlayIcon;

import javax.swing.Icon;

import net.weg.wcomm.serial.SerialCommPort;

import org.jdesktop.application.ResourceMap;

/**
 * Provides the icon and tooltip shown for a serial port node in the tree
 */
public abstract class CommPortTreeCellRenderer
{
		/**
		 * Gets the icon of a port node, with an error overlay if the port is not open
		 *
		 * @param node
		 */
		public static Icon getIcon(CommPortNode node)
		{
			// Initial variables
			Icon icon = null;
			
			// Get the resource map for later use
			ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(node.getClass());
			
			// Always start with the icon specified in the resources
			icon = resourceMap.getImageIcon("icon");
			// The overlay depends only on isOpen, so a port that is missing but reports open gets
			// the plain icon.
			SerialCommPort commport = node.getSerialCommPort();
			
			// If the port is not open,
			if (!commport.isOpen())
			{
					// Create an overlay icon with the base icon and the error overlay
					icon = new OverlayIcon(icon, resourceMap.getParent().getImageIcon("errorOverlayIcon"));
			}
			
			// The overlay image comes from the parent resource map, so every node class shares it
			// and does not define its own.
			return icon;
		}
	
		/**
		 * Gets the tooltip of a port node, or null if the port exists and is open
		 *
		 * @param node
		 */
		public static String getTooltip(CommPortNode node)
		{
			// Initial variables
			String strTooltip = null;
			
			SerialCommPort commport = node.getSerialCommPort();
			ResourceMap resourceMap = DesktopApplicationGateway.getApplication().getContext().getResourceMap(node.getClass());
			
			// If it does not exist
			if (!commport.portExists())
			{
					// The missing-port check comes first, so it wins over the closed message when
					// both conditions hold.
					strTooltip = resourceMap.getString("UnexistentSerialPort", commport.getPortName());
			}
			else if (!commport.isOpen())
				// If it exists but is not opened
			{
					strTooltip = resourceMap.getString("SerialPortClosed", commport.getPortName());
			}
			
			// Null means no tooltip is shown; this happens only for a port that exists and is
			// open.
			return strTooltip;
		}
}
