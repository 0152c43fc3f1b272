/*
 * Builds a wizard page for editing an update site: a tree of features and categories on the left,
 * and on the right three collapsible sections for the site description and archive mappings,
 * category properties, and feature environments. Every read and write goes through the
 * CreateSiteUpdateSiteWizardTreatment held in treatment, keyed by the text of a tree item:
 * selecting an item fills the section fields, and leaving a field writes its value back. Text
 * fields store the item they edit in the shared treeItemSelected field when they gain focus, and
 * use it when they lose focus. Dragging a feature onto a category, or onto empty space, recreates
 * its tree item there and reassigns its category in treatment. canFlipToNextPage reloads the site
 * XML and refills the tree and site fields each time it is called, and always returns false.
 */
package org.belvafen.service.updatesite;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

public class CreateSiteUpdateSiteWizardPage extends WizardPage
{
    /**
     * Owning wizard; it is passed to the treatment, and its shell is the parent of every error
     * message box on this page.
     */
    private UpdateSiteWizard wizard;

    /**
     * Model behind the page. Tree items and table rows hold only text, so every lookup or update
     * names a feature, category or archive path by its displayed text.
     */
    private CreateSiteUpdateSiteWizardTreatment treatment;

    /**
     * The tree is single-selection, so getSelection()[0] is the whole selection whenever one
     * exists. An item's kind is known only by its image: picCategory or picFeature.
     */
    private Tree tree;

    /**
     * Read-only label, not an input. A feature selection rewrites it as "URL : " followed by the
     * value from treatment.
     */
    private Label featURLInput;

    private Button featPatch;

    private Text featOSInput;

    private Text featWinInput;

    private Text featLangInput;

    private Text featArchiInput;

    private Text catDescInput;

    private Text catLabelInput;

    private Text catNameInput;

    private Button catCreateButton;

    /**
     * Written by the focusGained handler of every category and feature text field, and read by the
     * matching focusLost handler. Because all of them share it, only the field that last gained
     * focus decides which item a write targets.
     */
    private TreeItem treeItemSelected;

    private Text urlText;

    private Text descriptionText;

    private Table tableArchive;

    private Section pathGroupSection;

    private Section featureGroupSection;

    private Section categorySection;

    /**
     * Character limit for the site URL, archive path and archive URL fields.
     */
    private static final int TEXT_LENGTH = 50;

    /**
     * Character limit for the multi-line site description.
     */
    private static final int MAXI_TEXT_LENGTH = 200;

    /**
     * The treatment is built here, not in createControl, so getTreatment returns a usable object
     * before the page's controls exist.
     */
    public CreateSiteUpdateSiteWizardPage(UpdateSiteWizard wizard, String pageName)
    {
        super(pageName);
        this.wizard = wizard;
        treatment = new CreateSiteUpdateSiteWizardTreatment(wizard);
    }

    public CreateSiteUpdateSiteWizardTreatment getTreatment()
    {
        return treatment;
    }

    /**
     * Lays out two equal-width columns: the tree, then a container for the three sections. It then
     * wires drag and drop so features can move between categories. The tree, sections and field
     * members must all exist before any listener here runs.
     */
    public void createControl(Composite parent)
    {
        // Create main composite
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, true));
        setControl(container);

        // SWT.SINGLE is what lets the handlers below treat getSelection()[0] as the selected item.
        tree = new Tree(container, SWT.BORDER | SWT.SINGLE);
        GridData gridDataTree = new GridData(GridData.FILL_BOTH);
        gridDataTree.heightHint = 300;
        tree.setLayoutData(gridDataTree);
        tree.addKeyListener(new KeyListener()
        {
            public void keyPressed(KeyEvent e)
            {
                // Delete removes a category only. The selection count is checked first, so
                // pressing Delete with nothing selected does nothing instead of indexing an empty
                // array. Features ignore the key.
                if ((e.keyCode == SWT.DEL))
                {
                    if ((tree.getSelectionCount() > 0) && (tree.getSelection()[0].getImage().equals(TreeUpdateSiteWizardTreatment.picCategory)))
                    {
                        treatment.subCategory(tree.getSelection()[0]);
                    }
                }
            }
            public void keyReleased(KeyEvent e)
            {
            }
        });

        tree.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Only feature and category items refill fields, and each kind fills only its own
                // section. The other section keeps whatever it showed before. Each value is
                // fetched from treatment by the selected item's text.
                if (tree.getSelection()[0].getImage().equals(TreeUpdateSiteWizardTreatment.picFeature))
                {
                    featURLInput.setText("URL : " + treatment.getURL(tree.getSelection()[0].getText()));
                    featPatch.setSelection(treatment.getPatch(tree.getSelection()[0].getText()));
                    featOSInput.setText(treatment.getOS(tree.getSelection()[0].getText()));
                    featWinInput.setText(treatment.getWS(tree.getSelection()[0].getText()));
                    featLangInput.setText(treatment.getNL(tree.getSelection()[0].getText()));
                    featArchiInput.setText(treatment.getArch(tree.getSelection()[0].getText()));
                }
                else if (tree.getSelection()[0].getImage().equals(TreeUpdateSiteWizardTreatment.picCategory))
                {
                    catNameInput.setText(treatment.getName(tree.getSelection()[0].getText()));
                    catLabelInput.setText(treatment.getLabel(tree.getSelection()[0].getText()));
                    catDescInput.setText(treatment.getDesc(tree.getSelection()[0].getText()));
                }
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });

        // Zero margins and one column stack the sections flush inside the right-hand cell.
        GridLayout tabContainerLayout = new GridLayout(1, false);
        tabContainerLayout.marginWidth = 0;
        tabContainerLayout.marginHeight = 0;
        Composite tabContainer = new Composite(container, SWT.NONE);
        tabContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabContainer.setLayout(tabContainerLayout);

        // Groups Data
        displayPathGroup(tabContainer);
        displayCatGroup(tabContainer);
        displayFeatureGroup(tabContainer);

        // Drag Source
        DragSource ds = new DragSource(tree, DND.DROP_MOVE);
        ds.setTransfer(new Transfer[]{TextTransfer.getInstance()});

        ds.addDragListener(new DragSourceListener()
        {

            public void dragStart(DragSourceEvent event)
            {
                // Setting doit to false cancels the drag, so categories cannot be dragged. Only
                // features can start a drag.
                if (tree.getSelection()[0].getImage().equals(TreeUpdateSiteWizardTreatment.picCategory))
                {
                    event.doit = false;
                }
            }

            public void dragSetData(DragSourceEvent event)
            {
                if (TextTransfer.getInstance().isSupportedType(event.dataType))
                {
                    // The feature's text is the payload, but drop does not read event.data. It
                    // works from the tree's current selection instead.
                    event.data = tree.getSelection()[0].getText();
                }
            }

            public void dragFinished(DragSourceEvent event)
            {
            }

        });

        // Drop Target
        DropTarget dt = new DropTarget(tree, DND.DROP_DEFAULT | DND.DROP_MOVE);

        final TextTransfer textTransfer = TextTransfer.getInstance();
        dt.setTransfer(new Transfer[]{textTransfer});

        dt.addDropListener(new DropTargetListener()
        {

            public void dragEnter(DropTargetEvent event)
            {
                // A default operation (no modifier key) becomes a move when the source allows one,
                // otherwise none.
                if (event.detail == DND.DROP_DEFAULT)
                {
                    if ((event.operations & DND.DROP_MOVE) != 0)
                    {
                        event.detail = DND.DROP_MOVE;
                    }
                    else
                    {
                        event.detail = DND.DROP_NONE;
                    }
                }
                // Accept text only
                for (int i = 0; i < event.dataTypes.length; i++)
                {
                    if (textTransfer.isSupportedType(event.dataTypes[i]))
                    {
                        event.currentDataType = event.dataTypes[i];
                        if (event.detail != DND.DROP_MOVE)
                        {
                            event.detail = DND.DROP_NONE;
                        }
                        break;
                    }
                }
            }

            public void dragOver(DropTargetEvent event)
            {
                TextTransfer textTransfer = TextTransfer.getInstance();
                String data = (String) textTransfer.nativeToJava(event.currentDataType);

                // Select feedback highlights the item under the pointer, and scroll feedback
                // scrolls the tree near its edges during the drag.
                event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
                // Hovering a feature, or any item that is not a category, forbids the drop. A
                // category, or empty tree space (item is null), allows a move. Example: a feature
                // dragged over another feature shows no-drop, and over category c1 it shows move.
                if (event.item != null && !((TreeItem) event.item).getImage().equals(TreeUpdateSiteWizardTreatment.picCategory))
                {
                    event.detail = DND.DROP_NONE;
                }
                else
                {
                    event.detail = DND.DROP_MOVE;
                }
            }

            public void dragLeave(DropTargetEvent event)
            {
            }

            public void dropAccept(DropTargetEvent event)
            {
            }

            public void dragOperationChanged(DropTargetEvent event)
            {
                // Same default-to-move rule as in dragEnter, applied when the user changes
                // modifier keys mid-drag.
                if (event.detail == DND.DROP_DEFAULT)
                {
                    // The condition first assigns the masked operations to event.detail and then
                    // tests them. Either branch then overwrites detail with exactly DROP_MOVE or
                    // DROP_NONE.
                    if ((event.detail = (event.operations & DND.DROP_MOVE)) != 0)
                    {
                        event.detail = DND.DROP_MOVE;
                    }
                    else
                    {
                        event.detail = DND.DROP_NONE;
                    }
                }
                // Text may only be moved
                if (textTransfer.isSupportedType(event.currentDataType))
                {
                    if (event.detail != DND.DROP_MOVE)
                    {
                        event.detail = DND.DROP_NONE;
                    }
                }
            }

            public void drop(DropTargetEvent event)
            {
                // Only a feature of this tree is moved; text dropped from elsewhere leaves the tree as it is.
                if ((tree.getSelectionCount() == 0) || !tree.getSelection()[0].getImage().equals(TreeUpdateSiteWizardTreatment.picFeature))
                {
                    return;
                }
                // A non-null item means the pointer was over a tree item. dragOver has already set
                // DROP_NONE for any item that is not a category.
                if (event.item != null)
                {
                    TreeItem treeItemFeature = tree.getSelection()[0];
                    String featureText = treeItemFeature.getText();
                    TreeItem treeItemCategory = (TreeItem) event.item;
                    if (treeItemCategory != null && (treeItemCategory.getParentItem() != null || treeItemCategory.getParent() != null))
                    {
                        // SWT cannot reparent a TreeItem, so a move is dispose plus recreate,
                        // copying only the text and image. The new item is not selected. Example:
                        // dropping feature f1 on category c1 creates child f1 under c1 and calls
                        // setCategoryToFeature("f1", "c1").
                        treeItemFeature.dispose();
                        treeItemFeature = new TreeItem(treeItemCategory, SWT.NONE);
                        treeItemFeature.setText(featureText);
                        treeItemFeature.setImage(TreeUpdateSiteWizardTreatment.picFeature);
                        treatment.setCategoryToFeature(featureText, treeItemCategory.getText());
                    }
                }
                else
                {
                    // Dropped on empty space: the feature is recreated as a top-level item, and an
                    // empty category name is recorded for it.
                    TreeItem treeItemFeature = tree.getSelection()[0];
                    String featureText = treeItemFeature.getText();
                    treeItemFeature.dispose();
                    treeItemFeature = new TreeItem(tree, SWT.NONE);
                    treeItemFeature.setText(featureText);
                    treeItemFeature.setImage(TreeUpdateSiteWizardTreatment.picFeature);
                    treatment.setCategoryToFeature(featureText, "");
                }
            }

        });
    }

    /**
     * Returns true only while this page is the wizard's current page.
     */
    public boolean finish()
    {
        return isCurrentPage();
    }

    /**
     * Each call reloads the site XML and refills the tree, site URL, description and archive table
     * from it. This discards any unsaved tree edits on screen. Returning false keeps Next
     * disabled.
     */
    public boolean canFlipToNextPage()
    {
        treatment.readSiteXMLFile();
        treatment.initializeTree(tree);
        treatment.displayIHMSiteXml(urlText, descriptionText, tableArchive);

        return false;
    }

    /**
     * Builds the Category Properties section with name, label and description fields plus a Create
     * Category button. Edits to an existing category are written on focus loss, and a new category
     * is added only through the button.
     */
    private void displayCatGroup(Composite parent)
    {
        GridData gridDataDesc = new GridData(SWT.FILL, SWT.CENTER, true, true);
        gridDataDesc.heightHint = 150;
        GridData gridDataButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gridDataButton.horizontalSpan = 2;
        categorySection = new Section(parent, Section.DESCRIPTION | Section.TWISTIE);
        categorySection.setText("Category Properties");
        categorySection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Accordion behaviour: any expansion change here collapses the other two sections, so at
        // most one stays open because of this section.
        categorySection.addExpansionListener(new IExpansionListener()
        {
            public void expansionStateChanged(ExpansionEvent e)
            {
                featureGroupSection.setExpanded(false);
                pathGroupSection.setExpanded(false);
            }

            public void expansionStateChanging(ExpansionEvent e)
            {
            }
        });
        Composite categoryComposite = new Composite(categorySection, SWT.NONE);
        categoryComposite.setLayout(new GridLayout(2, false));
        categoryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label catName = new Label(categoryComposite, SWT.NONE);
        catName.setText("Name : ");
        catName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));

        catNameInput = new Text(categoryComposite, SWT.BORDER);
        catNameInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        catNameInput.addFocusListener(new FocusListener()
        {

            // The selected tree item is captured when editing starts, so focusLost writes to that
            // item even if the tree selection has changed by the time focus leaves the field. A
            // click on Create Category takes the fields for a new category, not for that item.
            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            public void focusLost(FocusEvent e)
            {
                // getCursorControl is the control under the mouse pointer when focus leaves, not
                // the control that takes focus. Leaving with Tab while the pointer rests on Create
                // Category therefore also skips the write.
                if (treeItemSelected != null && e.display.getCursorControl() != catCreateButton)
                {
                    String oldName = treeItemSelected.getText();
                    String newName = catNameInput.getText();
                    // A rename applies only to a non-empty name that treatment does not report as
                    // an existing category. Otherwise, if the typed name differs from the item's
                    // text, the field reverts and an error box opens. Example: with c2 existing,
                    // renaming c1 to c2 shows c1 again and reports the error.
                    if (!(treatment.categoryExists(newName)) && !newName.equals(""))
                    {
                        // The tree item is passed along, so treatment can update the item's
                        // displayed text together with the model.
                        treatment.setName(oldName, newName, treeItemSelected);
                    }
                    else
                    {
                        if (!oldName.equals(newName))
                        {
                            catNameInput.setText(oldName);
                            MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_ERROR | SWT.OK);
                            msgBox.setText("Invalid category name");
                            msgBox.setMessage("The category must have a unique and not empty name");
                            msgBox.open();
                        }
                    }
                }
            }
        });

        Label catLabel = new Label(categoryComposite, SWT.NONE);
        catLabel.setText("Label : ");
        catLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));

        catLabelInput = new Text(categoryComposite, SWT.BORDER);
        catLabelInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        catLabelInput.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            public void focusLost(FocusEvent e)
            {
                if (treeItemSelected != null && e.display.getCursorControl() != catCreateButton)
                {
                    // An empty label is never written. The field is set to the literal "label",
                    // but treatment is not called in this branch, so the stored label is left as
                    // it was.
                    if (!catLabelInput.getText().equals(""))
                    {
                        treatment.setLabel(treeItemSelected.getText(), catLabelInput.getText());
                    }
                    else
                    {
                        catLabelInput.setText("label");
                        MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_ERROR | SWT.OK);
                        msgBox.setText("Invalid category label");
                        msgBox.setMessage("The label must have a not empty label");
                        msgBox.open();
                    }
                }
            }
        });

        Label catDesc = new Label(categoryComposite, SWT.NONE);
        catDesc.setText("Description : ");
        catDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));

        catDescInput = new Text(categoryComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
        catDescInput.setLayoutData(gridDataDesc);
        catDescInput.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            public void focusLost(FocusEvent e)
            {
                // Unlike name and label, the description is written without checks, including an
                // empty one.
                if (treeItemSelected != null && e.display.getCursorControl() != catCreateButton)
                {
                    treatment.setDesc(treeItemSelected.getText(), catDescInput.getText());
                }
            }
        });

        Button button = new Button(categoryComposite, SWT.NONE);
        // Kept in a field so the three category focusLost handlers can tell that the pointer is on
        // this button.
        catCreateButton = button;
        button.setLayoutData(gridDataButton);
        button.setText("Create Category");

        button.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Name and label are required for a new category, and the description may be
                // empty.
                if ((catNameInput.getText().length() == 0) || (catLabelInput.getText().length() == 0))
                {
                    MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_ERROR | SWT.OK);
                    msgBox.setText("Invalid category name");
                    msgBox.setMessage("The category must have a name and a label not empty");
                    msgBox.open();
                }
                else
                {
                    // A false result is reported as the name already existing. The tree is passed
                    // so treatment can add the new category item itself.
                    boolean success = treatment.addCategory(catNameInput.getText(), catLabelInput.getText(), catDescInput.getText(), tree);
                    if (!success)
                    {
                        MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_ERROR | SWT.OK);
                        msgBox.setText("Invalid category name");
                        msgBox.setMessage("The category " + catNameInput.getText() + " still exists");
                        msgBox.open();
                    }
                }
                // All three fields are cleared after every click, including after a rejected or
                // failed create.
                catNameInput.setText("");
                catLabelInput.setText("");
                catDescInput.setText("");
            }
        });
        categorySection.setClient(categoryComposite);

    }

    /**
     * Builds the Feature Properties & Environments section: a URL label, a patch check box and
     * four environment text fields. The check box writes when toggled, and the text fields write
     * on focus loss.
     */
    private void displayFeatureGroup(Composite parent)
    {
        GridData urlLabelData = new GridData(SWT.FILL, SWT.NONE, true, false);
        urlLabelData.horizontalSpan = 2;
        GridData buttonData = new GridData(SWT.LEFT, SWT.NONE, true, false);
        buttonData.horizontalSpan = 2;

        featureGroupSection = new Section(parent, Section.DESCRIPTION | Section.TWISTIE);
        featureGroupSection.setText("Feature Properties & Environments");
        featureGroupSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        featureGroupSection.addExpansionListener(new IExpansionListener()
        {
            public void expansionStateChanged(ExpansionEvent e)
            {
                pathGroupSection.setExpanded(false);
                categorySection.setExpanded(false);
            }

            public void expansionStateChanging(ExpansionEvent e)
            {
            }
        });

        // Create main composite
        Composite editingFeatureComposite = new Composite(featureGroupSection, SWT.NONE);
        editingFeatureComposite.setLayout(new GridLayout(2, false));

        editingFeatureComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));

        featURLInput = new Label(editingFeatureComposite, SWT.NONE);
        featURLInput.setText("URL of the feature");
        featURLInput.setLayoutData(urlLabelData);

        featPatch = new Button(editingFeatureComposite, SWT.CHECK);
        featPatch.setText(" is a patch for another feature");
        featPatch.setLayoutData(buttonData);
        // Unlike the text fields, the check box writes immediately and targets the current tree
        // selection, not treeItemSelected.
        featPatch.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Guards against an empty tree selection, which would make getSelection()[0]
                // throw.
                if (tree.getSelectionCount() > 0)
                {
                    treatment.setPatch(tree.getSelection()[0].getText(), featPatch.getSelection());
                }
            }
        });

        Label featOS = new Label(editingFeatureComposite, SWT.NONE);
        featOS.setText("Operating Systems : ");

        featOSInput = new Text(editingFeatureComposite, SWT.BORDER);
        featOSInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        featOSInput.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            // No validation is done and an empty value is written as is. Unlike the category
            // fields, there is no Create button check here.
            public void focusLost(FocusEvent e)
            {
                if (treeItemSelected != null)
                {
                    treatment.setOS(treeItemSelected.getText(), featOSInput.getText());
                }
            }
        });

        Label featWin = new Label(editingFeatureComposite, SWT.NONE);
        featWin.setText("Window Systems : ");

        featWinInput = new Text(editingFeatureComposite, SWT.BORDER);
        featWinInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        featWinInput.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            // Writes the window-system value with setWin, keyed like the other feature fields by
            // the item captured on focus.
            public void focusLost(FocusEvent e)
            {
                if (treeItemSelected != null)
                {
                    treatment.setWin(treeItemSelected.getText(), featWinInput.getText());
                }
            }
        });

        Label featLang = new Label(editingFeatureComposite, SWT.NONE);
        featLang.setText("Languages : ");
        featLangInput = new Text(editingFeatureComposite, SWT.BORDER);
        featLangInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        featLangInput.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            // Writes the language value with setNl.
            public void focusLost(FocusEvent e)
            {
                if (treeItemSelected != null)
                {
                    treatment.setNl(treeItemSelected.getText(), featLangInput.getText());
                }
            }
        });

        Label featArchi = new Label(editingFeatureComposite, SWT.NONE);
        featArchi.setText("Architectures : ");

        featArchiInput = new Text(editingFeatureComposite, SWT.BORDER);
        featArchiInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        featArchiInput.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent e)
            {
                if (tree.getSelectionCount() > 0)
                {
                    treeItemSelected = tree.getSelection()[0];
                }
                else
                {
                    treeItemSelected = null;
                }
            }

            // Writes the architecture value with setArch.
            public void focusLost(FocusEvent e)
            {
                if (treeItemSelected != null)
                {
                    treatment.setArch(treeItemSelected.getText(), featArchiInput.getText());
                }
            }
        });
        featureGroupSection.setClient(editingFeatureComposite);
    }

    /**
     * Builds the Site Description & Archive Mapping section: the site URL and description fields,
     * path and URL inputs with Add and Delete buttons, and a two-column table of mappings. Every
     * keystroke is pushed to treatment, and Add builds the mapping from those pushed values.
     */
    private void displayPathGroup(Composite parent)
    {
        pathGroupSection = new Section(parent, Section.DESCRIPTION | Section.TWISTIE);
        pathGroupSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        pathGroupSection.setText("Site Description & Archive Mapping");
        pathGroupSection.addExpansionListener(new IExpansionListener()
        {
            public void expansionStateChanged(ExpansionEvent e)
            {
                featureGroupSection.setExpanded(false);
                categorySection.setExpanded(false);
            }

            public void expansionStateChanging(ExpansionEvent e)
            {
            }
        });
        GridData descriptionTextGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        descriptionTextGridData.horizontalSpan = 2;
        descriptionTextGridData.heightHint = 40;
        GridData buttonsGridData = new GridData(SWT.RIGHT, SWT.NONE, true, false);
        buttonsGridData.horizontalSpan = 2;
        // Layout data is prepared up front. The horizontalSpan of 2 makes those widgets fill both
        // columns of the section's two-column grid.
        GridData archiveGridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        archiveGridData.horizontalSpan = 2;
        GridData descriptionLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        descriptionLabelGridData.horizontalSpan = 2;
        GridLayout buttonsLayout = new GridLayout(2, true);
        buttonsLayout.marginHeight = 0;
        buttonsLayout.marginWidth = 0;
        GridData tableGridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        tableGridData.heightHint = 80;
        tableGridData.horizontalSpan = 2;
        GridData separatorGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        separatorGridData.heightHint = 22;
        separatorGridData.horizontalSpan = 2;
        GridLayout archiveGridLayout = new GridLayout(2, false);
        archiveGridLayout.marginHeight = 0;
        archiveGridLayout.marginWidth = 0;

        Composite siteDescriptionComposite = new Composite(pathGroupSection, SWT.NONE);
        siteDescriptionComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        siteDescriptionComposite.setLayout(new GridLayout(2, false));
        Label urlDescriptionLabel = new Label(siteDescriptionComposite, SWT.NONE);
        urlDescriptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        urlDescriptionLabel.setText("URL : ");
        urlText = new Text(siteDescriptionComposite, SWT.BORDER);
        urlText.setTextLimit(TEXT_LENGTH);
        urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label descriptionLabel = new Label(siteDescriptionComposite, SWT.NONE);
        descriptionLabel.setLayoutData(descriptionLabelGridData);
        descriptionLabel.setText("Description : ");
        descriptionText = new Text(siteDescriptionComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
        descriptionText.setTextLimit(MAXI_TEXT_LENGTH);
        descriptionText.setLayoutData(descriptionTextGridData);
        Label separatorUpdateInfo = new Label(siteDescriptionComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separatorUpdateInfo.setLayoutData(separatorGridData);

        Composite archiveComposite = new Composite(siteDescriptionComposite, SWT.NONE);
        archiveComposite.setLayoutData(archiveGridData);
        archiveComposite.setLayout(archiveGridLayout);
        Label pathArchiveLabel = new Label(archiveComposite, SWT.NONE);
        pathArchiveLabel.setText("Path : ");
        pathArchiveLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        final Text pathArchiveText = new Text(archiveComposite, SWT.BORDER);
        pathArchiveText.setTextLimit(TEXT_LENGTH);
        pathArchiveText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label urlArchiveLabel = new Label(archiveComposite, SWT.NONE);
        urlArchiveLabel.setText("URL : ");
        urlArchiveLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        final Text urlArchiveText = new Text(archiveComposite, SWT.BORDER);
        urlArchiveText.setTextLimit(TEXT_LENGTH);
        urlArchiveText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Composite buttonsComposite = new Composite(archiveComposite, SWT.NONE);
        buttonsComposite.setLayout(buttonsLayout);
        buttonsComposite.setLayoutData(buttonsGridData);
        Button addButtonArchive = new Button(buttonsComposite, SWT.NONE);
        addButtonArchive.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        addButtonArchive.setText("Add");
        Button deleteButtonArchive = new Button(buttonsComposite, SWT.NONE);
        deleteButtonArchive.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        deleteButtonArchive.setText("Delete");
        // The table lacks SWT.MULTI, so at most one row can be selected. Column 0 holds the path,
        // which is the key used on delete.
        tableArchive = new Table(siteDescriptionComposite, SWT.BORDER);
        tableArchive.setLayoutData(tableGridData);
        tableArchive.setLinesVisible(true);
        tableArchive.setHeaderVisible(true);
        TableColumn pathColumn = new TableColumn(tableArchive, SWT.NONE);
        pathColumn.setWidth(100);
        pathColumn.setText("Path");
        TableColumn urlColumn = new TableColumn(tableArchive, SWT.NONE);
        urlColumn.setWidth(100);
        urlColumn.setText("Url");

        // Every keystroke hands the Text widget itself to treatment, which reads the current value
        // from it. The same applies to the three listeners below.
        urlText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                treatment.handleUrlDescription(urlText);
            }
        });
        descriptionText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                treatment.handleDescription(descriptionText);
            }
        });
        // Path and URL are not passed to Add directly. These listeners keep treatment's pending
        // mapping up to date, and handleAddArchiveMapping uses whatever was last pushed.
        pathArchiveText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                treatment.handlePathMapping(pathArchiveText);
            }
        });
        urlArchiveText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                treatment.handleUrlMapping(urlArchiveText);
            }
        });
        addButtonArchive.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {

                // A mapping is added only when both inputs are non-empty. Clearing the inputs
                // afterwards fires their modify listeners, so treatment's pending path and URL are
                // reset to empty text as well.
                if (!"".equals(urlArchiveText.getText()) && !"".equals(pathArchiveText.getText()))
                {
                    treatment.handleAddArchiveMapping(tableArchive);
                }
                urlArchiveText.setText("");
                pathArchiveText.setText("");
            }
        });
        deleteButtonArchive.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // getText() returns the first column, so the mapping is removed by its path. The
                // table is then redrawn from treatment. With single selection, the loop runs at
                // most once.
                TableItem[] itemsSelected = tableArchive.getSelection();
                for (int indice = 0; indice < itemsSelected.length; indice++)
                {
                    TableItem itemSelected = itemsSelected[indice];
                    String nameSelected = itemSelected.getText();
                    treatment.handleDeleteArchiveMapping(nameSelected);
                    treatment.displayMapArchive(tableArchive);
                }
            }
        });

        pathGroupSection.setClient(siteDescriptionComposite);
    }

}
