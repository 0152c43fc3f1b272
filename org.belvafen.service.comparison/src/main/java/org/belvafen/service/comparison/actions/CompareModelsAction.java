/*
 * Compares two model files chosen in the workbench selection and shows the result in the
 * comparison view. selectionChanged keeps the first two selected elements that adapt to files, in
 * selection order. run loads the root of each, hands both roots and both file locations to the
 * shared ModelComparator, then opens or refreshes the view. A model that cannot be loaded is
 * logged, shown in an error dialog and stops the run, so the comparator is only reached with two
 * roots.
 */
package org.belvafen.service.comparison.actions;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.service.comparison.ModelComparator;
import org.belvafen.service.comparison.views.ComparisonView;

/**
 * Compares the two selected model files, the first as the old model, and shows the result in the
 * comparison view.
 */
public class CompareModelsAction implements IObjectActionDelegate
{
    public static final String VIEW_ID = "org.belvafen.service.comparison.views.ComparisonView";

    /**
     * Slot 0 is the old model and slot 1 the new one; a slot stays null when the selection held
     * fewer than two files.
     */
    private IFile[] files = new IFile[2];

    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {

    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        // Reset on every selection so that a file from an earlier, larger selection never
        // survives.
        files = new IFile[2];
        if (selection instanceof IStructuredSelection)
        {
            Iterator it = ((IStructuredSelection) selection).iterator();
            // i grows only when an element adapts to a file. For a selection of a folder, a.ecore,
            // b.ecore and c.ecore, files becomes {a.ecore, b.ecore} and c.ecore is never read.
            for (int i = 0; i < 2 && it.hasNext();)
            {
                IFile file = Adapters.adapt(it.next(), IFile.class);
                if (file != null)
                {
                    files[i++] = file;
                }
            }
        }
    }

    public void run(IAction action)
    {
        EObject oldModel = load(files[0]);
        // The new model is only loaded once the old one is, so a run shows at most one error
        // dialog; both failure cases end at the null check below.
        EObject newModel = oldModel == null ? null : load(files[1]);
        if (newModel == null)
        {
            return;
        }
        // The view works on file-system locations: it saves next to the compared files.
        ModelComparator.getInstance().compareModels(oldModel, newModel, files[0].getLocation(), files[1].getLocation());
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Looked up before showView, which would create the view, so null here means the view is
        // new.
        IViewPart view = page.findView(VIEW_ID);
        try
        {
            page.showView(VIEW_ID);
        }
        catch (PartInitException e)
        {
            CorePlugin.log(getClass(), "The comparison view cannot be opened", IStatus.ERROR, e);
        }
        // A new view loads the comparison by itself
        if (view != null)
        {
            ((ComparisonView) view).setData();
        }
    }

    /**
     * @return the root of the model of the file, or null after an error dialog
     */
    private EObject load(IFile file)
    {
        String message = "The model " + (file == null ? null : file.getLocation()) + " cannot be loaded";
        try
        {
            // A fresh resource set per load keeps the two models apart. A null file also fails
            // inside this try and reaches the same dialog.
            Resource resource = new ResourceSetImpl().getResource(
                    URI.createFileURI(file.getLocation().toOSString()), true);
            if (!resource.getContents().isEmpty())
            {
                // Only the first root is compared.
                return resource.getContents().get(0);
            }
            CorePlugin.log(getClass(), message + ": it is empty", IStatus.ERROR);
        }
        catch (RuntimeException e)
        {
            CorePlugin.log(getClass(), message, IStatus.ERROR, e);
        }
        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Compare models",
                message);
        return null;
    }
}
