package org.belvafen.service.plugincustomization.epf.exportwizard;

import org.eclipse.ui.internal.wizards.preferences.WizardPreferencesExportPage1;

/**
 * The workbench's preferences export page, which keeps the path of the written Eclipse
 * preferences file once the dialog is closed.
 */
public class PreferencesFileExportPage extends WizardPreferencesExportPage1
{
    /** The path of the written file, empty until the page finishes. */
    private String epfFilePath = ""; //$NON-NLS-1$

    /**
     * Writes the preferences file and keeps its path.
     * @return true if the file is written
     */
    @Override
    public boolean finish()
    {
        boolean finished = super.finish();
        if (finished)
        {
            epfFilePath = getDestinationValue();
        }
        return finished;
    }

    /**
     * Getter of the written Eclipse preferences file path
     * @return the path of the written file, empty if none was written
     */
    public String getEpfFilePath()
    {
        return epfFilePath;
    }
}
