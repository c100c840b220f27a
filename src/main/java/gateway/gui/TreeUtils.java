package gateway.gui;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Helpers for the connection tree.
 */
public class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Follows the node texts from the root down, e.g. {computer, "Serial", "COM1"}. Each text
     * matches a child exactly or, failing that, ignoring case.
     *
     * @return the path to the node named by the last text, or null when a text matches nothing
     */
    public static TreePath findByName(TreeModel model, String[] names) {
        Object node = model.getRoot();
        if (node == null || names.length == 0 || !node.toString().equalsIgnoreCase(names[0])) {
            return null;
        }
        TreePath path = new TreePath(node);
        for (int i = 1; i < names.length; i++) {
            node = findChild(model, node, names[i]);
            if (node == null) {
                return null;
            }
            path = path.pathByAddingChild(node);
        }
        return path;
    }

    private static Object findChild(TreeModel model, Object parent, String name) {
        int count = model.getChildCount(parent);
        for (int i = 0; i < count; i++) {
            Object child = model.getChild(parent, i);
            if (name.equals(child.toString())) {
                return child;
            }
        }
        for (int i = 0; i < count; i++) {
            Object child = model.getChild(parent, i);
            if (name.equalsIgnoreCase(child.toString())) {
                return child;
            }
        }
        return null;
    }
}
