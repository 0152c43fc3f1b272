/*
 * A preference page that lets the user pick a directory and saves its path in the plugin's
 * preference store under TEMPLATE_REPOSITORY_PATH. createContents builds a read-only text field,
 * filled from the store, and a Browse button. The button's listener opens a DirectoryDialog and
 * puts the chosen path into the field. The store is written only in performOk and performApply,
 * while performDefaults reloads the field from the store.
 */
package org.belvafen.service.projecttotemplate.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.belvafen.service.projecttotemplate.Activator;

public class ProjectToTemplatePreferencePage extends PreferencePage
	implements IWorkbenchPreferencePage {

	/**
	 * Preference key used when the field is loaded in createContents and reset in performDefaults,
	 * and when it is saved in performOk and performApply.
	 */
	public static final String TEMPLATE_REPOSITORY_PATH = "TemplateRepositoryPath";
	
	private Text repositoryPath;
	
	/**
	 * Taken from the plugin's Activator when the page object is built; the constructor also hands
	 * the same store to the base page.
	 */
	private IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
	
	/**
	 * Last directory picked on this page instance and used as the dialog's starting path on the
	 * next browse; it is never read from or written to the store.
	 */
	private String aTemplateXMLDirectory = "";
	
	public ProjectToTemplatePreferencePage() {
		super();
		// Registers the store with the base class so its inherited getPreferenceStore returns the
		// same object this page writes to.
		setPreferenceStore(preferenceStore);
		setDescription("Project to Template preference page");
	}

	@Override
	protected Control createContents(Composite parent) {
		
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1 ;
		mainLayout.marginHeight = 0 ;
		mainLayout.marginWidth = 0 ;

		// widthHint 150 is the field's preferred width; grabbing horizontal space lets it grow
		// with the group.
		GridData textGridData = new GridData(GridData.FILL, SWT.NONE, true, false);
		textGridData.widthHint = 150 ;
		
		// Create the composite
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(mainLayout);
		mainComposite.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));

		// Create the group to add the template repository
		Group group = new Group(mainComposite, SWT.SHADOW_OUT);
		group.setText("XML files repository path");
		group.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false));
		// Two columns place the text field and the Browse button side by side on one row.
		group.setLayout(new GridLayout(2, false));

		// READ_ONLY makes the Browse dialog the only way to change the path shown here.
		repositoryPath = new Text(group, SWT.BORDER | SWT.READ_ONLY);
		repositoryPath.setText(preferenceStore.getString(TEMPLATE_REPOSITORY_PATH));
		repositoryPath.setLayoutData(textGridData);
		
		Button browseButton = new Button(group, SWT.NONE);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only updates the field; nothing reaches the store until OK or Apply.
				handleBrowseTemplateDirectory(repositoryPath);
			}
		});
		return mainComposite;
	}

	public void init(IWorkbench workbench) {}
	
	private void handleBrowseTemplateDirectory(Text text) {
		DirectoryDialog dialogBrowse = new DirectoryDialog(getShell());
		
		dialogBrowse.setFilterPath(aTemplateXMLDirectory);
		
		String selectedDirectory = dialogBrowse.open();
		
		// open returns null when the dialog is cancelled, and then both the field and the
		// remembered directory stay unchanged.
		if(selectedDirectory != null) {
			text.setText(selectedDirectory);
			aTemplateXMLDirectory = selectedDirectory;
		}
	}
	
	/**
	 * Performs special processing when this page's OK button has been pressed.
	 *
	 * @return <code>true</code> if the page can be closed. 
	 */
	public boolean performOk() {
		preferenceStore.setValue(TEMPLATE_REPOSITORY_PATH, repositoryPath.getText());
		return super.performOk();
	}

	/**
	 * Restore the stored preference value to the preference page components.
	 */
	public void performDefaults() {
		// Reloads the value now held in the store, which drops a directory that was browsed but
		// not yet applied.
		repositoryPath.setText(preferenceStore.getString(TEMPLATE_REPOSITORY_PATH));
		super.performDefaults();
	}

	
	/**
	 * Performs special processing when this page's Apply button has been pressed.
	 */
	public void performApply() {
		// Same write as performOk, so Apply saves the path without closing the page.
		preferenceStore.setValue(TEMPLATE_REPOSITORY_PATH, repositoryPath.getText());
		super.performApply();
	}
}
