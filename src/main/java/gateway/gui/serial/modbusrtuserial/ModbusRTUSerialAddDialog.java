package gateway.gui.serial.modbusrtuserial;

import gateway.DesktopApplicationGateway;
import gateway.connectionhandler.ConnectionHandler;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeNode;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Dialog to create a ModbusRTU connection
 */
public class ModbusRTUSerialAddDialog extends JDialog {
	ModbusRTUSerialNode m_node;

	/** Creates new form ModbusRTUSerialAddDialog
	 *
	 * @param node
	 */
	public ModbusRTUSerialAddDialog(Frame parent, ModbusRTUSerialNode node)
	{
		// Init components
		super(parent);
		initComponents();
		// Enter in any field triggers the add action.
		getRootPane().setDefaultButton(addButton);

		m_node = node;

		// Get a new model to ensure that no address used in this node
		// can be selected
		// Min address of the range
		final int intMinAddress = 1;

		// Max address of the range
		final int intMaxAddress = 247;

		// Only addresses from 1 to 247 can be chosen, and the model skips addresses already held
		// by children of this node.
		this.jSpinner1.setModel(new UniqueAddressModel(node, intMinAddress, intMaxAddress));

		// Set the spinner value to the minimum address, the model skips it if in use
		this.jSpinner1.setValue(intMinAddress);
	}

	@Action
	public void createSerialConnection() {

		// The text field value is passed as typed, empty included. The spinner model holds
		// Integers, so the cast holds.
		ConnectionHandler.addSerialConnection(jTextField1.getText(), m_node.getParent().toString(), (Integer)jSpinner1.getValue());

		// Hidden, not disposed; the window close button disposes instead.
		this.setVisible(false);
	}

	/** Number model that ensures that the value of the number is not included in
	 * used value
	 */
	public abstract static class UniqueNumberModel extends SpinnerNumberModel {

		/** Node where the children are stored */
		final TreeNode node;

		/** Constructor that will create the model between a min and max value
		 *
		 * @param node
		 * @param min
		 * @param max
		 */
		public UniqueNumberModel(TreeNode node, int min, int max) {

			// Create a number model with a valid initial value
			super(min, min, max, 1);

			// Must be assigned before isInUse runs below, because isInUse reads the children of
			// this node.
			this.node = node;

			// If the default value is in use, then skip immediately to a non used value
			if (isInUse(min)) {
				// This starts from min + 1 and skips used values. For example, with 1 and 2 used,
				// the start value becomes 3.
				setValue(getNextValue());
			}
		}

		@Override
		public final Object getNextValue() {

			// Get the next value
			Integer next = (Integer) super.getNextValue();
			// The base model returns null when one step would pass the maximum.
			if (next == null) {
				return null;
			}
			else
			{
				// If the value is in use, increase it
				while (isInUse(next)) {
					// A run of used values is skipped. For example, with 3 and 4 used, stepping up
					// from 2 gives 5.
					next++;
				}

				// Check that the value is truly in range
				if (getMaximum() != null && ((Comparable) getMaximum()).compareTo(next) < 0) {
					// The skip can overshoot. For example, stepping from 246 with 247 used gives
					// 248, which is refused with null so the spinner stays where it is.
					return null;
				}
			}

			return next;
		}

		@Override
		public final Object getPreviousValue() {

			// Get the previous value
			Integer previous = (Integer) super.getPreviousValue();
			if (previous == null) {
				return null;
			}
			else
			{
				// If the value is in use, lower it
				while (isInUse(previous)) {
					// A run of used values is skipped downward. For example, with 5 and 4 used,
					// stepping down from 6 gives 3.
					previous--;
				}

				// Check that the value is truly in range
				if (getMinimum() != null && ((Comparable) getMinimum()).compareTo(previous) > 0) {
					// The skip can undershoot. For example, stepping from 2 with 1 used gives 0,
					// which is refused.
					return null;
				}
			}

			return previous;
		}

		@Override
		public final void setValue(Object value) {

			// Get the previous value
			Object previousValue = getValue();

			// Set the desired new value
			super.setValue(value);

			// If the value we set is in use, we'll need to directionate
			if (isInUse((Integer) value)) {

				// Check if it came from a used value or not

				// If it came from an not used value, then set it back
				if (isInUse((Integer) previousValue)) {
					// The old value is used as well, for example after children changed.
					// getNextValue steps upward from the value just stored.
					value = getNextValue();
				} else {
					// A used address typed in is rejected by restoring the last value.
					value = previousValue;
				}
			}

			// When the value is redirected, listeners see two changes: first the used value, then
			// its replacement.
			super.setValue(value);
		}

		/** Checks if a value is being used
		 *
		 * @param value to check for
		 * @return true if the value is being used
		 */
		protected final boolean isInUse(Integer value) {
			// A null value, or a null met while reading a child, counts as not in use.
			try
			{
				for (int i = 0; i < node.getChildCount(); i++)
				{
					Object inUse = getNodeObject(i);

					// getAddress returns an int that is boxed to Integer, so equals matches by
					// numeric value.
					if (value.equals(inUse))
					{
						return true;
					}
				}
			}
			catch (NullPointerException e)
			{
				return false;
			}

			return false;
		}

		/** Gets the value being used in the child
		 *
		 * @param intNodeIndex index of the node
		 * @return value used by the child at that index
		 */
		protected abstract Object getNodeObject(int intNodeIndex);
	}

	class UniqueAddressModel extends UniqueNumberModel {

		/** Constructor, will create the model between min and max
		 *
		 * @param node
		 * @param min
		 * @param max
		 */
		public UniqueAddressModel(ModbusRTUSerialNode node, int min, int max) {
			super(node, min, max);
		}

		@Override
		protected Object getNodeObject(int intNodeIndex) {
			// Every child must be a ModbusRTUSerialConnectionNode, or the cast throws.
			return ((ModbusRTUSerialConnectionNode)node.getChildAt(intNodeIndex)).getAddress();
		}
	}

	@Action
	public void close() {
		// Only hides the dialog; the window close button disposes it.
		setVisible(false);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		addButton = new JButton();
		jLabel1 = new JLabel();
		jTextField1 = new JTextField();
		jLabel3 = new JLabel();
		jSpinner1 = new JSpinner();
		cancelButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceMap resourceMap = Application.getInstance(DesktopApplicationGateway.class).getContext().getResourceMap(ModbusRTUSerialAddDialog.class);
		setTitle(resourceMap.getString("title")); // NOI18N
		setModal(true);
		setName("modbusRTUSerialAddDialog"); // NOI18N
		setResizable(false);

		ActionMap actionMap = Application.getInstance(DesktopApplicationGateway.class).getContext().getActionMap(ModbusRTUSerialAddDialog.class, this);
		addButton.setAction(actionMap.get("createSerialConnection")); // NOI18N
		addButton.setName("addButton"); // NOI18N

		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
		jLabel1.setName("jLabel1"); // NOI18N

		jTextField1.setName("jTextField1"); // NOI18N

		jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
		jLabel3.setName("jLabel3"); // NOI18N

		jSpinner1.setName("jSpinner1"); // NOI18N

		cancelButton.setAction(actionMap.get("close")); // NOI18N
		cancelButton.setName("cancelButton"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabel1, GroupLayout.Alignment.TRAILING).addComponent(jLabel3, GroupLayout.Alignment.TRAILING)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jTextField1, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE).addComponent(jSpinner1, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(addButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton))).addContainerGap()));

		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabel1, jLabel3});

		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, cancelButton});

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel3).addComponent(jSpinner1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(cancelButton).addComponent(addButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}// </editor-fold>//GEN-END:initComponents


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton addButton;
	private JButton cancelButton;
	private JLabel jLabel1;
	private JLabel jLabel3;
	private JSpinner jSpinner1;
	private JTextField jTextField1;
	// End of variables declaration//GEN-END:variables
}
