package org.belvafen.service.plugincustomization.wizard;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.belvafen.service.plugincustomization.Activator;
import org.belvafen.service.plugincustomization.services.PluginCustomizationCreation;

/**
 * This class represents the second page of the wizard dialog.
 * With this page you can create a Plug in Customization File for you plug in
 */
public class PluginCustomizationPage extends WizardPage
{
    // Final dedicated to the PCI name
    private final static String NAMEPCI = File.separator
            + Activator.getResourceString("PluginCustomizationPage.file.name");

    /**
     * Back-reference used to read the EPF path, store the PCI path and set messages on this page.
     */
    private PluginCustomizationWizard wizard;

    // Boolean used to check if the page is finished (all options completed)
    private boolean finish = false;

    /**
     * The directory chosen for the .pci file. The file name is appended only when the path is
     * handed to the wizard.
     */
    private String aPathPCIDirectory = ""; //$NON-NLS-1$

    // Text field showing the selected directory
    private Text textPathPci = null;

    /**
     * Constructor of PluginCustomizationPage
     * @param pageName the page name
     * @param pciWizard the wizard dialog
     */
    protected PluginCustomizationPage(String pageName, PluginCustomizationWizard pciWizard)
    {
        super(pageName);
        this.wizard = pciWizard;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    /**
     * Create the dialog
     * @param parent The parent Composite
     */
    public void createControl(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        setControl(composite);
        createLabel(Activator.getResourceString("PluginCustomizationPage.label"), composite);
        createBrowsePci(composite);
        // Keeps Finish disabled until a directory has been chosen.
        setPageComplete(false);
    }

    /**
     * The method called by PluginCustomizationWizard to create the .pci file of the plug in
     * @return true if the page is finished
     */
    public boolean finish()
    {
        // Both paths are read from the wizard, not from the pages' fields. pci already includes
        // the file name.
        String epf = wizard.getEpfPath();
        String pci = wizard.getPciPath();
        Map<String, Object> mapInput = new HashMap<String, Object>();
        PluginCustomizationCreation createPCI = new PluginCustomizationCreation();
        // Parameter names come from the resource bundle, so editing those entries changes the keys
        // the service receives.
        mapInput.put(Activator.getResourceString("PluginCustomizationPage.parameter.EPFPath"), epf);
        mapInput.put(Activator.getResourceString("PluginCustomizationPage.parameter.PCIPath"), pci);
        // The service runs even when this page's flag is false, and its result is ignored. The
        // return value reflects only whether a directory was chosen. performFinish calls this only
        // after the EPF page reports finished.
        createPCI.serviceRun(mapInput);
        return this.finish;
    }

    /**
     * Method which creates the text field and the browse button for the choice of the directory of the .pci file
     * @param parent Parent Composite
     */
    private void createBrowsePci(Composite parent)
    {
        Composite browseComposite = new Composite(parent, SWT.NONE);
        browseComposite.setLayoutData(new GridData(SWT.FILL, 0, true, false));
        browseComposite.setLayout(new GridLayout(2, false));
        textPathPci = new Text(browseComposite, SWT.BORDER | SWT.READ_ONLY);
        textPathPci.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        textPathPci.setText(aPathPCIDirectory);
        Button browseButton = new Button(browseComposite, SWT.PUSH);
        browseButton.setText(Activator.getResourceString("PluginCustomizationPage.button.browse")); //$NON-NLS-1$
        browseButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleBrowsePci();
            }
        });
    }

    /**
     * Open a DirectoryDialog to choose the directory of the plugin Customization File
     */
    private void handleBrowsePci()
    {
        DirectoryDialog dialogBrowse = new DirectoryDialog(getShell());
        dialogBrowse.setFilterPath(aPathPCIDirectory);

        // Returns the selected directory, or null when cancelled.
        String dialogOpen = dialogBrowse.open();

        if (dialogOpen != null)
        {
            aPathPCIDirectory = dialogOpen;
            handlePathPci();
        }
    }

    /**
     * Depending on the action the user chose, the action managed are different
     */
    private void handlePathPci()
    {
        if (!aPathPCIDirectory.equals("")) //$NON-NLS-1$
        {
            // Any non-empty directory is accepted as it is.
            this.finish = true;
            // Set the page complete
            setPageComplete(true);
            textPathPci.setText(aPathPCIDirectory);
            // NAMEPCI starts with the platform separator. So directory /work becomes /work/
            // followed by the configured file name, while the text field shows only the directory.
            wizard.setPciPath(aPathPCIDirectory + NAMEPCI);
            wizard.getPluginCustomizationPage().setMessage(Activator
                    .getResourceString("PluginCustomizationPage.message.description"));
        }
        // The path is empty
        else
        {
            wizard.getPluginCustomizationPage().setMessage(Activator
                    .getResourceString("PluginCustomizationPage.message.missing.pathPCI"), IMessageProvider.ERROR);
        }
    }

    /**
     * Create a simple label
     * @param text the text of the label
     * @param parent the parent Composite
     */
    private void createLabel(String text, Composite parent)
    {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
    }
}
