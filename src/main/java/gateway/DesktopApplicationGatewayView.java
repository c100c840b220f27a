package gateway;

import gateway.gui.ContextPanel;
import gateway.gui.PopupManager;
import gateway.gui.tree.ConnectionTreeModel;
import gateway.gui.tree.ConnectionsTreeCellRenderer;

import java.awt.Dimension;

import javax.swing.ActionMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window: the connection tree on the left, the editor of the selected node on the right
 * and a File menu with the application's actions. It never asks the application for its main
 * frame or view, so it can be built before it is first shown.
 */
public class DesktopApplicationGatewayView extends FrameView {

    private final JTree tree;
    private final ContextPanel contextPanel;

    public DesktopApplicationGatewayView(SingleFrameApplication app) {
        super(app);

        tree = new JTree(new ConnectionTreeModel());
        tree.setName("tree");
        tree.setCellRenderer(new ConnectionsTreeCellRenderer());
        // The renderer sets tooltips; the tree shows them only once registered.
        ToolTipManager.sharedInstance().registerComponent(tree);
        new PopupManager(tree);
        contextPanel = new ContextPanel(tree);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), contextPanel);
        splitPane.setName("splitPane");
        splitPane.setDividerLocation(260);
        splitPane.setPreferredSize(new Dimension(800, 500));

        setComponent(splitPane);
        setMenuBar(createMenuBar());

        // The status line shows the message of the foreground task, e.g. a Check's outcome.
        JLabel statusMessageLabel = new JLabel(getResourceMap().getString("statusMessageLabel.text"));
        statusMessageLabel.setName("statusMessageLabel");
        getContext().getTaskMonitor().addPropertyChangeListener("message", e -> statusMessageLabel.setText((String) e.getNewValue()));
        setStatusBar(statusMessageLabel);
    }

    private JMenuBar createMenuBar() {
        ActionMap actionMap = getContext().getActionMap();

        JMenu fileMenu = new JMenu(getResourceMap().getString("fileMenu.text"));
        fileMenu.setName("fileMenu");
        fileMenu.add(new JMenuItem(actionMap.get("showModbusTCPSettings")));
        // The check mark follows the action's selected state (the application's gatewayOn).
        fileMenu.add(new JCheckBoxMenuItem(actionMap.get("toggleCommunicationGateway")));
        fileMenu.add(new JMenuItem(actionMap.get("remoteAccess")));
        fileMenu.addSeparator();
        fileMenu.add(new JMenuItem(actionMap.get("quit")));

        JMenuBar menuBar = new JMenuBar();
        menuBar.setName("menuBar");
        menuBar.add(fileMenu);
        return menuBar;
    }

    /**
     * Remote access needs its configuration; without it the menu item stays disabled.
     */
    public void setRemoteAccessEnabled(boolean enabled) {
        getContext().getActionMap().get("remoteAccess").setEnabled(enabled);
    }

    /**
     * Redraws the tree and rebuilds the editor of the selected node, e.g. after a description
     * changed.
     */
    public void refreshMainPanel() {
        tree.repaint();
        contextPanel.retrieveContextPanel(tree.getSelectionPath());
    }
}
