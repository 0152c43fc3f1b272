/*
 * A JFace wizard page for choosing an update site and a target directory. The page lists the
 * site's content in a "Content" table and lets the user move selected entries into a "Project"
 * table with Add and Delete. Listing, adding, deleting, browsing and reading feature information
 * are all passed to a BrowseUpdateSiteProjectTreatment that shares the page's wizard. The wizard's
 * protocol value picks the path: 0 for FTP, 1 for SSH, and otherwise a local jar-file browse.
 * canFlipToNextPage opens the FTP or SSH connection when the wizard is not yet connected. Page
 * completion is recomputed after each add, delete or destination browse.
 */
package org.belvafen.service.updatesiteproject;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class BrowseUpdateSiteProjectPage extends WizardPage {
	
	/** page's wizard **/
	private UpdateSiteProjectWizard wizard;
	/**
	 * Left table: entries found on the update site, filled by the treatment's browse methods.
	 */
	private Table tableUS;
	/**
	 * Right table: entries chosen for the project; emptyTargetDirectory keeps it in step with the
	 * treatment's target map.
	 */
	private Table tableTD;
	private Text updateSiteBrowseText;
	private Text destinationBrowseText;
	private Button updateSiteBrowseButton;
	private Button addButton;
	private Button deleteButton;
	private Button destinationBrowseButton;	
	
	/** Treatment of the page **/
	private BrowseUpdateSiteProjectTreatment treatment;
	
	/** Constructor **/
	public BrowseUpdateSiteProjectPage(UpdateSiteProjectWizard wizard, String pageName) {
		super(pageName);
		this.wizard = wizard;	
		// The treatment is built here with the same wizard, so it exists before any listener
		// created in createControl can use it.
		this.treatment = new BrowseUpdateSiteProjectTreatment(wizard);
	}
	
	public void createControl(final Composite parent) {
		
		// Each table gets its own GridData with the 195-pixel height hint.
		GridData gridDataForTable = new GridData(GridData.FILL_BOTH);
		gridDataForTable.heightHint = 195;
		GridData horizontalFillAndGrabGridData = new GridData(GridData.FILL_HORIZONTAL);
		GridData fullFillAndGrabGridData = new GridData(GridData.FILL_BOTH);
		GridData gridDataButtonInfo = new GridData(GridData.FILL_HORIZONTAL);
		gridDataButtonInfo.horizontalSpan = 3;
		
		// containers
		Composite container = new Composite(parent, SWT.NONE);
		// A single column stacks the update area above the information button area.
		container.setLayout(new GridLayout(1, true));
		setControl(container);
		Composite updateComposite = new Composite(container, SWT.NONE);
		updateComposite.setLayoutData(fullFillAndGrabGridData);
		// Three columns: update site, Add/Delete buttons, and target directory. The three labels
		// below fill the first row in that order, and the three composites fill the second row.
		updateComposite.setLayout(new GridLayout(3, false));
		// -------
		// label
		// -------				
		Label updateSiteLabel = new Label(updateComposite, SWT.NONE);
		updateSiteLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		updateSiteLabel.setAlignment(SWT.LEFT);
		updateSiteLabel.setText("Update Site :");
		// A blank cell above the button column, so the target directory label lands in the third
		// column.
		Label emptyLabel = new Label(updateComposite, SWT.NONE);
		emptyLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		Label targetDirectoryLabel = new Label(updateComposite, SWT.NONE);
		targetDirectoryLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		targetDirectoryLabel.setAlignment(SWT.LEFT);
		targetDirectoryLabel.setText("Target directory : ");
		Composite updateSiteComposite = new Composite(updateComposite, SWT.NONE);
		updateSiteComposite.setLayoutData(fullFillAndGrabGridData);
		updateSiteComposite.setLayout(new GridLayout());
		Composite addDeleteComposite = new Composite(updateComposite, SWT.NONE);
		addDeleteComposite.setLayoutData(new GridData());
		addDeleteComposite.setLayout(new GridLayout());
		Composite targetDirectoryComposite = new Composite(updateComposite, SWT.NONE);
		targetDirectoryComposite.setLayoutData(fullFillAndGrabGridData);
		targetDirectoryComposite.setLayout(new GridLayout());
		// ---------
		// containers
		// ---------
		Composite browseUpdateSiteComposite = new Composite(updateSiteComposite, SWT.NONE);
		browseUpdateSiteComposite.setLayoutData(horizontalFillAndGrabGridData);
		browseUpdateSiteComposite.setLayout(new GridLayout(2, false));
		Composite browseTargetDirectoryComposite = new Composite(targetDirectoryComposite, SWT.NONE);
		browseTargetDirectoryComposite.setLayoutData(horizontalFillAndGrabGridData);
		browseTargetDirectoryComposite.setLayout(new GridLayout(2, false));
		Composite downComposite = new Composite(container, SWT.NONE);
		downComposite.setLayoutData(gridDataButtonInfo);
		downComposite.setLayout(new GridLayout(1, false));
		// ---------
		// text
		// ---------
		// Enter path of update site
		updateSiteBrowseText = new Text(browseUpdateSiteComposite, SWT.BORDER);
		updateSiteBrowseText.setLayoutData(horizontalFillAndGrabGridData);
		// Both path fields start with the wizard's project path, so neither is empty until the
		// user clears it.
		updateSiteBrowseText.setText(wizard.getProjectPath());
		// Browse update site
		updateSiteBrowseButton = new Button(browseUpdateSiteComposite, SWT.NONE);
		updateSiteBrowseButton.setLayoutData(new GridData());
		updateSiteBrowseButton.setText("Browse...");
		// ---------
		// text field
		// ---------
		// Enter path of destination directory file
		destinationBrowseText = new Text(browseTargetDirectoryComposite, SWT.BORDER);
		destinationBrowseText.setLayoutData(horizontalFillAndGrabGridData);
		destinationBrowseText.setText(wizard.getProjectPath());
		// Browse destination file
		destinationBrowseButton = new Button(browseTargetDirectoryComposite, SWT.NULL);
		destinationBrowseButton.setLayoutData(new GridData());
		destinationBrowseButton.setText("Browse...");
		// ---------
		// table field
		// ---------		
		tableUS = new Table(updateSiteComposite, SWT.BORDER);
		tableUS.setLayoutData(gridDataForTable);
		tableUS.setLinesVisible (true);		
		tableUS.setHeaderVisible (true);
		tableUS.getVerticalBar().setEnabled(true);
		
		tableTD = new Table(targetDirectoryComposite, SWT.BORDER);
		// The copy gives tableTD its own GridData instance instead of sharing gridDataForTable
		// with tableUS.
		tableTD.setLayoutData(GridDataFactory.copyData(gridDataForTable));
		tableTD.setLinesVisible (true);		
		tableTD.setHeaderVisible (true);
		tableTD.getVerticalBar().setEnabled(true);
		
		TableColumn tableColumnRepositoryUS = new TableColumn (tableUS, SWT.NONE);
		tableColumnRepositoryUS.setWidth(160);
		tableColumnRepositoryUS.setText("Content");
		TableColumn tableColumnTargetDirectory = new TableColumn (tableTD, SWT.NONE);
		tableColumnTargetDirectory.setWidth(160);
		tableColumnTargetDirectory.setText("Project");
		// ---------
		// field button
		// ---------
		addButton = new Button(addDeleteComposite, SWT.NULL);
		addButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		addButton.setText("Add");			
		deleteButton = new Button(addDeleteComposite, SWT.NULL);
		deleteButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		deleteButton.setText("Delete");
		
		
		// ---------
		// info field
		// ---------
		Button informationButton = new Button(downComposite, SWT.NONE);
		informationButton.setText("Feature information");
		informationButton.setToolTipText("Get more information about the selected feature.");
		
		
		/*****************************************
		 ******************* Action **************
		 ****************************************/
		/** Action button add **/
		addButton.addSelectionListener(new SelectionAdapter() {
			// After adding, the page is complete only when both path fields are non-empty and
			// getMapPA() holds at least one entry. For example, with an empty destination field,
			// Add leaves the page incomplete.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Get all items which are selected
				TableItem[] itemsSelected = tableUS.getSelection(); 
				// Add all the selected items on the target directory table
				for (int indice = 0; indice < itemsSelected.length; indice++) {
					TableItem itemSelected = itemsSelected[indice];	
					// Get the item name
					String nameSelected = itemSelected.getText();
					// The name is the item's first-column text, and the treatment updates tableTD
					// with it.
					treatment.addFeatureOnProject(nameSelected, tableTD);
				}
				// switching complete
				if (!destinationBrowseText.getText().equals("") &&
						!updateSiteBrowseText.getText().equals("") && 
						!wizard.getMapPA().isEmpty() )
					setPageComplete(true);
				else
					setPageComplete(false);
			}			
		});	
		
		/** Action button delete **/
		deleteButton.addSelectionListener(new SelectionAdapter() {
			// The same completion rule is applied after deleting. If getMapPA() is empty once the
			// deletions are done, the page becomes incomplete.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Get all items which are selected
				TableItem[] itemsSelected = tableTD.getSelection(); 
				// Delete all the selected items on the target directory table
				for (int indice = 0; indice < itemsSelected.length; indice++)
					treatment.deleteFeatureFromProject(itemsSelected[indice].getText(), tableTD);
				// switching complete
				if (!destinationBrowseText.getText().equals("") &&
						!updateSiteBrowseText.getText().equals("") && 
						!wizard.getMapPA().isEmpty() )
							setPageComplete(true);
				else
					setPageComplete(false);
			}			
		});		
	
		/** Action browse Destination directory button **/
		destinationBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The treatment fills destinationBrowseText from the user's choice, and then
				// completion is re-evaluated against the new value.
				treatment.browseProjectFile(destinationBrowseText);
				// Switching complete
				if (!destinationBrowseText.getText().equals("") &&
						!updateSiteBrowseText.getText().equals("") && 
						!wizard.getMapPA().isEmpty() )
							setPageComplete(true);
				else
					setPageComplete(false);
			}			
		});	
		
		/** Action browse update site button **/
		updateSiteBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The protocol value chooses how tableUS is filled: 0 uses FTP, 1 uses SSH, and
				// any other value reads a jar file through the text field's path.
				switch(wizard.getProtocolConnexion()) {
					case 0:
						// FTP: search in the directory selected
						treatment.browseUpdateSiteFTP(updateSiteBrowseText, tableUS);
						break;
					case 1:
						// SSH
						treatment.browseUpdateSiteSSH(updateSiteBrowseText, tableUS);
						break;
					default:
						treatment.browseUpdateSiteWithJarFile(updateSiteBrowseText, tableUS);
				}
				// A new listing clears the target table and its map, so entries picked from a
				// previous site cannot remain. Add and Delete are then enabled, which undoes
				// update(), since update() disables them.
				emptyTargetDirectory();
				addButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}			
		});	
		
		/** Action button info **/
		informationButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Get all items which are selected
				TableItem[] itemsSelected = tableUS.getSelection(); 
				// get all the name for all selected features
				for (int indice = 0; indice < itemsSelected.length; indice++) {
					TableItem itemSelected = itemsSelected[indice];	
					// Get the item name
					String selectedName = itemSelected.getText();
					// The true flag is passed through to searchSource unchanged, and the returned
					// path is where feature information is read from.
					String path = treatment.searchSource(selectedName, true);
					// For any protocol other than 2, the feature is copied into the update site
					// path and read there. The temporary copy is then deleted if it exists.
					// Protocol 2 reads the information straight from the searched path.
					if (wizard.getProtocolConnexion() != 2) {
						// copy the file to the updatesite
						wizard.copyTemporaryFeature(selectedName);
						// get the feature information
						treatment.getFeatureInformation(path, wizard.getUpdateSitePath() + selectedName);
						// The file path is the update site path and the name joined with no
						// separator added, matching the path that getFeatureInformation was given.
						if ((new File(wizard.getUpdateSitePath() + selectedName)).exists())
							(new File(wizard.getUpdateSitePath() + selectedName)).delete();
					}
					else
						treatment.getFeatureInformation(path, path);
				}

			}			
		});	
		// switching complete
		setPageComplete(false);
	}
	
	public String getDirectory() {
		// checkPath gets true only for protocol 2, the same case that browses a local jar instead
		// of a connection.
		return UpdateSiteProjectWizard.checkPath(updateSiteBrowseText.getText(), wizard.getProtocolConnexion() == 2);
	}
	
	public boolean finish() {
		// Reports the completion state last set by the listeners, update() or createControl.
		return isPageComplete();
	}
	
	/**
	 * JFace calls this to decide whether Next is enabled, so it can run many times. Each call
	 * copies the connect page's protocol into the wizard. While the wizard reports no connection
	 * and the protocol is not 2, each call also refreshes the connection details, connects and
	 * lists the site. The result is always the page's completion state.
	 */
	@Override
	 public boolean canFlipToNextPage() {
		// Get the protocol selected
		wizard.setProtocolConnexion(wizard.getConnectPage().getProtocol());
		if (!wizard.isConnected() && wizard.getConnectPage().getProtocol() != 2) {
			wizard.getConnectPage().updateConnectionInformations();
			switch(wizard.getProtocolConnexion()) {
			case 0:
				wizard.createConnectionFTP();
				// For FTP, the site path comes from the connect page, normalized by checkPath with
				// false. Manual browsing is disabled because the listing comes from the
				// connection.
				updateSiteBrowseText.setText(UpdateSiteProjectWizard.checkPath(wizard.getConnectPage().getUSPath().getText(), false));
				updateSiteBrowseText.setEnabled(false);
				updateSiteBrowseButton.setEnabled(false);
				treatment.browseUpdateSiteFTP(updateSiteBrowseText, tableUS); // browse update site
				break;
			case 1:
				updateSiteBrowseText.setEnabled(false);
				updateSiteBrowseButton.setEnabled(false);
				// Manual site browsing stays disabled whether or not the SSH connection succeeds.
				// On success the site path comes from the connect page and the site is listed.
				if (wizard.createConnectionSSH()) {
					updateSiteBrowseText.setText(wizard.getConnectPage().getUSPath().getText());
					addButton.setEnabled(true);
					deleteButton.setEnabled(true);
					treatment.browseUpdateSiteSSH(updateSiteBrowseText, tableUS); // browse update site
				}
				else {
					// On SSH failure the destination controls, Add and Delete are disabled and the
					// site path is cleared, so the user cannot build a project list.
					destinationBrowseButton.setEnabled(false);
					destinationBrowseText.setEnabled(false);
					updateSiteBrowseText.setText("");
					addButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
				break;
			default:
			}
			// After any connection attempt, earlier project selections are cleared, because the
			// site listing may have changed.
			emptyTargetDirectory();
			// update all the connection profiles
			wizard.getConnectPage().getTreatment().updateConnectionProfiles();
		}
		return finish();
	 }
	
	public void update() {
		// Only protocol 2 resets the page. Both tables and both treatment maps are cleared, manual
		// browsing is re-enabled, and Add/Delete stay disabled until the browse listener enables
		// them.
		if (wizard.getConnectPage().getProtocol() == 2) {
			emptyTargetDirectory();
			updateSiteBrowseText.setEnabled(true);
			updateSiteBrowseButton.setEnabled(true);
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
			updateSiteBrowseText.setText("");
			tableUS.removeAll();
			treatment.getMapUS().clear();
			setPageComplete(false);
		}
	}
	
	/**
	 * Empty the target directory
	 */
	private void emptyTargetDirectory() {
		// Rows and map are cleared together, so the table never shows entries that the treatment's
		// map no longer holds.
		tableTD.removeAll();
		treatment.getMapTD().clear();
	}
}
