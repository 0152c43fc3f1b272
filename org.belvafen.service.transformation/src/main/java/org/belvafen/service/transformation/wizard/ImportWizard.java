/*
 * Wizard that offers import transformations. init stores the folder of the current selection, and
 * addPages builds one TransformationPage for the "import" kind with that folder. performFinish
 * returns the page's own result. Because the workbench calls init first, the page receives the
 * path when it is constructed. A null path makes the page show a missing-project label instead of
 * the transformation choices.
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
 * This wizard allows the user to choose a transformation to apply.  
 */
public class ImportWizard extends Wizard
    implements INewWizard, IBelvafenWizardConstants
{
    /**
     * Selected project path
     */
    private Path pathProject = null;
    
    /**
     * Serves both as the kind tested in TransformationPage to list types whose parent id is
     * org.belvafen.service.import and as the page name used by getPage.
     */
    public static final String IMPORT_KIND = "import";

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    @Override
    public void addPages()
    {
        TransformationPage basic = new TransformationPage(pathProject, IMPORT_KIND);
        basic.setTitle(TransformationPlugin.getResourceString("ImportWizard.title"));
        basic.setDescription(TransformationPlugin.getResourceString("ImportWizard.description"));
        addPage(basic);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish()
    {
        // The page is found by the name it got from its kind. Its performFinish starts a
        // background job and returns true without waiting for the transformation.
        return ((TransformationPage) getPage(IMPORT_KIND)).performFinish();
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
        setWindowTitle(TransformationPlugin.getResourceString("ImportWizard.window.title"));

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
        // When several items are selected only the first is used. An empty selection yields null,
        // which leaves pathProject as it was.
        Object object = structured.getFirstElement();

        // Workbench items that are not resources themselves are asked for an IResource adapter. A
        // null adapter skips the block below.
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
                    // A project or folder is used as is. For a file at /P/in/m.xml the branch
                    // below uses its parent, /P/in.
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
