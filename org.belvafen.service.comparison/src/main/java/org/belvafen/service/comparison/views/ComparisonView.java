/*
 * Shows a comparison result tree beside two model trees, with the data taken from the
 * ModelComparator singleton. createPartControl builds the sash layout, the three TreeViewers and
 * the drag and drop source and target on each model tree, then calls setData. setData copies the
 * two selected paths only when both are set, then calls loadData. loadData rebuilds the roots,
 * replaces providers and inputs, and re-registers the selection and drag and drop listeners; on
 * its first run with paths it also builds the actions and menus. The save and delete actions pick
 * their tree from keyboard focus, so createPartControl must run before any load.
 */
package org.belvafen.service.comparison.views;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.Service;
import org.belvafen.bus.core.ServicesManager;
import org.belvafen.service.comparison.ComparedETreeModel;
import org.belvafen.service.comparison.ComparedETreeModelContentProvider;
import org.belvafen.service.comparison.ComparedETreeModelLabelProvider;
import org.belvafen.service.comparison.ComparisonImageConstantes;
import org.belvafen.service.comparison.ComparisonPlugin;
import org.belvafen.service.comparison.ComparisonTransformation;
import org.belvafen.service.comparison.ETreeModel;
import org.belvafen.service.comparison.ETreeModelContentProvider;
import org.belvafen.service.comparison.ETreeModelLabelProvider;
import org.belvafen.service.comparison.ModelComparator;
import org.belvafen.service.comparison.ObjectComparison;
import org.belvafen.service.comparison.dnd.DragSourceComparison;
import org.belvafen.service.comparison.dnd.DropTargetComparison;
import org.belvafen.service.comparison.listener.ComparisonListener;

/**
 * Most fields below are reassigned on every loadData; the trees and viewers are shared with the
 * actions, which read them only when they run.
 */
public class ComparisonView extends ViewPart implements ComparisonImageConstantes {
    /** Paths selected */
    private Object[] _pathSelected = new Object[2];

    /**
     * Root wrapper of the first model, built with the flag true; the second model's wrapper gets
     * false.
     */
    ETreeModel firstModel = null;

    ETreeModel secondModel = null;

    ModelComparator comparedModels;

    ObjectComparison modelComp = null;

    /**
     * Root of the result tree, wrapping the comparator's model comparison.
     */
    ComparedETreeModel resultTree = null;

    Tree tree1 = null;

    Tree tree2 = null;

    Tree tree3 = null;

    Tree sourceTree = null;

    /** Roots of the tree */
    Object[] racine1;

    /**
     * Each root array holds one element and is kept so the next loadData can remove the old root
     * from its viewer.
     */
    Object[] racine2;

    Object[] racine3;

    /** TreeViewer of the first model */
    TreeViewer treeViewer;

    /** TreeViewer of the second model */
    TreeViewer treeViewer2;

    /** TreeViewer of the result model */
    TreeViewer treeViewer3;

    /** The textTransfer */
    private final TextTransfer textTransfer = TextTransfer.getInstance();

    /** Actions to save the selected model and delete the selected object */
    private Action saveModel;

    /**
     * Both actions are created once, on the first load that has paths, and are added to the menus
     * and tool bar from then on.
     */
    private Action deleteObject;

    /** Whether the comparison listener has been set up */
    boolean isInitialise = false;

    /** The source SashForm */
    private SashForm firstLine;

    /** The target SashForm */
    private SashForm secondLine;

    /**
     * Kept so the previous listener can be removed before a new one is added, so repeated loads do
     * not stack listeners on the same DragSource.
     */
    DragSourceComparison tree1Drag = null;

    /**
     * The DragSource and DropTarget objects are created once in createPartControl; only their
     * listeners change per load.
     */
    DragSource sourceDrag = null;

    DropTarget sourceDrop = null;

    DragSourceComparison tree2Drag = null;

    DragSource targetDrag = null;

    DropTarget targetDrop = null;

    /**
     * Selection listener on the result tree; it also gets both model trees and viewers.
     */
    ComparisonListener compListener = null;

    /**
     * Both drop listeners are created under the same condition, so they are either both set or
     * both null.
     */
    DropTargetComparison dropTarget1 = null;

    DropTargetComparison dropTarget2 = null;

    /** The view */
    public ComparisonView(ModelComparator _comparedModels, Object[] _pathSelection) {
        // The first argument is not stored; the singleton is used instead.
        comparedModels = ModelComparator.getInstance();
        // The array is kept by reference, so later changes to it show up here.
        this._pathSelected = _pathSelection;
    }

    /**
     * With this constructor the path array stays at two nulls until setData finds both paths set.
     */
    public ComparisonView() {
    }

    /**
     * Init method
     * 
     * @see org.eclipse.ui.part.WorkbenchPart#init(org.eclipse.ui.IViewSite)
     *      @param site
     * @throws PartInitException
     */
    public void init(IViewSite site) throws PartInitException {
        // Only delegates to the workbench part.
        super.init(site);
    }

    /**
     * Reads the selected paths from the ModelComparator and loads the trees when both are set
     */
    public void setData() {
        comparedModels = ModelComparator.getInstance();
        // The comparator is expected to return a two-element array; index 0 and 1 are read without
        // a length check.
        Object[] pathSelected = ModelComparator.getInstance().getPathSelected();
        // The paths and the trees are loaded only when both paths are set. Otherwise they keep
        // whatever they showed before.
        if (!(pathSelected[0] == null) && !(pathSelected[1] == null)) {
            // The comparator's own array is kept, not a copy.
            this._pathSelected = pathSelected;
            loadData();
        }
        // Called whether or not a load happened.
        setFocus();
    }

    /**
     * Fills the result tree and the two model trees
     */
    public void loadData() {
        // Reset first so the listener built below always receives false.
        isInitialise = false;
        // LAST
        if (_pathSelected != null) {
            // _pathSelected is non-null here unless the first constructor was given null; the else
            // branch then builds an empty result root.
            resultTree = new ComparedETreeModel(null, ModelComparator.getInstance().getModelComparison());
            racine3 = new Object[] { resultTree };
        } else {
            resultTree = new ComparedETreeModel(null, null);
            racine3 = new Object[] { resultTree };
        }
        // loadData sets all six providers together, so on the first call none are set and this
        // block is skipped; on later calls the old providers are disposed and the old model roots
        // removed before new ones are installed.
        if (treeViewer3.getContentProvider() != null || treeViewer2.getContentProvider() != null
                || treeViewer.getContentProvider() != null) {
            treeViewer3.getContentProvider().dispose();
            treeViewer3.getLabelProvider().dispose();

            treeViewer2.getContentProvider().dispose();
            treeViewer2.getLabelProvider().dispose();

            treeViewer.getContentProvider().dispose();
            treeViewer.getLabelProvider().dispose();
            treeViewer2.remove(racine2);
            treeViewer.remove(racine1);
        }
        // Fresh providers are created for each load because the old ones were just disposed.
        treeViewer3.setContentProvider(new ComparedETreeModelContentProvider());
        treeViewer3.setLabelProvider(new ComparedETreeModelLabelProvider());
        treeViewer2.setContentProvider(new ETreeModelContentProvider());
        treeViewer2.setLabelProvider(new ETreeModelLabelProvider());
        treeViewer.setContentProvider(new ETreeModelContentProvider());
        treeViewer.setLabelProvider(new ETreeModelLabelProvider());
        treeViewer3.setExpandedElements(racine3);
        // With ALL_LEVELS, setInput expands the whole tree. The collapse before setInput does not
        // affect the new input; only the two model trees are collapsed again at the end.
        treeViewer3.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
        treeViewer3.collapseToLevel(racine3, TreeViewer.ALL_LEVELS);
        treeViewer3.setInput(racine3);
        // Refreshed from the viewer so the listener and actions below use its current control.
        tree3 = treeViewer3.getTree();
        // FISRT
        if (_pathSelected != null) {
            // The model roots are rebuilt from the comparator on every load, so any delete done in
            // the trees is lost on reload.
            firstModel = new ETreeModel(null, ModelComparator.getInstance().getFirstModel(), true);
        } else {
            firstModel = new ETreeModel(null, null, true);
        }
        racine1 = new Object[] { firstModel };
        treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
        treeViewer.setExpandedElements(racine1);
        treeViewer.collapseToLevel(racine1, TreeViewer.ALL_LEVELS);
        // Setting the input with ALL_LEVELS expands the whole first tree; it is collapsed again at
        // the end of loadData.
        treeViewer.setInput(racine1);
        tree1 = treeViewer.getTree();
        // SECOND
        if (_pathSelected != null) {
            // The flag false marks this as the second model.
            secondModel = new ETreeModel(null, ModelComparator.getInstance().getSecondModel(), false);
        } else {
            secondModel = new ETreeModel(null, null, false);
        }
        racine2 = new Object[] { secondModel };
        treeViewer2.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
        treeViewer2.setExpandedElements(racine2);
        treeViewer2.collapseToLevel(racine2, TreeViewer.ALL_LEVELS);
        treeViewer2.setInput(racine2);
        tree2 = treeViewer2.getTree();

        // COMPARISON
        if (_pathSelected != null) {
            // Only one selection listener is kept on the result tree: the old one is removed
            // before the new one is added.
            if (compListener != null)
                tree3.removeSelectionListener(compListener);
            compListener = new ComparisonListener(isInitialise, tree1, tree2, tree3, treeViewer, treeViewer2);
            tree3.addSelectionListener(compListener);
            // Set after the listener is built, so the listener never sees true from this method.
            isInitialise = true;
            // The actions are built and contributed once; they read the paths and trees when they run.
            if (saveModel == null) {
            // makeActions must run before the three hook calls, since they add saveModel and
            // deleteObject to menus and the tool bar.
            makeActions();
            /** Context menu */
            hookContextMenu();
            /** Action for double click */
            hookDoubleClickAction();
            /** Contribuate to key bars */
            contributeToActionBars();
            }
        }

        // Drop and Drag
        if (tree1Drag != null)
            sourceDrag.removeDragListener(tree1Drag);
        // A new drag listener replaces the old one each load; the transfer is set to text only.
        tree1Drag = new DragSourceComparison();
        sourceDrag.addDragListener(tree1Drag);
        // The same TextTransfer instance serves all four drag and drop objects.
        sourceDrag.setTransfer(new Transfer[] { textTransfer });

        if (tree2Drag != null)
            targetDrag.removeDragListener(tree2Drag);
        // Same replacement on the second model tree.
        tree2Drag = new DragSourceComparison();
        targetDrag.addDragListener(tree2Drag);
        targetDrag.setTransfer(new Transfer[] { textTransfer });

        if (_pathSelected != null) {
            // Both old drop listeners are removed only when both exist, which holds since they are
            // always created together.
            if (!(dropTarget1 == null) && !(dropTarget2 == null)) {
                sourceDrop.removeDropListener(dropTarget1);
                targetDrop.removeDropListener(dropTarget2);
            }
            // Attached to the first model tree's DropTarget.
            dropTarget1 = new DropTargetComparison();
            sourceDrop.addDropListener(dropTarget1);
            sourceDrop.setTransfer(new Transfer[] { textTransfer });

        }
        if (_pathSelected != null) {
            // Attached to the second model tree's DropTarget.
            dropTarget2 = new DropTargetComparison();
            targetDrop.addDropListener(dropTarget2);
            targetDrop.setTransfer(new Transfer[] { textTransfer });
        }

        // Text over the tree
        if (_pathSelected[0] != null) {
            // The root label gets the model path in front, joined by "/#". For example, the path
            // /proj/a.xmi and the label Root give /proj/a.xmi/#Root. Item 0 exists because the
            // input has a single root.
            tree1.getItem(0).setText(
                    ((IPath) _pathSelected[0]).toString().concat("/#").concat(tree1.getItem(0).getText()));
        } else {
            // Shown in place of the path when the first model path is null.
            tree1.getItem(0).setText("Empty tree model");
        }
        // Scrolls the first tree so its root is visible.
        tree1.showItem(tree1.getItem(0));
        if (_pathSelected[1] != null) {
            tree2.getItem(0).setText(
                    ((IPath) _pathSelected[1]).toString().concat("/#").concat(tree2.getItem(0).getText()));
        } else {
            // Same placeholder for the second tree.
            tree2.getItem(0).setText("Empty tree model");
        }
        tree2.showItem(tree2.getItem(0));

        // Collapse the trees
        treeViewer.collapseToLevel(racine1, TreeViewer.ALL_LEVELS);
        // Undoes the full expansion caused by setInput with ALL_LEVELS; the result tree is left
        // expanded.
        treeViewer2.collapseToLevel(racine2, TreeViewer.ALL_LEVELS);
        // The result tree ends up with focus, since setFocus gives it focus last.
        setFocus();
    }

    /**
     * The createPartControl() method In this method we
     * create the result TreeViewer above the two model
     * TreeViewers and set up drag and drop on the two
     * model trees.
     */
    public void createPartControl(Composite parent) {
        /** SashForm */
        GridData gridDataFirstLine = new GridData();
        // Layout data only; the sash sizes come from the weights set below.
        gridDataFirstLine.verticalSpan = 2;
        // A horizontal sash places its children side by side: the result tree on the left, then
        // the vertical sash holding the two model trees.
        this.firstLine = new SashForm(parent, SWT.HORIZONTAL);
        this.firstLine.setLayoutData(gridDataFirstLine);
        /** **************** Third Objects ****************** */
        treeViewer3 = new TreeViewer(this.firstLine, SWT.BORDER);
        tree3 = treeViewer3.getTree();
        tree3.setSize(520, 130);
        GridData gridData3 = new GridData();
        tree3.setLayoutData(gridData3);

        /** SashForm */
        GridData gridDataSecondLine = new GridData();
        gridDataSecondLine.horizontalSpan = 2;
        gridDataSecondLine.heightHint = 200;
        // A vertical sash stacks its children: the first model tree above the second.
        this.secondLine = new SashForm(this.firstLine, SWT.VERTICAL);
        this.secondLine.setLayoutData(gridDataSecondLine);
        /** **************** First Objects ****************** */
        treeViewer = new TreeViewer(this.secondLine, SWT.BORDER);
        /** **************** Second Objects ***************** */
        treeViewer2 = new TreeViewer(this.secondLine, SWT.BORDER);

        tree1 = treeViewer.getTree();
        tree1.setSize(250, 300);
        GridData gridData = new GridData();
        tree1.setLayoutData(gridData);

        // Weights 1 and 3 give the result tree a quarter of the width and the model trees the
        // other three quarters.
        this.firstLine.setWeights(new int[] { 1, 3 });
        /**
         * **********************************************************
         * Drag and Drop with tree 1
         */
        final int operations = DND.DROP_COPY | DND.DROP_MOVE;
        // Each model tree is both a drag source and a drop target, allowing copy and move; their
        // listeners are attached in loadData.
        sourceDrag = new DragSource(tree1, operations);
        sourceDrop = new DropTarget(tree1, operations);

        tree2 = treeViewer2.getTree();
        tree2.setSize(250, 300);
        GridData gridData2 = new GridData();
        tree2.setLayoutData(gridData2);

        /**
         * *********************************************************
         * Drag and Drop with tree 2
         */

        targetDrag = new DragSource(tree2, operations);
        // Created here so loadData can attach listeners to it.
        targetDrop = new DropTarget(tree2, operations);

        // Runs the first load; the trees stay empty until the comparator holds both paths.
        setData();
    }

    /**
     * Context menu
     */
    private void hookContextMenu() {
        // The id is the conventional one used by the workbench for popup menus.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each showing, so the listener refills it every time.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {

            public void menuAboutToShow(IMenuManager manager) {
                // Context menu
                fillContextMenu(manager);
            }
        });
        // The context menu is attached to the result tree only.
        Menu menu = menuMgr.createContextMenu(treeViewer3.getControl());
        treeViewer3.getControl().setMenu(menu);
        // Registering lets other plug-ins add entries to the additions group.
        getSite().registerContextMenu(menuMgr, treeViewer3);
    }

    /**
     * Contribute to the action bars
     */
    private void contributeToActionBars() {
        // Fill the pull-down menu and the tool bar
        IActionBars bars = getViewSite().getActionBars();
        // Both actions must exist before this runs, which makeActions ensures.
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
        // Makes the new contributions visible.
        bars.updateActionBars();
    }

    /**
     * Menu bar
     */
    private void fillLocalPullDown(IMenuManager manager) {
        // Pull-down menu holds save and delete.
        manager.add(saveModel);
        manager.add(deleteObject);
        manager.add(new Separator());
    }

    /**
     * Context menu
     */
    private void fillContextMenu(IMenuManager manager) {
        // Only save is offered in the context menu, since delete handles only the model trees.
        manager.add(saveModel);
        manager.add(new Separator());
        // Other plug-ins can contribute their actions here
        manager.add(new Separator("additions"));
    }

    /**
     * Action bar
     */
    private void fillLocalToolBar(IToolBarManager manager) {
        // Tool bar holds the same two actions as the pull-down menu.
        manager.add(saveModel);
        manager.add(deleteObject);
        manager.add(new Separator());
    }

    /**
     * Make the elements of the local menu
     */
    private void makeActions() {

        /** SAVE OBJECT ACTION */
        saveModel = new Action() {

            // Finds a Write service, picks the focused tree, asks for a file name and passes the
            // path and the model object to that service.
            public void run() {
                // Get the service "Write"
                Map<String, Service> services = ServicesManager.getInstance().getAllServices();
                // Narrows all registered services to those of type Write.
                Map<String, Service> writeServices = ServicesManager.getInstance().getServicesPerType("Write", services); //$NON-NLS-1$
                Map<String, Object> param = new HashMap<String, Object>();
                Tree selectedTree = null;
                String pathSelected = null;

                //Select the pertinent model 
                if (tree2.isFocusControl()) {
                    // Focus is checked in order: second tree, first tree, result tree. The folder
                    // is the parent of the model path plus a separator; for example,
                    // /proj/models/b.xmi gives /proj/models/ on Unix.
                    selectedTree = tree2;
                    pathSelected = ((IPath) _pathSelected[1]).removeLastSegments(1).toOSString()
                            .concat(File.separator);
                } else if (tree1.isFocusControl()) {
                    selectedTree = tree1;
                    pathSelected = ((IPath) _pathSelected[0]).removeLastSegments(1).toOSString()
                            .concat(File.separator);
                } else if (tree3.isFocusControl()) {
                    // The result tree is saved next to the second model.
                    selectedTree = tree3;
                    pathSelected = ((IPath) _pathSelected[1]).removeLastSegments(1).toOSString()
                            .concat(File.separator);
                }
                // If none of the three trees has focus, the action does nothing.
                if (selectedTree != null) {
                    // Take the last "Write" service found
                    Service s = null;
                    // After the loop s holds the last service in the map's iteration order; an
                    // empty map leaves it null.
                    for (String serviceName : writeServices.keySet()) {
                        s = writeServices.get(serviceName);
                    }
                    // The id of the chosen entry is used to fetch the runnable service.
                    IService is = s == null ? null : ServicesManager.getInstance().getService(s.getId());
                    if (is == null) {
                        CorePlugin.log("No \"Write\" service to save the model", IStatus.ERROR);
                        return;
                    }

                    // Open a simple dialog to get the name of file to be saved
                    InputDialog fileDialog = new InputDialog(getSite().getShell(), "Save to ...", "Give the file name",
                            new String(), new IInputValidator() {

                                // While this returns a message, the dialog keeps OK disabled; an
                                // empty name gives the message.
                                public String isValid(String newText) {
                                    if ((newText.equals(null)) || (newText.compareTo("") == 0)) {
                                        return "Give a new file name";
                                    }
                                    return null;
                                }
                            });
                    // open blocks until the user closes the dialog; only OK yields a value.
                    fileDialog.setBlockOnOpen(true);
                    fileDialog.create();
                    String fileName = fileDialog.open() == InputDialog.OK ? fileDialog.getValue() : null;
                    // A null file name means the dialog was cancelled
                    String pathString = fileName != null ? pathSelected.concat(fileName) : null;
                    // Send for saving to service (specified by id) parameters needed (name and saved object)
                    if (pathString != null) {
                        // The key names PathFileString and Model are what the service receives.
                        param.put("PathFileString", new Path(pathString).toOSString());
                        EObject eobj = null;
                        // Model trees hold an ETreeModel at the root; otherwise the root is taken
                        // as a ComparedETreeModel and its comparison is turned into an EObject.
                        if (selectedTree.getItem(0).getData() instanceof ETreeModel) {
                            eobj = ((ETreeModel) selectedTree.getItem(0).getData()).getEobject();
                        } else {
                            eobj = ComparisonTransformation.transform(((ComparedETreeModel) selectedTree.getItem(0)
                                    .getData()).getObjectComparison());
                        }
                        param.put("Model", eobj);
                        // Runs the chosen Write service with the path and the model object.
                        is.serviceRun(param);
                    } else
                        CorePlugin.log("Save cancelled by the user", IStatus.WARNING);
                }
            }
        };
        // Label, tooltip and icon for the save action.
        saveModel.setText("Save the selected model");
        saveModel.setToolTipText("To save selected model");
        saveModel.setImageDescriptor(ComparisonPlugin.getImageDescriptor("icons/saveobject.gif"));

        // Removes the first selected item from the model tree that has focus, both in the EMF
        // model and in the displayed tree.
        deleteObject = new Action() {

            public void run() {
                /** Select the good TreeModel */
                Tree selectedTree = null;
                // Any focus other than the second tree, including the result tree, selects the
                // first tree.
                if (tree2.isFocusControl()) {
                    selectedTree = tree2;
                } else {
                    selectedTree = tree1;
                }
                /** Delete the object */
                if (selectedTree.getSelection().length > 0) {
                    // Only the first selected item is deleted.
                    TreeItem itemToDelete = selectedTree.getSelection()[0];
                    // A root item has no parent, so roots are never deleted.
                    if (!(selectedTree.getSelection()[0].getParentItem() == null)) {
                        TreeItem parent = selectedTree.getSelection()[0].getParentItem();
                        // Deleting from the parent
                        EObject elementObject = ((ETreeModel) itemToDelete.getData()).getEobject();
                        // The containment feature is null when the object is not held by a
                        // container.
                        EStructuralFeature afeature = elementObject.eContainmentFeature();
                        if (!(afeature == null)) {
                            EObject parentEobject = ((ETreeModel) parent.getData()).getEobject();
                            // The feature is read only if the parent's class declares it, so
                            // children stays null otherwise.
                            EList<EStructuralFeature> listRef = parentEobject.eClass().getEAllStructuralFeatures();
                            Object children = null;
                            if (listRef.contains(afeature)) {
                                // eGet with resolve true follows proxies.
                                children = parentEobject.eGet(afeature, true);
                            }
                            if (!(afeature == null)) {
                                // Deleting an object from the parent fIst by the containment feature
                                if (children instanceof EList) {
                                    ((EList) children).remove(elementObject);
                                    // A many-valued feature comes back as an EList, so the object
                                    // is removed from that list.
                                    selectedTree.update();
                                } else { //Deleting an object reference (non containmente) from the parent
                                    try {
                                        // A single-valued feature is unset; any exception from
                                        // eUnset is ignored and removal from the tree continues.
                                        parentEobject.eUnset(afeature);
                                        selectedTree.update();
                                    } catch (Exception e) {
                                        ;
                                    }
                                }
                            }
                        }
                        //  Update the sons list 
                        ((ETreeModel) parent.getData()).subToAllContainedSons((ETreeModel) itemToDelete.getData());
                        // The item's data is read above before dispose, since a disposed SWT item
                        // can no longer be queried.
                        itemToDelete.dispose();
                        selectedTree.update();
                    }
                }
            }
        };
        // Label, tooltip and icon for the delete action.
        deleteObject.setText("Delete the selected object in the selected model");
        deleteObject.setToolTipText("To delete the selected object in the selected model");
        deleteObject.setImageDescriptor(ComparisonPlugin.getImageDescriptor("icons/deleteobject.gif"));
    }

    /**
     * Registers a double click listener on the result tree; it does nothing
     */
    private void hookDoubleClickAction() {
        // The listener body is empty, so double-clicks in the result tree have no effect.
        treeViewer3.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {
            }
        });
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        // Each call moves focus, so the result tree keeps it at the end.
        treeViewer.getControl().setFocus();
        treeViewer2.getControl().setFocus();
        treeViewer3.getControl().setFocus();
    }

}
