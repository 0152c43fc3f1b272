package org.belvafen.service.templatetoproject.wizard;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The Class ProjectLocationGroup is used to select the project location (
 * default or per user ).
 */
public class ProjectLocationGroup
{
	/**
	 * Outer group holding the default-location checkbox above the directory row.
	 */
	private Group container;

	private Text pathText;

	private Button browseButton;

	private Button checkDefault;

	private String defaultPath;


	/**
	 * Instantiates a new project location group and his content.
	 * 
	 * @param parent
	 *            the parent for this group
	 * @param _defaultPath
	 *            the current workspace path
	 */
	public ProjectLocationGroup(final Composite parent, final String _defaultPath)
	{
		container = new Group(parent, SWT.SHADOW_IN);
		checkDefault = new Button(container, SWT.CHECK);
		Group directoryGroup = new Group(container, SWT.SHADOW_NONE);
		Label pathLabel = new Label(directoryGroup, SWT.NONE);
		pathText = new Text(directoryGroup, SWT.BORDER | SWT.SINGLE);
		browseButton = new Button(directoryGroup, SWT.PUSH);

		GridLayout verticalLayout = new GridLayout(1, true);
		GridData checkDefaultData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		GridData directoryGroupData = new GridData(SWT.FILL, SWT.CENTER, true, false);

		GridLayout horizontalLayout = new GridLayout(3, false);
		GridData pathTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);

		GridData containerData = new GridData(SWT.FILL, SWT.CENTER, true, false);

		container.setText("Project content :");
		container.setLayout(verticalLayout);
		container.setLayoutData(containerData);

		checkDefault.setText("Use default workspace");
		// Starts checked, so the field is read-only and Browse is disabled below. These initial
		// states must match the checked branch of checkButtonPressed.
		checkDefault.setSelection(true);
		checkDefault.setLayoutData(checkDefaultData);
		checkDefault.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				checkButtonPressed();
			}

		});

		// Must be assigned before pathText.setText(defaultPath) further down, because SWT rejects
		// a null text.
		defaultPath = _defaultPath;

		directoryGroup.setLayout(horizontalLayout);
		directoryGroup.setLayoutData(directoryGroupData);

		pathLabel.setText("Directory : ");
		pathLabel.setSize(60, 15);

		pathText.setText(defaultPath);
		pathText.setLayoutData(pathTextData);
		pathText.setEditable(false);

		browseButton.setText("Browse...");
		browseButton.setEnabled(false);
		browseButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				openBrowse();
			}

		});

	}


	/**
	 * Opens a directory browser and sets the correct directory in the proper
	 * field.
	 */
	private void openBrowse()
	{
		DirectoryDialog dialog = new DirectoryDialog(container.getShell());
		String path = dialog.open();

		// open() returns null when the dialog is cancelled, so the previous text is kept.
		if (path != null)
		{
			pathText.setText(path);
		}
	}


	/**
	 * Handles the event when a check button is pressed       
	 */
	private void checkButtonPressed()
	{
		if (checkDefault.getSelection())
		{
			pathText.setText(defaultPath);
			pathText.setEditable(false);
			browseButton.setEnabled(false);
		}
		else
		{
			// Unchecking clears the field. Until a directory is entered, getPath returns just the
			// separator.
			pathText.setText("");
			pathText.setEditable(true);
			browseButton.setEnabled(true);
		}
	}


	/**
	 * Gets the path.
	 * 
	 * @return the path
	 */
	public String getPath()
	{
		String path = pathText.getText();
		// The result always ends with a separator so callers can append a project name directly.
		// For example, "/home/ws" becomes "/home/ws/", and an empty field gives "/".
		if (!path.endsWith(File.separator))
		{
			path = path.concat(File.separator);	
		}
		return path;
	}


	/**
	 * Adds a listener told of each change of the directory field.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addModifyListener(ModifyListener listener)
	{
		pathText.addModifyListener(listener);
	}

}
