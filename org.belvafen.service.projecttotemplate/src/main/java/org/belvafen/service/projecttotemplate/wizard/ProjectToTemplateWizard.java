package org.belvafen.service.projecttotemplate.wizard;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.Wizard;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.projecttotemplate.Activator;

/**
 * The wizard which interact to the user.
 *
 */
public class ProjectToTemplateWizard extends Wizard implements IBelvafenWizardConstants {

	// define a wizard
	private ProjectToTemplatePage mainPage;

	/** path of the project */
	private IPath pathProject = null;

	/**
	 * Constructor
	 * @param pathProjectSelected : the path of the project
	 */
	public ProjectToTemplateWizard(IPath pathProjectSelected) {

		this.pathProject = pathProjectSelected;
		setDefaultPageImageDescriptor(Activator.getImageDescriptor("icons/belvafen-logo.gif")); //$NON-NLS-1$
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		setWindowTitle(Activator.getResourceString("ProjectToTemplateWizard.wizard.title")); //$NON-NLS-1$
		// The page exists only after addPages, so getProjectToTemplatePage returns null before
		// then.
		mainPage = new ProjectToTemplatePage(pathProject,this);
		mainPage.setTitle(Activator.getResourceString("ProjectToTemplateWizard.wizard.page.title")); //$NON-NLS-1$
		mainPage.setDescription(Activator.getResourceString("ProjectToTemplatePage.message")); //$NON-NLS-1$
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {

		// The wizard closes only when the page reports that its validation passed.
		return mainPage.finish();
	}

	/**
	 * get the projectToTemplate Page
	 * @return the current project to Template Page
	 */
	public ProjectToTemplatePage getProjectToTemplatePage() {
		// The page's handleFinish calls this to set messages on itself, so it must not be null
		// when the page builds its controls.
		return mainPage;
	}



}
