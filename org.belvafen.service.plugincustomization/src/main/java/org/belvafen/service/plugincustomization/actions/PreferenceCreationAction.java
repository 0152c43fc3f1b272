/*
 * Menu action that starts the preferences file creation service when the user runs it from an
 * object's context menu. The service is given an empty parameter map and its result is dropped.
 * Selection and active-part changes are ignored, so the action acts the same whatever is selected.
 */
package org.belvafen.service.plugincustomization.actions;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.belvafen.service.plugincustomization.services.EclipsePreferencesCreation;

/**
 * Action to launch the PreferenceCreationService from menu.
 */
public class PreferenceCreationAction implements IObjectActionDelegate
{
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action)
    {
        EclipsePreferencesCreation service = new EclipsePreferencesCreation();
        // The map must not be null, because serviceRun opens the export wizard only when it gets a
        // map; with null it just logs an error. The keys are never read, so an empty map is
        // enough. The path returned by the service is not used here.
        service.serviceRun(new HashMap<String, Object>());
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {

    }

}
