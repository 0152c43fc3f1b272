package org.belvafen.service.updatesiteproject;

import java.util.Map;

import org.belvafen.service.updatesite.BrowseUpdateSiteWizardTreatment;
import org.belvafen.service.updatesite.SourceDestination;
import org.belvafen.service.updatesite.UpdateSiteWizard;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Treatment of the <code>BrowseUpdateSiteProjectPage</code> class: the update site is browsed as the update
 * site wizard browses it, and its features are chosen for the project.
 */
public class BrowseUpdateSiteProjectTreatment extends BrowseUpdateSiteWizardTreatment
{
	private UpdateSiteProjectWizard wizard;

	public BrowseUpdateSiteProjectTreatment(UpdateSiteProjectWizard wizard)
	{
		super(wizard);
		this.wizard = wizard;
	}

	/**
	 * Browses a local update site.
	 */
	public void browseUpdateSiteWithJarFile(Text text, Table table)
	{
		browseUpdateSiteJarFile(text, table);
	}

	/**
	 * @return the content of the update site
	 */
	public Map getMapUS()
	{
		return getMapContentRepositoryPluginFeatureUS();
	}

	/**
	 * @return the features chosen for the project, the wizard's own map
	 */
	public Map getMapTD()
	{
		return wizard.getMapPA();
	}

	/**
	 * Chooses a feature of the update site for the project.
	 * @param name the name of the feature
	 * @param tableTD the table of the project
	 */
	public void addFeatureOnProject(String name, Table tableTD)
	{
		if (getMapUS().get(name) instanceof SourceDestination)
		{
			getMapTD().put(name, getMapUS().get(name));
		}
		tableTD.removeAll();
		displayMap(getMapTD(), tableTD);
	}

	/**
	 * Removes a feature from the project.
	 * @param name the name of the feature
	 * @param tableTD the table of the project
	 */
	public void deleteFeatureFromProject(String name, Table tableTD)
	{
		getMapTD().remove(name);
		tableTD.removeAll();
		displayMap(getMapTD(), tableTD);
	}

	/**
	 * Chooses the folder in which the feature of the project is made.
	 * @param text the text showing the folder
	 */
	public void browseProjectFile(Text text)
	{
		DirectoryDialog dialogBrowse = new DirectoryDialog(wizard.getShell());
		dialogBrowse.setFilterPath(text.getText());
		String dialogOpen = dialogBrowse.open();
		if (dialogOpen != null)
		{
			text.setText(dialogOpen);
			wizard.setTargetPath(UpdateSiteWizard.checkPath(dialogOpen, true));
		}
	}

	/**
	 * Shows the information of a feature.
	 * @param sourcePath the path of the feature on the update site
	 * @param localPath the path of a local copy of it
	 */
	public void getFeatureInformation(String sourcePath, String localPath)
	{
		infosFeature(localPath);
	}
}
