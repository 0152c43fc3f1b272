/*
 * Provides a service whose run opens a console window listing every registered service in two
 * tables, basic services and other services, split by ServicesManager.isBasicService. A read-only
 * ontology combo and a name text field filter both tables; each change rebuilds them through
 * fillServicesList. Selecting a row in one table clears the selection in the other, and "Call
 * service" opens a CallServiceShell for each selected row, using the service id stored in a
 * zero-width column. serviceRun blocks in the display's event loop until the window is closed and
 * then returns null.
 */
package org.belvafen.service.getservices;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.Service;
import org.belvafen.bus.core.ServicesManager;
import org.belvafen.bus.core.parameter.Parameter;

/**
 * The window is a field, so the listeners and helper methods can reach the tables, filters and
 * shell after serviceRun has built them.
 */
public class ServicesManagement implements IService
{

    /**
     * Console for the visual management of services.
     */
    private Shell shell;

    /**
     * Taken once when the object is created; serviceRun builds the shell on it and pumps its event
     * loop.
     */
    private Display defaultDisplay = Display.getDefault();

    /**
     * The table list containing the basic services.
     */
    private Table basicServicesList;

    /**
     * The table list containing the other services.
     */
    private Table otherServicesList;

    /**
     * Set of ontologies.
     */
    private Set<String> ontologySet;

    /**
     * The combo list for the ontology filter information.
     */
    private Combo ontologyFilterCombo;

    /**
     * The name filter information.
     */
    private Text nameFilter;

    /**
     * The index of ontology in table items.
     */
    private static final int ONTOLOGY_INDEX = 0;

    /**
     * The index of service name in table items.
     */
    private static final int NAME_INDEX = 1;

    /**
     * The index of out parameter in table items.
     */
    private static final int OUT_PARAM_INDEX = 2;

    /**
     * The index of number of parameters in table items.
     */
    private static final int IN_PARAM_INDEX = 3;

    /**
     * The index of the id of the service in table items.
     */
    private static final int ID_INDEX = 4;

    /**
     * The caller blocks here until the console shell is disposed. Widget creation order matters:
     * both tables and both filters must exist before the first fillServicesList call, which is why
     * that call comes only after the second table is built.
     */
    public Object serviceRun(Map<String, Object> parameters)
    {
        // Create datas and layouts

        GridData mainGridData = new GridData(SWT.FILL, SWT.FILL, true, true);

        GridData labelGridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        // A span of 3 makes labels and tables take a full row of the three-column shell grid,
        // whose only three-widget row is combo, name filter and hint.
        labelGridData.horizontalSpan = 3;

        GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableGridData.horizontalSpan = 3;

        GridData buttonsGridData = new GridData(SWT.RIGHT, SWT.NONE, true, false);
        buttonsGridData.horizontalSpan = 3;

        GridData buttonGridData = new GridData();
        buttonGridData.widthHint = 100;

        GridData textGridData = new GridData();
        textGridData.widthHint = 150;

        GridLayout buttonsLayout = new GridLayout(2, false);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;

        // Create shell

        shell = new Shell(defaultDisplay, SWT.SHELL_TRIM | SWT.SYSTEM_MODAL);
        shell.setText("Belvafen Console");
        shell.setMinimumSize(700, 390);
        shell.setLayout(new GridLayout(3, false));
        shell.setLayoutData(mainGridData);
        shell.setLocation(100, 80);

        // Fill basic services list

        Label basicServicesLabel = new Label(shell, SWT.NONE);
        basicServicesLabel.setText("Basic services list :");
        basicServicesLabel.setLayoutData(labelGridData);

        // Created without SWT.MULTI, so each table holds at most one selected row.
        basicServicesList = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
        basicServicesList.setLayoutData(tableGridData);

        TableColumn basicOntologyColumn = new TableColumn(basicServicesList, SWT.LEFT);
        TableColumn basicNameColumn = new TableColumn(basicServicesList, SWT.LEFT);
        TableColumn basicOutParamColumn = new TableColumn(basicServicesList, SWT.LEFT);
        TableColumn basicInParamColumn = new TableColumn(basicServicesList, SWT.CENTER);
        TableColumn basicServiceIdColumn = new TableColumn(basicServicesList, SWT.CENTER);
        basicOntologyColumn.setText("Ontology");
        basicOntologyColumn.setWidth(200);
        basicOntologyColumn.setResizable(true);
        basicNameColumn.setText("Name");
        basicNameColumn.setWidth(250);
        basicNameColumn.setResizable(true);
        basicOutParamColumn.setText("Result");
        basicOutParamColumn.setWidth(140);
        basicOutParamColumn.setResizable(true);
        basicInParamColumn.setText("Parameters");
        basicInParamColumn.setWidth(80);
        basicInParamColumn.setResizable(true);
        // The id column has no header, zero width and cannot be resized, so it is hidden from the
        // user while still holding the id that callService reads back.
        basicServiceIdColumn.setText("");
        basicServiceIdColumn.setWidth(0);
        basicServiceIdColumn.setResizable(false);
        basicServicesList.setLinesVisible(true);
        basicServicesList.setHeaderVisible(true);
        basicServicesList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // Clearing the other table after a click leaves a single selected row across both
                // tables.
                otherServicesList.deselectAll();
            }
        });

        // Set ontology set

        ontologySet = new HashSet<String>();
        fillOntologySet();

        // Services filters

        Label emptyLabel = new Label(shell, SWT.NONE);
        emptyLabel.setLayoutData(GridDataFactory.copyData(labelGridData));

        // Services ontology filter

        ontologyFilterCombo = new Combo(shell, SWT.READ_ONLY);
        ontologyFilterCombo.setSize(100, 20);
        // Index 0 is reserved for "No filter"; fillServicesList treats selection index 0 as no
        // ontology filtering, so this entry must stay first.
        ontologyFilterCombo.add("No filter");
        for (String ontology : ontologySet)
        {
            ontologyFilterCombo.add(ontology);
        }
        ontologyFilterCombo.select(0);
        // Any change of ontology selection rebuilds both tables from scratch.
        ontologyFilterCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                fillServicesList();
            }
        });

        // Services name filter

        nameFilter = new Text(shell, SWT.BORDER | SWT.SINGLE);
        nameFilter.setLayoutData(textGridData);
        // Fires on every keystroke, so the tables are rebuilt as the user types; a partial pattern
        // such as "Read(" empties them until it becomes valid.
        nameFilter.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e)
            {
                fillServicesList();
            }
        });

        // Name filter comment

        Label comment = new Label(shell, SWT.NONE);
        comment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        comment.setText("Display the services list containing the search expression.");

        // Fill other services list

        emptyLabel = new Label(shell, SWT.NONE);
        emptyLabel.setLayoutData(GridDataFactory.copyData(labelGridData));

        Label otherServicesLabel = new Label(shell, SWT.NONE);
        otherServicesLabel.setText("Other services list :");
        otherServicesLabel.setLayoutData(GridDataFactory.copyData(labelGridData));

        otherServicesList = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
        otherServicesList.setLayoutData(GridDataFactory.copyData(tableGridData));

        TableColumn otherOntologyColumn = new TableColumn(otherServicesList, SWT.LEFT);
        TableColumn otherNameColumn = new TableColumn(otherServicesList, SWT.LEFT);
        TableColumn otherOutParamColumn = new TableColumn(otherServicesList, SWT.LEFT);
        TableColumn otherInParamColumn = new TableColumn(otherServicesList, SWT.CENTER);
        TableColumn otherServiceIdColumn = new TableColumn(otherServicesList, SWT.CENTER);
        otherOntologyColumn.setText("Ontology");
        otherOntologyColumn.setWidth(200);
        otherOntologyColumn.setResizable(true);
        otherNameColumn.setText("Name");
        otherNameColumn.setWidth(250);
        otherNameColumn.setResizable(true);
        otherOutParamColumn.setText("Result");
        otherOutParamColumn.setWidth(140);
        otherOutParamColumn.setResizable(true);
        otherInParamColumn.setText("Parameters");
        otherInParamColumn.setWidth(80);
        otherInParamColumn.setResizable(true);
        otherServiceIdColumn.setText("");
        otherServiceIdColumn.setWidth(0);
        otherServiceIdColumn.setResizable(false);
        otherServicesList.setLinesVisible(true);
        otherServicesList.setHeaderVisible(true);
        otherServicesList.setSize(550, 100);
        otherServicesList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                basicServicesList.deselectAll();
            }
        });
        // Initial fill with no filter applied: combo index 0 and an empty name field.
        fillServicesList();

        emptyLabel = new Label(shell, SWT.NONE);
        emptyLabel.setLayoutData(GridDataFactory.copyData(labelGridData));

        // Add buttons

        Composite buttonsComposite = new Composite(shell, SWT.NONE);
        buttonsComposite.setLayoutData(buttonsGridData);
        buttonsComposite.setLayout(buttonsLayout);

        Button callButton = new Button(buttonsComposite, SWT.PUSH | SWT.END);
        callButton.setText("Call service");
        callButton.setLayoutData(buttonGridData);
        callButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                callService();
            }
        });

        Button cancelButton = new Button(buttonsComposite, SWT.PUSH | SWT.END);
        cancelButton.setText("Close");
        cancelButton.setLayoutData(buttonGridData);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                shell.dispose();
            }
        });

        // Open the shell

        shell.open();

        // Wait for the user to close the shell

        while (!shell.isDisposed())
        {
            if (!defaultDisplay.readAndDispatch())
            {
                defaultDisplay.sleep();
            }
        }

        return null;
    }

    /**
     * Fill the ontology set from the list of services
     */
    private void fillOntologySet()
    {
        // Uses the same type-to-category lookup as fillServicesList, so every category shown in a
        // row also exists in the combo.
        ServicesManager manager = ServicesManager.getInstance();
        Map<String, Service> services = manager.getAllServices();
        for (String serviceId : services.keySet())
        {
            Service serv = services.get(serviceId);
            ontologySet.add(manager.typeId2Type(serv.getIdType()).getCategoryType());
        }
    }

    /**
     * Fill the list of services.
     */
    private void fillServicesList()
    {
        ServicesManager manager = ServicesManager.getInstance();
        Map<String, Service> services = manager.getAllServices();
        // Both tables are emptied first, so each call replaces their whole content rather than
        // adding to it.
        basicServicesList.removeAll();
        otherServicesList.removeAll();
        for (String serviceId : services.keySet())
        {
            Service serv = services.get(serviceId);
            String ontology = manager.typeId2Type(serv.getIdType()).getCategoryType();
            // Skips a service when an ontology other than "No filter" is selected and differs from
            // the service's ontology. It also skips it when the name text is non-empty and the
            // name does not match it. The text is used as a case-sensitive regular expression
            // wrapped in ".*", so "Read" keeps "ReadXmi" but not "readXmi". Text that is not a
            // valid pattern, such as "(", matches no service.
            try
            {
                if (((ontologyFilterCombo.getSelectionIndex() != 0) && (!ontologyFilterCombo.getItem(
                        ontologyFilterCombo.getSelectionIndex()).equals(ontology))) // Combo filter
                        || ((nameFilter.getText() != null) && (!nameFilter.getText().equals("")) && (!serv.getName()
                                .matches(".*" + nameFilter.getText() + ".*")))) // Name filter
                {
                    continue;
                }
            }
            catch (PatternSyntaxException ex)
            {
                continue;
            }

            TableItem item;
            // The static classification by id decides which of the two tables receives the row.
            if (ServicesManager.isBasicService(serviceId))
            {
                item = new TableItem(basicServicesList, SWT.NONE);
            }
            else
            {
                item = new TableItem(otherServicesList, SWT.NONE);
            }

            item.setText(ONTOLOGY_INDEX, ontology);
            item.setText(NAME_INDEX, serv.getName());

            Parameter outParam = manager.parameterId2Parameter(serv.getIdParameterOut());
            // Services without an output parameter show "None", matching the Result label of
            // CallServiceShell.
            if (outParam != null)
            {
                item.setText(OUT_PARAM_INDEX, outParam.getNameParam() + " (" + outParam.getKindParam() + ")");
            }
            else
            {
                item.setText(OUT_PARAM_INDEX, "None");
            }

            // Shows the number of input parameter ids, for example "2" for a service with two
            // inputs.
            item.setText(IN_PARAM_INDEX, Integer.toString(serv.getIdParameterIn().size()));
            // Written to the hidden column; callService reads it back to open the right service.
            item.setText(ID_INDEX, serviceId);
        }
    }

    /**
     * Call the selected services.
     */
    private void callService()
    {
        TableItem[] selection = basicServicesList.getSelection();
        TableItem[] selectionOther = otherServicesList.getSelection();

        // If no items have been selected, open an error message
        if ((selection.length != 0) || (selectionOther.length != 0))
        {
            // Opens one independent call window per selected row, parented to the console; each
            // constructor returns once its shell is open, so the loops do not wait for any window
            // to close.
            for (int i = 0; i < selection.length; ++i)
            {
                String id = selection[i].getText(ID_INDEX);
                new CallServiceShell(id, shell);
            }
            for (int i = 0; i < selectionOther.length; ++i)
            {
                String id = selectionOther[i].getText(ID_INDEX);
                new CallServiceShell(id, shell);
            }
        }
        else
        {
            MessageDialog.openError(shell, "Empty selection", "No item has been selected from the list");
        }
    }

}
