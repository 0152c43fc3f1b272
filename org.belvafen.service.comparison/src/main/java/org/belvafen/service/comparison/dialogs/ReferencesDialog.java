/*
 * Shows a system-modal dialog that lists candidate containment references in a two-column table of
 * reference name and referenced type name, and records the one the user picks. The caller
 * constructs it with the candidate list, opens it, then reads getSelectionReference. That value is
 * set only when OK is pressed with a row selected, and stays null on cancel or close. OK with no
 * row selected shows an error and keeps the dialog open.
 */
package org.belvafen.service.comparison.dialogs;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A dialog listing the proposed containment references so that the user can choose
 * the one used to attach a dropped element.
 *
 */
public class ReferencesDialog extends Dialog
{
    private Label messageLabel;
    private TableViewer referencesTableViewer;
    /**
     * Holds the dialog's own copy of the candidates; the constructor adds the caller's elements
     * here, and createDialogArea loads them into the table.
     */
    private EList proposedReferences = new BasicEList();
    /**
     * Stays null unless okPressed finds an EReference as the first selected row.
     */
    private EReference selectedReference = null;
    
    /**
     * Creates the references dialog. 
     *
     * @param parentShell the parent shell
     * @param _proposedReferences the proposed containment references
     */
    public ReferencesDialog(Shell parentShell, EList _proposedReferences)
    {
        super(parentShell);
        
        proposedReferences.addAll(_proposedReferences);
        
        // SYSTEM_MODAL blocks input to every other window until the dialog closes; RESIZE and MAX
        // let the table grow, which the FILL and grab settings in createDialogArea follow.
        setShellStyle(SWT.SYSTEM_MODAL | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        // Set the title bar text
        shell.setText("Merge model Helper");
        // Keeps the shell at least 300 by 150 pixels, matching the minimum sizes given to the
        // composite and the table below.
        shell.setMinimumSize(300, 150);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent)
    {
        Composite topComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout(1, false);
        topComposite.setLayout(layout);

        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.minimumWidth = 300;
        // With SWT.DEFAULT hints the layout computes the preferred size, and the minimum only
        // sets a floor.
        layoutData.widthHint = SWT.DEFAULT;
        layoutData.minimumHeight = 150;
        layoutData.heightHint = SWT.DEFAULT;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.verticalAlignment = GridData.FILL;

        topComposite.setLayoutData(layoutData);

        //Add the message label
        messageLabel = new Label(topComposite, SWT.NONE);

        String textInfo = "The object cannot be contained as it was before the Drag & Drop.";
        textInfo += "\n New containment possibilities are listed below.";
        textInfo += "\n Please select the right containment possibility to attach the drag and dropped element. \n";
        
        messageLabel.setText(textInfo);
        // A fresh GridData is built for each control because a GridLayout needs a separate layout
        // data object for every widget it manages.
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.minimumWidth = 300;
        layoutData.widthHint = SWT.DEFAULT;
        layoutData.horizontalAlignment = GridData.FILL;
        messageLabel.setLayoutData(layoutData);

        //Add the list of proposed references
        Table referencesTable = new Table(topComposite, SWT.FULL_SELECTION | SWT.V_SCROLL);
        layoutData = new GridData();
        layoutData.minimumWidth = 300;
        layoutData.widthHint = SWT.DEFAULT;
        layoutData.minimumHeight = 150;
        layoutData.heightHint = SWT.DEFAULT;
        layoutData.grabExcessHorizontalSpace = true;

        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalSpan = 2;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        referencesTable.setLayoutData(layoutData);

        // Column order fixes the indices the label provider switches on: 0 is the reference name,
        // 1 the referenced type.
        referencesTable.setHeaderVisible(true);
        TableColumn referenceNameColumn = new TableColumn(referencesTable, SWT.LEFT);
        referenceNameColumn.setMoveable(false);
        referenceNameColumn.setResizable(true);
        referenceNameColumn.setText("Reference name");
        referenceNameColumn.setWidth(150);

        TableColumn referencedTypeColumn = new TableColumn(referencesTable, SWT.LEFT);
        referencedTypeColumn.setMoveable(false);
        referencedTypeColumn.setResizable(true);
        referencedTypeColumn.setText("Referenced type");
        referencedTypeColumn.setWidth(300);

        // No content provider is set; rows are added through the viewer's add below, so the label
        // provider receives each EReference directly as its element.
        referencesTableViewer = new TableViewer(referencesTable);
        referencesTableViewer.setLabelProvider(new ITableLabelProvider() {

            public void addListener(ILabelProviderListener listener)
            {
            
            }

            public void dispose()
            {
            
            }

            public boolean isLabelProperty(Object element, String property)
            {
                return false;
            }

            public void removeListener(ILabelProviderListener listener)
            {
            
            }

            public Image getColumnImage(Object element, int columnIndex)
            {
                return null;
            }

            public String getColumnText(Object element, int columnIndex)
            {
                // Each element comes from proposedReferences, so the cast relies on the caller
                // passing only EReferences.
                EReference reference = (EReference)element;

                switch (columnIndex)
                {
                    case 0:
                        return reference.getName();
                    case 1:
                        // Shows the name of the reference's type from getEType, the kind of
                        // element the reference can hold.
                        return reference.getEType().getName();
                }
                // Reached only for a column index other than 0 or 1, and the table has just those
                // two columns.
                return "null";
            }
        });

        // Adds every candidate as a row in list order; with an empty list the table is empty and
        // OK can only show the error.
        referencesTableViewer.add(proposedReferences.toArray());

        return topComposite;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed()
    {
        // The table is created without SWT.MULTI, so at most one row is selected and only the
        // first element is used.
        IStructuredSelection selection = (IStructuredSelection)referencesTableViewer.getSelection();
        if (!selection.isEmpty())
        {
            Object selectedObject = selection.getFirstElement();
            // Close the Dialog
            super.okPressed();
            // The field is set before this method returns, and open returns only after that, so a
            // caller reading getSelectionReference after open sees it.
            if (selectedObject instanceof EReference)
            {
                selectedReference = (EReference)selectedObject;
            }       
        }
        else
        {
            // With nothing selected the dialog is not closed, so the user must pick a row or
            // cancel.
            MessageDialog.openError(getShell(), "Model structure modification", "Please select the right containment and confirm the structure modification.");
        }
    }
    
    /**
     * Returns the reference chosen with OK, or null if the dialog was cancelled, closed or never
     * confirmed.
     */
    public EReference getSelectionReference()
    {
        return selectedReference;
    }
    
}
