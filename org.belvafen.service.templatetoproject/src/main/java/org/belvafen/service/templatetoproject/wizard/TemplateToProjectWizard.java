/*
 * A new-project wizard that joins the template selection page to the variable configuration page.
 * It gives the main page a reference to itself so that page can fill the second page when a
 * template is chosen. Finishing is delegated to the main page.
 */
package org.belvafen.service.templatetoproject.wizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.templatetoproject.Activator;

public class TemplateToProjectWizard extends Wizard implements INewWizard, IBelvafenWizardConstants
{
	private IWorkbench			workbench;

	private IStructuredSelection	selection;

	TemplateToProjectPage mainPage;	
	
	TemplateToProjectConfigurationPage secondPage;
	
	/**
	 * A public, non-final static field; the main page resets its message to this text once its
	 * input is valid.
	 */
	public static String MESSAGEDESCRIPTION = "Create a project in the current Workspace from a template project selected in the comboBox.";
	public static String OPTIONALMESSAGEDESCRIPTION = "Customize your template using template variables.";
	
	/**
	 * Initializes the wizard.
	 * 
	 * @param workbench
	 *            IWorkbench
	 * @param selection
	 *            IStructuredSelection
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.workbench = workbench;
		this.selection = selection;
		setDefaultPageImageDescriptor(Activator.getImageDescriptor("icons/belvafen-logo.gif"));
		setWindowTitle("BELVAFEN : Create new Project from Template");
	}


	/**
	 * Add this page into the wizard.
	 */
	public void addPages()
	{
		// The back-reference lets the main page reach secondPage through
		// getTemplateToProjectConfigurationPage.
		mainPage = new TemplateToProjectPage(this.workbench, this.selection, this);
		mainPage.setTitle("Create a project with template");
		mainPage.setDescription(MESSAGEDESCRIPTION);
		addPage(mainPage);
		secondPage = new TemplateToProjectConfigurationPage(this.workbench, this.selection);
		secondPage.setTitle("Give more flexibility to your project by configuring your template");
		secondPage.setDescription(OPTIONALMESSAGEDESCRIPTION);
		addPage(secondPage);
	}


	/**
	 * When the chosen template has variables, finishing also needs every value on the second page
	 * to be non-blank. Otherwise the main page alone decides.
	 */
	public boolean canFinish()
	{
		if ( mainPage.canFlipToNextPage() )
			return secondPage.isPageComplete();
		else
			return mainPage.isPageComplete();
	}


	/**
	 * Finish the creation project.
	 */
	public boolean performFinish()
	{
		// The second page's values reach the install step through the InfosTemplateProject object
		// shared with the main page.
		return mainPage.finish();
	}
	
	public TemplateToProjectPage getTemplateToProjectPage()
	{
	    return mainPage;
	}
	
	public TemplateToProjectConfigurationPage getTemplateToProjectConfigurationPage()
	{
	    return secondPage;
	}
}
