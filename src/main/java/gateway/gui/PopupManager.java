package gateway.gui;

import gateway.DesktopApplicationGateway;

import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Keeps the tree's popup menu in step with the node under the mouse or the current selection.
 */
public class PopupManager {

    private JTree tree;
    private TreePath selectedElement = null;

    /**
     * Registers the mouse and selection listeners that build the tree's context menu
     *
     * @param tree tree
     */
    public PopupManager(JTree tree) {
        this.tree = tree;
        // Where Swing opens the menu on the press, it consumes that press, and a consumed mouse
        // event reaches a component's listeners only while its input methods are off.
        tree.enableInputMethods(false);
        tree.addMouseListener(new TreeListener());
        tree.addTreeSelectionListener(new TreeSelection());
    }

    /**
     * Pressing on a node already in the selection keeps a multiple selection intact. Pressing on
     * any other node selects only that node, and pressing on empty space clears the selection.
     */
    private void updateSelection(TreePath clickedElement) {
        boolean clickedElementSelected = false;

        TreePath[] selection = tree.getSelectionPaths();
        if ((clickedElement != null) && (selection != null)) {

            for (int index = 0; index < selection.length; index++) {
                if (clickedElement.equals(selection[index])) {
                    clickedElementSelected = true;
                    break;
                }
            }
        }
        if (clickedElementSelected == false) {
            // Only update the selection if it is not a multiple selection.
            if (clickedElement != null) {
                tree.setSelectionPath(clickedElement);
            } else {
                tree.clearSelection();
            }
        }
    }

    private void retrieveContextMenu(TreePath clickedElement) {
        if (clickedElement == null) {
            tree.setComponentPopupMenu(null);
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) clickedElement.getLastPathComponent();
        ActionMap actionMap = null;
        try {
            // Actions come from the application framework's map for the node's class. Any failure
            // here means no popup.
            actionMap = DesktopApplicationGateway.getApplication().getContext().getActionMap(node.getClass(), node);
        } catch (Exception ex) {
            tree.setComponentPopupMenu(null);
            return;
        }
        // ActionMap.keys() returns null when there are no bindings, so such a node gets no menu
        // instead of an empty one.
        if (actionMap.keys() == null) {
            tree.setComponentPopupMenu(null);
            return;
        }
        JPopupMenu popup = new JPopupMenu();

        for (Object action : actionMap.keys()) {
            Action applicationAction = actionMap.get(action);
            // Actions carrying a selected state become check box items showing that state. The
            // cast expects a Boolean under SELECTED_KEY.
            if (applicationAction.getValue(Action.SELECTED_KEY) != null) {
                JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem();
                checkBoxMenuItem.setSelected((boolean) applicationAction.getValue(Action.SELECTED_KEY));
                checkBoxMenuItem.setAction(applicationAction);
                checkBoxMenuItem.setName(applicationAction.getValue(Action.NAME) + "MenuItem");
                popup.add(checkBoxMenuItem);
            } else {
                popup.add(applicationAction);
            }
        }
        popup.pack();
        tree.setComponentPopupMenu(popup);
    }

    private class TreeListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // Rebuilding on press, release and click keeps the menu set for the node under the
            // mouse; on the popup trigger, updateSelected shows it there.
            updateSelected(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            updateSelected(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            updateSelected(e);
        }

        public void updateSelected(MouseEvent e) {
            TreePath clickedElement = tree.getPathForLocation(e.getX(), e.getY());
            // A control-click toggles the node in the tree's own selection, which is kept.
            int toggleMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            if (!(SwingUtilities.isLeftMouseButton(e) && (e.getModifiersEx() & toggleMask) != 0)) {
                updateSelection(clickedElement);
            }
            // setSelectionPath above may already have rebuilt the menu through TreeSelection. It
            // is rebuilt again here for the exact path under the mouse.
            selectedElement = clickedElement;

            retrieveContextMenu(selectedElement);
            // Swing opens the menu it holds before this listener runs: on the trigger, the menu
            // just rebuilt for the node under the mouse replaces it.
            if (e.isPopupTrigger() && tree.getComponentPopupMenu() != null) {
                tree.getComponentPopupMenu().show(tree, e.getX(), e.getY());
            }
        }
    }

    private class TreeSelection implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Covers selection changes made with the keyboard or in code.
            selectedElement = e.getNewLeadSelectionPath();
            retrieveContextMenu(selectedElement);
        }
    }
}
