/*
 * Wizard with a single page that exports the user's preferences to a preferences file. The
 * constructor attaches a settings section stored under the workbench plugin's dialog settings, so
 * values the page saves are kept between runs. addPages creates that one page, and performFinish
 * hands the finish step to it. init sets the title, image and progress monitor, but CreateEpf
 * opens this wizard in a WizardDialog without calling init.
 */
package org.belvafen.service.plugincustomization.epf.exportwizard;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.wizards.preferences.PreferencesMessages;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.plugincustomization.Activator;

/**
 * This wizard allows the user to export his/her preferences to a preference file. 
 */
public class PreferencesFileExportWizard  extends Wizard implements IExportWizard, IBelvafenWizardConstants
{

    /**
     * Stays null until addPages runs, which a WizardDialog does when it creates its contents;
     * performFinish depends on this.
     */
    private PreferencesFileExportPage mainPage;

    /**
     * Creates a new wizard.
     */
    public PreferencesFileExportWizard()
    {
		AbstractUIPlugin plugin = WorkbenchPlugin.getDefault();
		IDialogSettings workbenchSettings = plugin.getDialogSettings();
		// Reusing the named section means values saved in an earlier run are loaded again.
		IDialogSettings section = workbenchSettings
				.getSection("PreferencesExportWizard");//$NON-NLS-1$
		if (section == null)
		{
			// On the first run the section does not exist yet, so it is created; the wizard never
			// gets a null settings section.
			section = workbenchSettings.addNewSection("PreferencesExportWizard");//$NON-NLS-1$
		}
		setDialogSettings(section);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    @Override
    public void addPages()
    {
        super.addPages();
        
		//Page for preference's export
		mainPage = new PreferencesFileExportPage();
		// Registering the page with the wizard is what lets CreateEpf look it up by name after the
		// dialog closes.
		addPage(mainPage);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IExportWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection currentSelection)
    {
		setWindowTitle(PreferencesMessages.PreferencesExportWizard_export);
		setDefaultPageImageDescriptor(Activator.getImageDescriptor("icons/belvafen-logo.gif"));
		setNeedsProgressMonitor(true);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish()
    {		
        // The page's result decides whether the dialog closes: false keeps the wizard open.
        return mainPage.finish();
    }
}
