package org.belvafen.service.plugincustomization.epf;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.belvafen.service.plugincustomization.epf.exportwizard.PreferencesFileExportPage;
import org.belvafen.service.plugincustomization.epf.exportwizard.PreferencesFileExportWizard;

/**
 * This class creates an Eclipse preferences file through the export wizard.
 */
public class CreateEpf
{
    /**
     * Opens the export wizard and blocks until the dialog closes. It then returns the EPF path
     * held by the export page.
     */
    public String runNew()
    {
        //create a wizard for record Epf
        Shell shell = new Shell();
        PreferencesFileExportWizard wizardExportEPF = new PreferencesFileExportWizard();
        WizardDialog wizardDialog = new WizardDialog(shell, wizardExportEPF);
        wizardDialog.open();
        shell.dispose();
        // The page is found by the name "preferencesExportPage1", which must match the name given
        // to the page. The cast assumes that page type.
        PreferencesFileExportPage page1 = (PreferencesFileExportPage) wizardExportEPF.getPage("preferencesExportPage1");
        return page1.getEpfFilePath();
    }
}
