/*
 * Lets the user choose which serial ports are in use. Both lists first show a loading placeholder
 * while a background SwingWorker lists the system's ports; on the event thread it then fills the
 * available list and moves into the in-use list the names already in
 * ConnectionHandler.SERIAL_PORTS. Add and Remove move the selected names between the two
 * SortingListModel instances, which are TreeSet-backed and ordered by the locale collator. save
 * hands the in-use names to ConnectionHandler.getSerialCommPort, removes the available ones
 * through removeSerialCommPort and stores the port configuration file; close only hides the
 * dialog.
 */
package gateway.gui.serial;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.PortConfigurationFile;
import gateway.connectionhandler.ConnectionHandler;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;

import net.weg.wcomm.serial.SerialComm;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class CommPortSelectionDialog extends javax.swing.JDialog {

    /** Creates new form CommPortSelectionDialog */
    public CommPortSelectionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        // Creates the two lists that the placeholder and the loaded results are set on.
        initComponents();

        // load serial port list in a background thread
        DefaultListModel model = new DefaultListModel();
        ResourceMap resourceMap = Application.getInstance(DesktopApplicationGateway.class).getContext().getResourceMap(CommPortSelectionDialog.class);
        model.addElement(resourceMap.getString("Loading"));
        m_jlInUse.setModel(model);
        m_jlAvailable.setModel(model);

        //Creates a worker to load the serial port list
        javax.swing.SwingWorker loader =
                new javax.swing.SwingWorker<String[], String[]>() {

            //Background thread work
            @Override
            protected String[] doInBackground() throws Exception {
                return SerialComm.getPorts();
            }

            //invoked on the event dispatching thread when the
            //worker is complete, this runs on the UI thread
            @Override
            protected void done() {
                try {
                    // get rethrows a failure of getPorts wrapped in ExecutionException, which is
                    // logged and shown below.
                    String[] strPorts = get();
                    // If no ports are found, or loading fails, the placeholder model stays in both
                    // lists; a failure replaces its loading text.
                    if (strPorts.length > 0){
                        //sort list before insert
                        Arrays.sort(strPorts, String.CASE_INSENSITIVE_ORDER);
                        // Replacing both models here is what lets later transfers and save find
                        // SortingListModel instances.
                        SortingListModel fromModel = new SortingListModel();
                        fromModel.addAll(strPorts);
                        m_jlAvailable.setModel(fromModel);
                        SortingListModel toModel = new SortingListModel();
                        m_jlInUse.setModel(toModel);

                        //move ports already in use to the in-use list
                        strPorts = new String[ConnectionHandler.SERIAL_PORTS.size()];
                        for (int i = 0; i < ConnectionHandler.SERIAL_PORTS.size(); i++){
                            strPorts[i] = ConnectionHandler.SERIAL_PORTS.get(i).getPortName();
                        }

                        // A held name that was not among the detected ports is still added to the
                        // in-use list, since transfer adds every element to the target and removes
                        // only those present in the source.
                        transfer(fromModel, toModel, strPorts);
                    }
                } catch (InterruptedException | ExecutionException ex){
                    java.util.logging.Logger.getLogger(CommPortSelectionDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    model.set(0, resourceMap.getString("LoadingFailed"));
                }
            }
        };

        loader.execute();

    }

    /**
     * Moves the names selected in one list to the other; used by the Add and Remove buttons.
     */
    private void transfer(JList from, JList to)
    {
        // The cast of the target model below relies on done having set both lists to
        // SortingListModel together.
        Object[] selected = from.getSelectedValues();
        // The placeholder shown while ports load, or when none were found, holds no port to move.
        if (selected != null && from.getModel() instanceof SortingListModel)
            transfer((SortingListModel)from.getModel(), (SortingListModel)to.getModel(), selected);

    }

    /**
     * Removes from the source only if adding changed the target: if every element, say COM3, is
     * already in the target, COM3 also stays in the source.
     */
    private void transfer(SortingListModel from, SortingListModel to, Object[] elements)
    {
        if (elements != null)
            if (to.addAll(elements))
                from.removeAll(elements);
    }


    /**
     * List model kept sorted and free of duplicates by a TreeSet, where duplicates are elements
     * the collator comparator judges equal.
     */
    public class SortingListModel extends  AbstractListModel
    {

        /**
         * Raw TreeSet ordered by SortingListModelComparator; its iteration order is the display
         * order.
         */
        TreeSet model;

        public SortingListModel()
        {
            this.model = new TreeSet(new SortingListModelComparator());
        }

        public int getSize() {
            return model.size();
        }

        public Object getElementAt(int index) {
            // Copies the set to an array on each call, so each lookup costs time linear in the
            // size; an index outside 0..size-1 makes the array access throw.
            return model.toArray()[index];
        }

        public void addElement(Object element){
            if (model.add(element)){
                // Changes are reported as contents changed over the whole list, because a sorted
                // insert can shift every later row.
                fireContentsChanged(this, 0, getSize());
            }
        }

        public boolean addAll(Object[] elements){
            Collection c = Arrays.asList(elements);
            // True if at least one element was new; elements already present are skipped.
            boolean added = model.addAll(c);

            if (added){
                fireContentsChanged(this, 0, getSize());
            }

            return added;
        }

        public void clear(){
            model.clear();
            // Fires even when the set was already empty.
            fireContentsChanged(this, 0, getSize());
        }

        public boolean contains(Object element){
            return model.contains(element);
        }

        public Object firstElement(){
            // TreeSet.first and last throw NoSuchElementException on an empty model.
            return model.first();
        }

        public Iterator iterator(){
            return model.iterator();
        }

        public Object lastElement(){
            return model.last();
        }

        public boolean removeElement(Object element){
            boolean removed = model.remove(element);

            if (removed){
                fireContentsChanged(this, 0, getSize());
            }

            return removed;
        }

        public boolean removeAll(Object[] elements){
            Collection c = Arrays.asList(elements);
            // True if at least one of the elements was present and removed.
            boolean removed = model.removeAll(c);

            if (removed){
                fireContentsChanged(this, 0, getSize());
            }

            return removed;
        }


    } // End of class SortingListModel

    /**
     * Compares elements by their toString text with the default locale's collator, so the order is
     * textual: COM10 sorts before COM2 because '1' precedes '2'.
     */
    private class SortingListModelComparator implements Comparator {
        //sort port names with the locale collator
        public int compare(Object o1, Object o2) {
            String str1 = o1.toString();
            String str2 = o2.toString();
            // A collator is fetched anew on every comparison.
            Collator collator = Collator.getInstance();
            return collator.compare(str1, str2);
        }

    } // End of class SortingListModelComparator


    @Action
    public void save()
    {
        // Under the placeholder (ports loading, none found or loading failed) nothing was moved,
        // so there is nothing to apply.
        if (!(m_jlInUse.getModel() instanceof SortingListModel))
        {
            setVisible(false);
            return;
        }
        SortingListModel activeModel = (SortingListModel) m_jlInUse.getModel();

        // Each in-use name goes through ConnectionHandler.getSerialCommPort, the same lookup
        // CommPortNode uses; the returned port is not kept here.
        for (int i = 0; i < activeModel.getSize(); i++) {
            String strPort = (String) activeModel.getElementAt(i);
            ConnectionHandler.getSerialCommPort(strPort);
        }

        SortingListModel inactiveModel = (SortingListModel) m_jlAvailable.getModel();

        // Every name left in the available list is passed to removeSerialCommPort, including names
        // that were never in use.
        for (int i = 0; i < inactiveModel.getSize(); i++) {
            String strPort = (String) inactiveModel.getElementAt(i);
            ConnectionHandler.removeSerialCommPort(strPort);
        }

        // Stored once, after both loops, so the file reflects the final in-use set.
        PortConfigurationFile.store();

        setVisible(false);
    }

    /**
     * Hides the dialog without applying anything; moves made in the lists are not stored.
     */
    @Action
    public void close()
    {
        setVisible(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        m_jbRemove = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        m_jlInUse = new javax.swing.JList<>();
        jLabel2 = new javax.swing.JLabel();
        m_jbAdd = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        m_jlAvailable = new javax.swing.JList<>();
        cancelButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        // Closing through the window frame disposes the dialog, while save and close only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getResourceMap(CommPortSelectionDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        m_jbRemove.setText(resourceMap.getString("m_jbRemove.text")); // NOI18N
        m_jbRemove.setName("m_jbRemove"); // NOI18N
        m_jbRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbRemoveActionPerformed(evt);
            }
        });

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        m_jlInUse.setName("m_jlInUse"); // NOI18N
        jScrollPane2.setViewportView(m_jlInUse);

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        m_jbAdd.setText(resourceMap.getString("m_jbAdd.text")); // NOI18N
        m_jbAdd.setName("m_jbAdd"); // NOI18N
        m_jbAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbAddActionPerformed(evt);
            }
        });

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        m_jlAvailable.setName("m_jlAvailable"); // NOI18N
        jScrollPane1.setViewportView(m_jlAvailable);

        // Action map of this dialog instance: cancelButton runs close and closeButton runs save.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(gateway.DesktopApplicationGateway.class).getContext().getActionMap(CommPortSelectionDialog.class, this);
        cancelButton.setAction(actionMap.get("close")); // NOI18N
        // setText after setAction replaces the text the action supplied.
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N

        closeButton.setAction(actionMap.get("save")); // NOI18N
        closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)
                            .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(m_jbAdd)
                            .addComponent(m_jbRemove))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                            .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(closeButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );

        // Gives both bottom buttons the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, closeButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(m_jbAdd)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(m_jbRemove))
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(closeButton))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void m_jbRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jbRemoveActionPerformed
        // Remove moves the selected in-use names back to the available list.
        transfer(m_jlInUse, m_jlAvailable);
    }//GEN-LAST:event_m_jbRemoveActionPerformed

    private void m_jbAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jbAddActionPerformed
        // Add moves the selected available names into the in-use list.
        transfer(m_jlAvailable, m_jlInUse);
    }//GEN-LAST:event_m_jbAddActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JButton m_jbAdd;
    private javax.swing.JButton m_jbRemove;
    private javax.swing.JList m_jlAvailable;
    /**
     * Raw JList fields whose models are swapped from the placeholder to SortingListModel once
     * ports load.
     */
    private javax.swing.JList m_jlInUse;
    // End of variables declaration//GEN-END:variables

}
