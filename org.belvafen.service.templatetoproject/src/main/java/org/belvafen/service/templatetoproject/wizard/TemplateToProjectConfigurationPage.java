package org.belvafen.service.templatetoproject.wizard;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.belvafen.service.templatetoproject.infos.InfosTemplateProject;

/**
 * Second wizard page: one table row per template variable, with the name in column 0 and the value
 * in column 1. The page is complete only when no value is blank.
 */
public class TemplateToProjectConfigurationPage extends WizardPage
{
	private Table variableTable;

	private InfosTemplateProject infos;

	/**
	 * Column indexes must follow the order in which the columns are created in createControl.
	 */
	private static final int VARIABLE_NAME = 0;

	private static final int VARIABLE_VALUE = 1;


	/**
	 * Instantiates a new template to project configuration page with a page name.
	 * 
	 * @param pageName the page name
	 */
	protected TemplateToProjectConfigurationPage(String pageName)
	{
		super(pageName);
	}


	/**
	 * Instantiates a new template to project configuration page.
	 *
	 * @param workbench the workbench
	 * @param selection the current selection
	 */
	protected TemplateToProjectConfigurationPage(IWorkbench workbench, IStructuredSelection selection)
	{
		super("templateConfigurationPage");
	}


	/**
	 * Gets the variable table.
	 *
	 * @return the variableTable
	 */
	public Table getVariableTable()
	{
		return variableTable;
	}


	/**
	 * Gets the InfosTemplateProject.
	 *
	 * @return the InfosTemplateProject
	 */
	public InfosTemplateProject getInfosTemplateProject()
	{
		return infos;
	}


	/**
	 * Sets the InfosTemplateProject.
	 * @param infosTemplateProject InfosTemplateProject
	 */
	public void setInfosTemplateProject(InfosTemplateProject infosTemplateProject)
	{
		this.infos = infosTemplateProject;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent)
	{
		GridData gridDataForTable = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridDataForTable.heightHint = 50;
		
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout());
		setControl(mainComposite);

		Label tableLabel = new Label(mainComposite, SWT.NONE);
		tableLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tableLabel.setText("Affect values to your template variables thanks to the table below");
				
		variableTable = new Table(mainComposite, SWT.BORDER | SWT.FULL_SELECTION);
		variableTable.setLayoutData(gridDataForTable);
		variableTable.setLinesVisible(true);
		variableTable.setHeaderVisible(true);
		variableTable.getVerticalBar().setEnabled(true);

		// Variable name Column
		TableColumn variableNameColumn = new TableColumn(variableTable, SWT.LEFT);
		variableNameColumn.setWidth(250);
		variableNameColumn.setText("Variables");

		// Variable value Column
		TableColumn variableValueColumn = new TableColumn(variableTable, SWT.LEFT);
		variableValueColumn.setWidth(250);
		variableValueColumn.setText("Value");
		final TableEditor editor = new TableEditor(variableTable);
		//The editor must have the same size as the cell and must
		//not be any smaller than 250 pixels.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		editor.minimumWidth = 250;

		// editing the second column
		final int EDITABLECOLUMN = VARIABLE_VALUE;

		variableTable.addMouseListener( new MouseAdapter()
		{
			public void mouseDown(MouseEvent event)
			{
				// Clean up any previous editor control
				Control oldEditor = editor.getEditor();
				// Disposing the previous editor makes it lose focus, which commits its row to the
				// map before the new row is edited.
				if (oldEditor != null)
					oldEditor.dispose();

				// Identify the selected row
				final TableItem item = variableTable.getItem(new Point(event.x, event.y));
				// A click below the last row hits no item, so no editor is opened.
				if (item == null) 
				{
					return;
				}

				// The control that will be the editor must be a child of the Table
				final Text newEditor = new Text(variableTable, SWT.NONE);
				newEditor.setText(item.getText(EDITABLECOLUMN));
				newEditor.setForeground(item.getForeground());
				newEditor.selectAll();
				newEditor.setFocus();

				newEditor.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
					}

					public void focusLost(FocusEvent e)
					{
						// The map is written only when the editor loses focus, not on every
						// keystroke. The value comes from the cell that the modify listener keeps
						// in sync.
						updateVariablesMap(item.getText(VARIABLE_NAME), item.getText(VARIABLE_VALUE));
						handleFinish();
					}
				});

				// update of the value column
				newEditor.addModifyListener(new ModifyListener()
				{
					public void modifyText(ModifyEvent e)
					{
						// Keeps the cell current so handleFinish sees the latest typed value.
						item.setText(EDITABLECOLUMN,newEditor.getText());
					}
				});

				editor.setEditor(newEditor, item, EDITABLECOLUMN);
			}
		});
		
		// The page stays incomplete until handleFinish finds every value filled.
		setPageComplete(false);
	}


	/**
	 * Fill in variable map.
	 */
	public void fillInVariableMap()
	{
		// Clearing first makes choosing another template replace the rows instead of appending to
		// them.
		variableTable.removeAll();
		// The cast requires the map to be a TreeMap, otherwise it throws ClassCastException. Rows
		// appear in sorted key order.
		Map<String, String> variableMap = (TreeMap<String, String>) infos.getMapTemplateVariables();

		for (String variable : variableMap.keySet())
		{
			TableItem item = new TableItem(variableTable, SWT.NONE);
			item.setText(VARIABLE_NAME, variable);
			item.setText(VARIABLE_VALUE, variableMap.get(variable));
		}
		// The new rows decide whether the page is complete.
		handleFinish();
	}


	/**
	 * Update variables map.
	 *
	 * @param name the name
	 * @param value the value
	 */
	private void updateVariablesMap(String name, String value)
	{
		// Overwrites the value already stored under this variable name.
		infos.getMapTemplateVariables().put(name, value);
	}


	public boolean finish()
	{
		return isPageComplete();
	}


	/**
	 * Handler for finish button.
	 */
	public void handleFinish()
	{
		TableItem[] content = variableTable.getItems();
		boolean notEmpty = true;

		// Stops at the first blank value; whitespace-only counts as blank. An empty table leaves
		// the page complete.
		for (int i = 0; i < content.length && notEmpty; i++)
		{
			if (content[i].getText(VARIABLE_VALUE).trim().equals(""))
			{
				notEmpty = false;
			}
		}

		setPageComplete(notEmpty);
	}
}
