/*
 * Provides a workbench context action that opens the project-to-template wizard on the selected
 * project's file-system location. selectionChanged records that location, and run passes the
 * latest one to the wizard; before any project has been selected, the wizard gets null.
 */
package org.belvafen.service.projecttotemplate.action;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.belvafen.service.projecttotemplate.wizard.ProjectToTemplateWizard;

public class ProjectToTemplateAction implements IObjectActionDelegate 
{
    private IPath projectPath;
    
	public ProjectToTemplateAction() 
	{
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
	{

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) 
	{
        Shell shell=new Shell();                                   //creation of a new Shell
        ProjectToTemplateWizard wizard=new ProjectToTemplateWizard(projectPath);
        WizardDialog newWizardDialog=new WizardDialog(shell,wizard);     //creation of the new wizard dialog which contains the wizard
        newWizardDialog.open();   
        // The dialog blocks in open until closed, so disposing here releases the parent shell only
        // after the wizard ends.
        shell.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) 
	{
        // Only the first selected element counts; if it is not a project, the previously stored
        // path stays in place.
        IStructuredSelection structured=(IStructuredSelection)selection;
        Object object=structured.getFirstElement();
        if(object instanceof IProject)
        {
            // The stored path is the project's absolute location on disk, not its workspace path.
            projectPath=new Path(((IProject)object).getLocation().toOSString());
        }
	}
}
