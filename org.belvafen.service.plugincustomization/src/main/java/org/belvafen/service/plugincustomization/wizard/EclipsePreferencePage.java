package org.belvafen.service.plugincustomization.wizard;

import java.io.File;
import java.util.HashMap;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.belvafen.service.plugincustomization.Activator;
import org.belvafen.service.plugincustomization.services.EclipsePreferencesCreation;

/**
 * This class represents the first page of the wizard dialog.
 * With this page you can create a Eclipse Preference File for you plug in
 */
public class EclipsePreferencePage extends WizardPage
{
    /**
     * Back-reference used to publish the accepted path to the wizard and to set messages on this
     * page.
     */
    private PluginCustomizationWizard wizard;

    /**
     * The chosen or generated path. It stays empty until the user browses or the creation service
     * returns, and it is also the browse dialog's starting filter path.
     */
    private String aPathEpf = ""; //$NON-NLS-1$

    /**
     * Becomes true only when a path ending in .epf is accepted. Nothing in this class sets it back
     * to false.
     */
    private boolean finish = false;

    private Text textPathEpf = null;

    /**
     * Constructor of EclipsePreferencePage
     * @param pageName the page name
     * @param pciWizard the wizard dialog
     */
    protected EclipsePreferencePage(String pageName, PluginCustomizationWizard pciWizard)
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
        createSection(composite);
        createLabel(Activator.getResourceString("EclipsePreferencePage.label"), composite);
        createBrowseEpf(composite);
        // Keeps Next and Finish disabled until handlePathEpf accepts a path. JFace's default
        // canFinish requires every page to be complete.
        setPageComplete(false);
    }

    /**
     * This method allows PluginCustomizationWizard to know whether this page is finished.
     * @return true if it's finished
     */
    public boolean finish()
    {
        return finish;
    }

    /**
     * Creates the text field and the browse button for the eclipse preferences
     * @param parent the parent Composite
     */
    private void createBrowseEpf(Composite parent)
    {
        Composite browseComposite = new Composite(parent, SWT.NONE);
        browseComposite.setLayoutData(new GridData(SWT.FILL, 0, true, false));
        browseComposite.setLayout(new GridLayout(2, false));
        // Read-only, so the path can only come from the browse dialog or the creation service.
        // Both go through handlePathEpf.
        textPathEpf = new Text(browseComposite, SWT.BORDER | SWT.READ_ONLY);
        textPathEpf.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        textPathEpf.setText(aPathEpf);
        Button browseButton = new Button(browseComposite, SWT.PUSH);
        browseButton.setText(Activator.getResourceString("EclipsePreferencePage.button.browse")); //$NON-NLS-1$
        browseButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleBrowseEpf();
            }
        });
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

    /**
     * Creation of the section dedicated to the Preferences File creation
     * 
     * @param parent the parent Composite
     */
    private void createSection(Composite parent)
    {
        Composite compositeCreateEpf = new Composite(parent, SWT.NONE);
        compositeCreateEpf.setLayoutData(new GridData(SWT.FILL, 0, true, false));
        compositeCreateEpf.setLayout(new GridLayout());
        Label epfDescription = new Label(compositeCreateEpf, SWT.NONE);
        epfDescription.setText(Activator.getResourceString("EclipsePreferencePage.section.description"));
        Button buttonCreateEpf = new Button(compositeCreateEpf, SWT.NONE);
        buttonCreateEpf.setLayoutData(new GridData(SWT.FILL, 0, true, true));
        buttonCreateEpf.setText(Activator.getResourceString("EclipsePreferencePage.button.createEPF"));
        buttonCreateEpf.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleCreateEpfFile();
            }
        });
    }

    /**
     * Open a FileDialog to choose the path of the eclipse preferences chosen
     */
    private void handleBrowseEpf()
    {
        FileDialog dialogBrowse = new FileDialog(getShell());
        dialogBrowse.setFilterPath(aPathEpf);
        dialogBrowse.setFilterExtensions(new String[] {"*.epf"});
        // open returns null when the dialog is cancelled, and then the current path is left
        // untouched.
        String dialogOpen = dialogBrowse.open();

        if (dialogOpen != null)
        {
            // Built from the dialog's directory and file name. For example, filter path /home/u
            // and name a.epf give /home/u/a.epf with a / separator.
            aPathEpf = dialogBrowse.getFilterPath() + File.separator + dialogBrowse.getFileName();
            handlePathEpf();
        }
    }

    /**
     * Depending on the action the user chose, the action managed are different
     */
    private void handlePathEpf()
    {
        if (!aPathEpf.equals("")) //$NON-NLS-1$
        {
            // A path without any extension is reported as an invalid path
            int dotIndex = aPathEpf.lastIndexOf('.');
            // Takes everything from the last dot in the whole path. So /d/a.epf gives .epf, and
            // /v1.0/a gives .0/a, which is rejected. The comparison is case-sensitive, so a.EPF is
            // rejected too.
            String epfString = dotIndex >= 0 ? aPathEpf.substring(dotIndex) : ""; //$NON-NLS-1$
            if (epfString.equals(".epf")){ //$NON-NLS-1$
                finish = true;
                // Set the page complete
                setPageComplete(true);
                textPathEpf.setText(aPathEpf);
                // This is the copy the PCI page reads later. It is only updated for an accepted
                // path, so a rejected choice leaves the previous accepted path in the wizard.
                wizard.setEpfPath(aPathEpf);
                // Once addPages has run, this getter returns this page. The single-argument
                // setMessage also clears any earlier error type.
                wizard.getEclipsePreferencePage().setMessage(Activator
                        .getResourceString("EclipsePreferencePage.message.description"));
            }
            else
                wizard.getEclipsePreferencePage().setMessage(Activator
                        .getResourceString("EclipsePreferencePage.message.error.pathEPF"), IMessageProvider.ERROR);
        }
        // The path is empty
        else
        {
            wizard.getEclipsePreferencePage().setMessage(Activator
                    .getResourceString("EclipsePreferencePage.message.missing.pathEPF"), IMessageProvider.ERROR);
        }
    }

    /**
     * Call the service for the creation of the Eclipse Preferences file
     */
    private void handleCreateEpfFile()
    {
        EclipsePreferencesCreation epfCreation = new EclipsePreferencesCreation();
        // Runs the creation service with no parameters and takes its result as the new path. That
        // path then passes the same .epf check as a browsed file.
        aPathEpf = (String) epfCreation.serviceRun(new HashMap<String, Object>());
        handlePathEpf();
    }
}
