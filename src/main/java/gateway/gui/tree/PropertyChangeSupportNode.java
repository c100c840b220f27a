package gateway.gui.tree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with bound properties. The listener methods are public because the application
 * framework looks them up by reflection for actions with enabledProperty or selectedProperty.
 */
public class PropertyChangeSupportNode extends DefaultMutableTreeNode {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public PropertyChangeSupportNode() {
        super();
    }

    public PropertyChangeSupportNode(Object userObject) {
        super(userObject);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Nothing is sent when the old and new values are equal.
     */
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
