package org.belvafen.service.updatesite;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page used to choose an UpdateSiteTA - in other words, to select
 * and manage a Bus in order to deliver (or create) it on a remote (or local)
 * repository.
 */
public class BrowseUpdateSiteWizardPage extends WizardPage
{
	/**
	 * The table which contains all the plugins of the update site, and the features in the selection of it.
	 */
	private Table tableUS;
		
	/**
	 * The table which contains all the plugins of the tool administration, and the features in the selection.
	 */
	private Table tableTA;
	
	/**
	 * The textfield used to define the local directory of the update site.
	 */
	private Text updateSiteBrowseText;
	
	/**
	 * The button which allow the user to select the local directory of the update site. 
	 */
	private Button updateSiteBrowseButton;
		
	/**
	 * The button used to remove plugins and features from the selected list.
	 */
	private Button deleteButton;
	
	/**
	 * The button used to move plugins and features from the browse table to the list.
	 */
	private Button addButton;	
	
	/**
	 * The specific treatements for this page.
	 */
	private BrowseUpdateSiteWizardTreatment treatment;

	/**
	 * The wizard in which the page is displayed.
	 */
	private UpdateSiteWizard wizard;
	
	/**
	 * The constructor of the class.
	 * @param wizard the wizard in which the page is displayed.
	 * @param pageName the name of this page
	 */
	protected BrowseUpdateSiteWizardPage(UpdateSiteWizard wizard, String pageName)
	{
		// The page's own treatment object is created with the wizard so both work on the same
		// wizard maps; the controls do not exist until createControl runs.
		super(pageName);
		this.wizard = wizard;
		treatment = new BrowseUpdateSiteWizardTreatment(wizard);
	}	
	/**
	 * Definition of the accessor of delete button.	  
	 * @return the delete button
	 */
	public Button getDeleteButton()
	{
		// Null until createControl has run.
		return deleteButton;
	}	
	/**
	 * Definition of the accessor of add button.	
	 * @return the add button
	 */
	public Button getAddButton()
	{
		return addButton;
	}	
	/**
	 * Definition of the accessor of the path of the update site.	
	 * @return the path of the update site
	 */
	public String getDirectory()
	{
		// Reads the widget directly, so it is only valid after createControl and returns exactly
		// what the user typed or what a browse action wrote.
		return updateSiteBrowseText.getText();
	}	
	/**
	 * Creates the controls of the page.
	 * @param parent the parent of the page
	 */
	public void createControl(Composite parent)
	{

		// On instancie nos layout date afin de d?finir au mieux les espaces dans la page
		GridData gridDataForTable = new GridData(GridData.FILL_BOTH);
		// Each table gets its own GridData with this height hint.
		gridDataForTable.heightHint = 195;
		
		GridData horizontalFillAndGrabGridData = new GridData(GridData.FILL_HORIZONTAL);
		GridData fullFillAndGrabGridData = new GridData(GridData.FILL_BOTH);
		GridData gridDataButtonInfo = new GridData(GridData.FILL_HORIZONTAL);
		gridDataButtonInfo.horizontalSpan = 3;
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1,false));
		setControl(container);

		// The general composite (he contains the two composites)
		Composite updateComposite = new Composite(container,SWT.NONE);
		updateComposite.setLayoutData(fullFillAndGrabGridData);
		updateComposite.setLayout(new GridLayout(3,false));

		
		// The first part tool administration : where you can add or remove plugin owind to the all-in-one tool administration
		Composite toolAdministrationComposite = new Composite(updateComposite,SWT.NONE);
		toolAdministrationComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		toolAdministrationComposite.setLayout(new GridLayout());
		
		// The second part is too add or remove plugin owing to the selected update site
		Composite addDeleteComposite = new Composite(updateComposite,SWT.NONE);
		addDeleteComposite.setLayoutData(new GridData());
		addDeleteComposite.setLayout(new GridLayout());
		
		// The third part is the update site which consists of delivered plugins
		Composite updateSiteComposite = new Composite(updateComposite,SWT.NONE);
		updateSiteComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		updateSiteComposite.setLayout(new GridLayout());

		// Other composite for the first part : Browse plugin folder
		Composite browseToolAdministrationComposite = new Composite(toolAdministrationComposite,SWT.NONE);
		browseToolAdministrationComposite.setLayoutData(horizontalFillAndGrabGridData);
		browseToolAdministrationComposite.setLayout(new GridLayout(2,false));
		
		// Other composite for the third part : Browse the chosen update site folder
		Composite browseUpdateSiteComposite = new Composite(updateSiteComposite,SWT.NONE);
		browseUpdateSiteComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		browseUpdateSiteComposite.setLayout(new GridLayout(2,false));
		
		// Other composite which is common for the three part: the filter check menu
		Composite downComposite = new Composite(container,SWT.NONE);
		downComposite.setLayoutData(gridDataButtonInfo);
		downComposite.setLayout(new GridLayout(1,false));

		// TextField : Browse plugins folder
		final Text toolAdministrationText = new Text(browseToolAdministrationComposite,SWT.BORDER);
		toolAdministrationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolAdministrationText.setEditable(false);
		toolAdministrationText.setText(wizard.getUpdateSiteToolAdminPath());
			
		// Button Browse of the tool administration
		final Button toolAdministrationBrowseButton = new Button(browseToolAdministrationComposite, SWT.NONE);
		toolAdministrationBrowseButton.setLayoutData(new GridData());
		toolAdministrationBrowseButton.setText("Browse...");
				
		// TextField : Browse chosen update site folder
		updateSiteBrowseText = new Text(browseUpdateSiteComposite, SWT.BORDER);
		updateSiteBrowseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		updateSiteBrowseText.setText("");
	
		// Button Browse : choose a new path for the update site
		updateSiteBrowseButton = new Button(browseUpdateSiteComposite, SWT.NONE);
		updateSiteBrowseButton.setLayoutData(new GridData());
		updateSiteBrowseButton.setText("Browse...");
	
		// Table containing all plugins of the tool administration folder
		tableTA = new Table(toolAdministrationComposite,SWT.BORDER);		
		tableTA.setLayoutData(gridDataForTable);
		tableTA.setLinesVisible(true);
		tableTA.setHeaderVisible(true);
		tableTA.getVerticalBar().setEnabled(true);
		
		// Table	containing all plugin of the update site folder
		tableUS = new Table(updateSiteComposite, SWT.BORDER);
		tableUS.setLayoutData(GridDataFactory.copyData(gridDataForTable));
		tableUS.setLinesVisible(true);
		tableUS.setHeaderVisible(true);
		tableUS.getVerticalBar().setEnabled(true);
	
		// The header column of the two tables
		TableColumn tableColumnRepositoryUS = new TableColumn(tableUS, SWT.NONE);
		tableColumnRepositoryUS.setWidth(160);
		tableColumnRepositoryUS.setText("Content");
		TableColumn tableColumnToolAdministration = new TableColumn(tableTA, SWT.NONE);
		tableColumnToolAdministration.setWidth(160);
		tableColumnToolAdministration.setText("Content");
		
		tableUS.removeAll();
		tableTA.removeAll();
		
		// Both paths get a trailing separator so that appending "features" gives a proper
		// subdirectory, e.g. "/repo/site" becomes "/repo/site/features/".
		String updateSitePath = wizard.getUpdateSitePath();
		if (!updateSitePath.endsWith(File.separator))
			updateSitePath += File.separator;
		String toolAdminPath = wizard.getUpdateSiteToolAdminPath();
		if (!toolAdminPath.endsWith(File.separator))
			toolAdminPath += File.separator;
		// The directory scan is stored first, and the jar-file scan is then merged into the map
		// the getter returns. With putAll, a key found by both scans keeps the jar-file entry.
		treatment.setMapContentRepositoryPluginFeatureTA(treatment.initializeMap(toolAdminPath+"features"+File.separator));
		// We add jar files
		treatment.getMapContentRepositoryPluginFeatureTA().putAll(treatment.initializeMapWithJarFile(toolAdminPath+"features"+File.separator));
		// Get the update site content et display it
		treatment.displayMap(treatment.getMapContentRepositoryPluginFeatureTA(),tableTA);
		// Same two-step load for the update site table: directory entries first, then jar-file
		// entries merged over them.
		treatment.setMapContentRepositoryPluginFeatureUS(treatment.initializeMap(updateSitePath+"features"+File.separator));
		// We add jar files
		treatment.getMapContentRepositoryPluginFeatureUS().putAll(treatment.initializeMapWithJarFile(updateSitePath+"features"+File.separator));

		// Displayed only after both scans, so the table shows the merged content.
		treatment.displayMap(treatment.getMapContentRepositoryPluginFeatureUS(),tableUS);
	
		// The middle button : the add button
		addButton = new Button(addDeleteComposite,SWT.NONE);
		addButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		addButton.setText("Add");
	
		// The middle button : the delete button
		deleteButton = new Button(addDeleteComposite,SWT.NONE);
		deleteButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		deleteButton.setText("Delete");
	    
		// The button which allows to filter the tool-admin table
		final Button checkboxFilter = new Button(downComposite,SWT.CHECK);
		checkboxFilter.setLayoutData(new GridData());
		checkboxFilter.setText("Filter the included Features");
		// Starts unchecked to match the unfiltered table just displayed.
		checkboxFilter.setSelection(false);
		
		final Button informationButton = new Button(downComposite,SWT.NONE);
		informationButton.setText("Feature information");
		informationButton.setToolTipText("Get more information about the selected feature.");
		
		// Evenement 
		
		// Event : filter or unfilter the tool administration table
		checkboxFilter.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The selection state has already been toggled when this runs, so true means the
				// filter was just switched on.
				if (checkboxFilter.getSelection())
				{
					treatment.filterMap(tableTA);
				}
				else
				{
					treatment.noFilterMap(tableTA);
				}
			}
		});
	
		// Event : if the user clicks on the tool admin button : browse the
		// directory where is the All in One Tool administration
		toolAdministrationBrowseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The browse action is given the tool-admin table. The filter is then applied
				// again so the table matches the checkbox.
				treatment.browseToolAdministratorClick(toolAdministrationText,tableTA);
				if (checkboxFilter.getSelection())
				{
					treatment.filterMap(tableTA);
				}
				// Completion rule, repeated in every listener that changes its inputs: both paths
				// must be non-empty and at least one item must be chosen for the update site. Keep
				// all copies in step.
				if(toolAdministrationText.getText().equals("")||updateSiteBrowseText.getText().equals("")||wizard.getMapAddPluginFeatureUS().isEmpty())
				{
					setPageComplete(false);
				}
				else
				{
					setPageComplete(true);
				}
			}
		});
		
		// Event : if the user clicks on the update site button : browse and choose an update site
		updateSiteBrowseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{				
				// Protocol codes follow the connection page: 0 is FTP and 1 is SSH. Every other
				// value falls to the local jar-file browse.
				switch(wizard.getProtocolConnex())
				{
					// FTP
					case 0 :
						treatment.browseUpdateSiteFTP(updateSiteBrowseText,tableUS);
						break;
					
					// SSH
					case 1 :
						treatment.browseUpdateSiteSSH(updateSiteBrowseText,tableUS);
						break;
						
					default :
						treatment.browseUpdateSiteJarFile(updateSiteBrowseText,tableUS);
						// Only the local branch drives the Add/Delete enablement here. The break
						// inside the if leaves the switch with both buttons disabled.
						if(updateSiteBrowseText.getText().equals(""))
						{
							addButton.setEnabled(false);
							deleteButton.setEnabled(false);
							break;
						}
						addButton.setEnabled(true);
						deleteButton.setEnabled(true);
						break;
				}
				if(toolAdministrationText.getText().equals("")||updateSiteBrowseText.getText().equals("")||wizard.getMapAddPluginFeatureUS().isEmpty())
				{
					setPageComplete(false);
				}
				else
				{
					setPageComplete(true);
				}
			}
		});

		// Event : if the user clicks on the ADD button : add the selected
		// plugins to update site
		addButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The table was created without SWT.MULTI, so this array holds zero or one item.
				// With nothing selected, only the completion state is recomputed.
				TableItem[] itemsSelected = tableTA.getSelection();
				TableItem itemSelected;
				String nameSelected;
				for (int indice = 0; indice < itemsSelected.length; indice++)
				{
					itemSelected = itemsSelected[indice];
					// getText() returns the first column, the only "Content" column.
					nameSelected = itemSelected.getText();
					treatment.addPluginFeature(nameSelected,tableUS);
				}
				if(toolAdministrationText.getText().equals("")||updateSiteBrowseText.getText().equals("")||wizard.getMapAddPluginFeatureUS().isEmpty())
				{
					setPageComplete(false);
				}
				else
				{
					setPageComplete(true);
				}
			}
		});
	
		// Event : if the user clicks on the DELETE button : remove the selected
		// plugins from updatesite table
		deleteButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				
				// The selection is captured before the loop because each delete changes tableUS.
				TableItem[] itemsSelected = tableUS.getSelection();
				
				for(int indice = 0; indice < itemsSelected.length; indice++)
				{

					treatment.deletePluginFeature(itemsSelected[indice].getText(),tableUS);
				}
				if(toolAdministrationText.getText().equals("")||updateSiteBrowseText.getText().equals("")||wizard.getMapAddPluginFeatureUS().isEmpty())
				{
					setPageComplete(false);
				}
				else
				{
					setPageComplete(true);
				}
				
			}
		});
		
		// Event: if the user clicks on the feature information button : get more information about the selected feature.
		informationButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				
				// Information comes from the tool-admin table selection, not the update site
				// table.
				TableItem[] itemsSelected = tableTA.getSelection();
				
				for(int indice = 0; indice < itemsSelected.length; indice++)
				{
					TableItem itemSelected = itemsSelected[indice];
					String nameSelected = itemSelected.getText();
					String path = treatment.searchSource(nameSelected, true);
					treatment.infosFeature(path);
				}
			}
		});

		// Local protocol : the add and delete buttons are enabled only when a path is typed
		updateSiteBrowseText.addKeyListener(new KeyListener() 
		{
			// keyPressed runs before the key changes the text, so it sees the old value.
			// keyReleased repeats the check on the updated text.
			public void keyPressed(KeyEvent e)
			{
				// Protocol 2 is the local case, where the path is typed by hand.
				if(wizard.getConnectionPage().getProtocol()==2)
				{
					if(updateSiteBrowseText.getText().equals(""))
					{
						addButton.setEnabled(false);
						deleteButton.setEnabled(false);
					}
					else
					{
						addButton.setEnabled(true);
						deleteButton.setEnabled(true);
					}
				}
			}

			public void keyReleased(KeyEvent e) 
			{
				if(wizard.getConnectionPage().getProtocol()==2)
				{
					// A typed local path is the update site path, as a browsed one is
					wizard.setUpdateSitePath(UpdateSiteWizard.checkPath(updateSiteBrowseText.getText(), true));
					if(updateSiteBrowseText.getText().equals(""))
					{
						addButton.setEnabled(false);
						deleteButton.setEnabled(false);
					}
					else
					{
						addButton.setEnabled(true);
						deleteButton.setEnabled(true);
					}
				}
			}
		});
		// A fresh page is never complete: no update-site path or chosen items exist yet.
		this.setPageComplete(false);
	}
		
	/**
	 * The specific actions to do at the finish of the wizard.
	 * @return true if the wizard is complete
	 */
	public boolean finish()
	{
		// Finishing is allowed exactly when the page is complete.
		return isPageComplete();
	}
	
	/**
	 * Gives the indication whether it's possible or not to go to the next page from the current one. For a remote protocol
	 * which is not connected yet, the connection is created and the update site is browsed.
	 * @return true if it's possible to go to the next page
	 */
	public boolean canFlipToNextPage()
	{
		// The UpdateSiteWizard protocol is equals that the ConnexionWizardPage choosen protocol
		wizard.setProtocolConnex(wizard.getConnectionPage().getProtocol());
		
		// JFace calls this whenever the wizard buttons are refreshed, so it also opens the remote
		// connection. The isConnected guard limits connection attempts to while no connection
		// exists. Protocols 2 and 3 never connect from here.
		if(!wizard.isConnected()&&wizard.getConnectionPage().getProtocol()!=2&&wizard.getConnectionPage().getProtocol()!=3)
		{
			wizard.getConnectionPage().updateConnectionInformations();
			// No default branch: a protocol other than 0 or 1 only refreshes the connection
			// profiles below.
			switch(wizard.getProtocolConnex())
			{
				// FTP
				case 0 :

					wizard.createConnectionFTP();
					// For remote protocols the path comes from the connection page and editing is
					// locked, so the field cannot drift from the connection.
					updateSiteBrowseText.setText(wizard.getConnectionPage().getUSPath().getText());
					updateSiteBrowseText.setEnabled(false);
					updateSiteBrowseButton.setEnabled(false);
					treatment.browseUpdateSiteFTP(updateSiteBrowseText,tableUS);
					break;
				
				// SSH
				case 1 :			
					// Editing is locked before the attempt. On failure the text is emptied, which
					// keeps the completion rule false.
					updateSiteBrowseText.setEnabled(false);
					updateSiteBrowseButton.setEnabled(false);					
					if(wizard.createConnectionSSH()==true)
					{
						updateSiteBrowseText.setText(wizard.getConnectionPage().getUSPath().getText());
						addButton.setEnabled(true);
						deleteButton.setEnabled(true);
						treatment.browseUpdateSiteSSH(updateSiteBrowseText,tableUS);
						break;
					}
					else
					{
						updateSiteBrowseText.setText("");
						addButton.setEnabled(false);
						deleteButton.setEnabled(false);
						break;
					}	
			}
			// Profiles are refreshed after any connection attempt, whether or not it succeeded.
			wizard.getConnectionPage().getTreatment().updateConnectionProfiles();
		}
		// Moving to the next page is allowed only when this page is complete.
		return finish();
	}
	/**
	 * Resets the page.
	 */
	public void update()
	{
		// Clears every wizard map tied to the chosen update site, so that nothing from the
		// previous site survives a reset.
		wizard.getMapAddPluginFeatureUS().clear();
		wizard.getMapPluginUS().clear();
		wizard.getMapFeatureInclude().clear();
		wizard.getMapRequiredPlugins().clear();
		tableUS.removeAll();
		// Only the local protocol reopens the path field. Remote protocols keep it locked with its
		// connection path.
		if(wizard.getConnectionPage().getProtocol()==2)
		{
			updateSiteBrowseText.setText("");
			updateSiteBrowseText.setEnabled(true);
			updateSiteBrowseButton.setEnabled(true);
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
		// The add map was just emptied, so the completion rule cannot hold.
		this.setPageComplete(false);
	}
}
