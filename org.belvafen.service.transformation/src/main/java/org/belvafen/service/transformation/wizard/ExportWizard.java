/*
 * Wizard that offers export transformations. init records the folder of the current workbench
 * selection, and addPages passes that path with the "export" kind to a single TransformationPage.
 * performFinish then hands the work to that page. The workbench calls init before addPages, so the
 * path is already set when the page is built. If the selection yields no resource, the path stays
 * null and the page shows only its missing-project message.
 */
package org.belvafen.service.transformation.wizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.transformation.TransformationPlugin;

/**
 * Wizard with a single TransformationPage in "export" mode. The page lists the types whose parent
 * id is org.belvafen.service.export.
 */
public class ExportWizard extends Wizard
    implements INewWizard, IBelvafenWizardConstants
{
    /**
     * Stays null until selectionChanged finds an IResource. A container gives its own full path
     * and any other resource gives its parent's path.
     */
    private Path pathProject = null;

    /**
     * Also the page name, because TransformationPage passes its kind to the WizardPage
     * constructor; performFinish finds the page again by this string.
     */
    public static final String EXPORT_KIND = "export";

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    @Override
    public void addPages()
    {
        TransformationPage basic = new TransformationPage(pathProject, EXPORT_KIND);
        basic.setTitle(TransformationPlugin.getResourceString("ExportWizard.title"));
        basic.setDescription(TransformationPlugin.getResourceString("ExportWizard.description"));
        addPage(basic);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish()
    {
        // The result is whatever the page reports. The page schedules the transformation as a
        // background job and returns without waiting for it.
        return ((TransformationPage) getPage(EXPORT_KIND)).performFinish();
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     * org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        setDefaultPageImageDescriptor(TransformationPlugin
            .getImageDescriptor("icons/belvafen-logo.gif"));
        setWindowTitle(TransformationPlugin.getResourceString("ExportWizard.window.title"));

        // get the current selection to know what is the current container
        selectionChanged(selection);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.IWorkbenchWizard#selectionChanged(org.eclipse.jface.viewers
     * .ISelection)
     */
    public void selectionChanged(ISelection selection)
    {
        // Get the current project
        IStructuredSelection structured = (IStructuredSelection) selection;
        // Only the first selected element counts. An empty selection gives null here and leaves
        // pathProject unchanged.
        Object object = structured.getFirstElement();

        // Adaptable elements are asked for their IResource adapter. That adapter may be null, in
        // which case the selection is ignored.
        if (object instanceof IAdaptable)
        {
            object = ((IAdaptable) object).getAdapter(IResource.class);
        }

        if (object != null)
        {
            if (object instanceof IResource)
            {
                IResource res = (IResource) object;
                if (res instanceof IContainer)
                {
                    // Example: selecting the folder /P/models gives /P/models, and selecting the
                    // file /P/models/a.xmi gives its parent, also /P/models.
                    pathProject = new Path(res.getFullPath().toString());
                }
                else
                {
                    pathProject = new Path(res.getParent().getFullPath().toString());
                }
            }
        }
        return;
    }
}
