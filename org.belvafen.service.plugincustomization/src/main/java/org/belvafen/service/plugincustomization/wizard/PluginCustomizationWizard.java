package org.belvafen.service.plugincustomization.wizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.plugincustomization.Activator;

/**
 * This Wizard guides the user through the creation of an Eclipse Preferences file
 * and of a Plug in Customization file.
 */
public class PluginCustomizationWizard extends Wizard implements IExportWizard, IBelvafenWizardConstants
{
    private PluginCustomizationPage pciPage;

    private EclipsePreferencePage epfPage;

    /**
     * Set by the EPF page only for a path ending in .epf, and empty until then.
     */
    private String epfPath = ""; //$NON-NLS-1$

    /**
     * Set by the PCI page to the chosen directory plus the configured file name.
     */
    private String pciPath = ""; //$NON-NLS-1$

    /**
     * Create the wizard.
     */
    public PluginCustomizationWizard()
    {
        super();
        setDefaultPageImageDescriptor(Activator.getImageDescriptor("icons/belvafen-logo.gif")); //$NON-NLS-1$
        setWindowTitle(Activator.getResourceString("PluginCustomizationWizard.wizard.title")); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IExportWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    /**
     * Create pages
     */
    @Override
    public void addPages()
    {
        // Pages are shown in the order they are added. The pages reach themselves through the
        // getters below, which return null until this has run.
        epfPage = new EclipsePreferencePage("EPF Page", this);
        epfPage.setTitle(Activator.getResourceString("PluginCustomizationWizard.epfPage.title")); //$NON-NLS-1$
        epfPage.setDescription(Activator.getResourceString("EclipsePreferencePage.message.description"));
        addPage(epfPage);
        pciPage = new PluginCustomizationPage("PCI Page", this);
        pciPage.setTitle(Activator.getResourceString("PluginCustomizationWizard.pciPage.title")); //$NON-NLS-1$
        pciPage.setDescription(Activator.getResourceString("PluginCustomizationPage.message.description"));
        addPage(pciPage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    /**
     * Finish the wizard
     * @return true if wizard was ended
     */
    public boolean performFinish()
    {
        // && short-circuits, so the .pci file is created only once the EPF page has finished.
        // Returning false keeps the wizard open.
        if (epfPage.finish() && pciPage.finish())
            return true;
        return false;
    }

    /**
     * Accessor of the PluginCustomizationPage
     * @return Returns the PluginCustomizationPage.
     */
    public PluginCustomizationPage getPluginCustomizationPage()
    {
        return pciPage;
    }

    /**
     * Accessor of the EclipsePreferencePage
     * @return Returns the EclipsePreferencePage.
     */
    public EclipsePreferencePage getEclipsePreferencePage()
    {
        return epfPage;
    }

    /**
     * Getter of the .pci file path
     * @return Returns the .pci file path.
     */
    public String getPciPath()
    {
        return pciPath;
    }

    /**
     * Getter of the eclipse preferences file path
     * @return Returns the eclipse preferences file path.
     */
    public String getEpfPath()
    {
        return epfPath;
    }

    /**
     * Setter of the .pci file path
     * @param pathPci the path of the .pci file
     */
    public void setPciPath(String pathPci)
    {
        pciPath = pathPci;
    }

    /**
     * Setter of the eclipse preferences file path
     * @param pathEpf the path of the eclipse preferences file
     */
    public void setEpfPath(String pathEpf)
    {
        epfPath = pathEpf;
    }
}
