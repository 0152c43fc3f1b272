/*
 * Performs the drop half of a drag between comparison trees, merging the dragged item into the
 * tree it is dropped on. The drag callbacks aim for a move, and dragOver allows it only over an
 * item of a tree other than the source; dropAccept stores that tree in SourceTargetFacilities. On
 * drop, the source tree's first selected item is matched among the target item's children: a match
 * is overwritten by setExistentItem, otherwise createNewItem adds a child, and both copy the
 * subtree through copyItems. Each step asks ETreeModel.setParent whether the model accepts the new
 * parent, and removes the added row when it refuses.
 */
package org.belvafen.service.comparison.dnd;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.belvafen.service.comparison.ComparisonImageConstantes;
import org.belvafen.service.comparison.ComparisonPlugin;
import org.belvafen.service.comparison.ETreeModel;
import org.belvafen.service.comparison.ModelComparator;

/**
 * Drop target object for comparison editor.
 * 
 */
public class DropTargetComparison extends DropTargetAdapter implements ComparisonImageConstantes 
{
    private Transfer[] textTransfer;
    
    public void setTransfer(Transfer[] transferAgents)
    {
        textTransfer = transferAgents;
    }

    public void dragEnter(DropTargetEvent event)
    {
        // A default operation becomes a move when the source offers moving; otherwise the drop is
        // refused.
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

        // only text is accepted
        for (int i = 0; i < event.dataTypes.length; i++)
        {
            // The first text type offered is chosen, and with text any operation other than a move
            // is turned into none.
            if (TextTransfer.getInstance().isSupportedType(event.dataTypes[i]))
            {
                event.currentDataType = event.dataTypes[i];
                // text may only be moved
                if (event.detail != DND.DROP_MOVE)
                {
                    event.detail = DND.DROP_NONE;
                }
                break;
            }
        }
    }

    public void dragLeave(DropTargetEvent event)
    {
        super.dragLeave(event);
    }

    public void dragOperationChanged(DropTargetEvent event)
    {
        if (event.detail == DND.DROP_DEFAULT)
        {
            // When the operation changes back to default, it becomes a move if the source allows
            // one, otherwise none.
            if ((event.detail = event.operations & DND.DROP_MOVE) != 0)
            {
                event.detail = DND.DROP_MOVE;
            }
            else
            {
                event.detail = DND.DROP_NONE;
            }
        }

        // text may only be moved
        if (TextTransfer.getInstance().isSupportedType(event.currentDataType))
        {
            if (event.detail != DND.DROP_MOVE)
            {
                event.detail = DND.DROP_NONE;
            }
        }
    }

    public void dragOver(DropTargetEvent event)
    {
        TextTransfer textTransfer = TextTransfer.getInstance();
        // The source tree was stored by the drag source's dragStart; it is null if no drag from a
        // comparison tree has started.
        Tree sourceTree = SourceTargetFacilities.getInstance().getSourceTree();
        textTransfer.nativeToJava(event.currentDataType);

        event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;

        // a drop is only allowed on an item of another tree
        if (sourceTree != null && event.item != null)
        {
            // Hovering over an item of the source tree itself, or over empty space, refuses the
            // drop; any item of another tree allows a move.
            if (!((TreeItem) event.item).getParent().equals(sourceTree))
            {
                event.detail = DND.DROP_MOVE;
            }
            else
            {
                event.detail = DND.DROP_NONE;
            }
        }
        else
        {
            event.detail = DND.DROP_NONE;
        }
    }

    public void drop(DropTargetEvent event)
    {
        
        if (event.item != null)
        {
            // The dragged item is taken from the source tree's current selection, not from
            // event.data, so it is the item that dragStart checked.
            TreeItem treeItemSource = SourceTargetFacilities.getInstance().getSourceTree().getSelection()[0];
            TreeItem treeItemTarget = (TreeItem) event.item;   
            performDrop(treeItemSource, treeItemTarget);
            // Both trees are redrawn, since the source item's image and the destination's children
            // may have changed.
            SourceTargetFacilities.getInstance().getSourceTree().update();
            SourceTargetFacilities.getInstance().getDestinationTree().update();
        }
    }

    @SuppressWarnings("deprecation")
    private void performDrop(TreeItem treeItemSource, TreeItem treeItemTarget)
    {
        TreeItem destItemToReplace = null;

        // rang is the index, among the target item's direct children, of an item holding the same
        // model element as the source, or -1 when none does; only that one level is searched.
        int rang = findSourceItemInTargetTree(treeItemSource, treeItemTarget);

        if (rang > -1)
        {
            destItemToReplace = treeItemTarget.getItems()[rang];
        }

        if (treeItemTarget != null && (treeItemTarget.getParentItem() != null || treeItemTarget.getParent() != null))
        {

            if (destItemToReplace != null ) 
            {
                // The existing child is overwritten with the source's label, data and subtree only
                // if the model accepts the target as parent.
                boolean continueDND = setExistentItem(treeItemSource, treeItemTarget, destItemToReplace);

                if (continueDND)
                {
                    // On success the source item's image is switched to the mergeobject icon.
                    treeItemSource.setImage(JFaceResources.getResources().createImage(ComparisonPlugin.getImageDescriptor("icons/mergeobject.gif")));
                    treeItemTarget.getParent().update();
                }
                else
                {
                    treeItemSource.getParent().update();   
                    treeItemTarget.getParent().update();
                }
            }
            else
            {
                // The new child is created first so that createNewItem can fill it; if the model
                // refuses the parent, the empty item is disposed so no blank row remains.
                TreeItem newItem = new TreeItem(treeItemTarget, SWT.NONE);
                TreeItem createdItem = createNewItem(treeItemSource, treeItemTarget, newItem);

                if (createdItem != null)
                {
                    treeItemSource.setImage(JFaceResources.getResources().createImage(ComparisonPlugin.getImageDescriptor("icons/mergeobject.gif")));
                }
                else
                {
                    Tree treeParent = newItem.getParent();
                    newItem.dispose();
                    treeParent.update();
                }
            }
        }
    }

    public void dropAccept(DropTargetEvent event)
    {
        // Records the tree actually dropped on, replacing the source tree that dragStart stored as
        // the provisional destination.
        Tree destinationTree = (Tree) ((DropTarget)event.getSource()).getControl();
        SourceTargetFacilities.getInstance().setDestinationTree(destinationTree);
    }

    @SuppressWarnings("deprecation")
    private void copyItems(TreeItem sourceTree, TreeItem destTree)
    {
        TreeItem destItemToCopy = null;
        // The viewer makes the children of an item it has never expanded only on its expand event;
        // until then the item holds a placeholder without data.
        Event expand = new Event();
        expand.item = sourceTree;
        sourceTree.getParent().notifyListeners(SWT.Expand, expand);
        TreeItem[] children = sourceTree.getItems();
        int rang;

        if (destTree != null)
        {
            // Each source child is merged as a drop would be: it is matched against destTree's
            // children by findSourceItemInTargetTree, then overwritten or added. Both branches
            // recurse, because setExistentItem and createNewItem call copyItems again, so the
            // whole subtree is copied.
            for (int i = 0; i < children.length; i++)
            {
                destItemToCopy = null;
                rang = findSourceItemInTargetTree(children[i], destTree);
                if (rang > -1)
                {
                    destItemToCopy = destTree.getItems()[rang];
                }
             
                if (destItemToCopy != null)
                {
                    setExistentItem(children[i], destTree, destItemToCopy);  
                    destTree.getParent().update();
                }
                else
                {
                    TreeItem newItem = new TreeItem(destTree, SWT.NONE);
                    TreeItem createdItem = createNewItem(children[i], destTree, newItem);

                    if (createdItem != null)
                    {
                        destTree.getItems();
                        newItem.getParent().update();
                    }
                    else
                    {
                        // If the model refuses the parent, the blank child is disposed and the
                        // tree is redrawn.
                        Tree treeParent = destTree.getParent();
                        newItem.dispose();
                        treeParent.update();
                    }
                }      
            }
        }
        destTree.getParent().update();
    }

    /**
     * A temporary child carrying the source's data tests whether the model accepts
     * parentItemTarget as the new parent. If it does, the existing item takes the source's label,
     * image, data and copied children. The temporary item is disposed in either case. Returns
     * the result of the final setParent call.
     */
    private boolean setExistentItem(TreeItem treeItemSource, TreeItem parentItemTarget, TreeItem destItemToCopy)
    {

        TreeItem temporaryItem = new TreeItem(parentItemTarget, SWT.NONE);

        boolean continueDND = false;
        Tree destItemParent;

        temporaryItem.setData(treeItemSource.getData());
        continueDND = ((ETreeModel) temporaryItem.getData()).setParent((ETreeModel) parentItemTarget.getData());

        if (continueDND)
        {
            // After removeAll, findSourceItemInTargetTree finds nothing under this item, so
            // copyItems adds every source child as a new item.
            destItemToCopy.removeAll();
            destItemToCopy.setText(treeItemSource.getText());
            destItemToCopy.setImage(treeItemSource.getImage());
            destItemToCopy.setData(treeItemSource.getData());

            if ((treeItemSource).getItems().length > 0)
            {
                copyItems(treeItemSource, destItemToCopy);
            }
            // setParent is called again with the item's own data, which is now the source's data
            // object, and this result is what the method returns.
            continueDND = ((ETreeModel) destItemToCopy.getData()).setParent((ETreeModel) parentItemTarget.getData());
            destItemParent = temporaryItem.getParent();
            temporaryItem.dispose();
            destItemParent.update();
        }
        else
        {
            Tree treeParent = parentItemTarget.getParent();
            temporaryItem.dispose();
            treeParent.update();
        }
        return continueDND;
    }

    private TreeItem createNewItem(TreeItem treeItemSource, TreeItem treeItemTarget, TreeItem treeItemToCreate)
    {
        boolean continueDND = false;
        treeItemToCreate.setText(treeItemSource.getText());
        treeItemToCreate.setImage(treeItemSource.getImage());
        // The new item holds the same ETreeModel object as the source item, not a copy, so the
        // setParent call below acts on that shared object.
        treeItemToCreate.setData(treeItemSource.getData());

        // setParent reports whether the model accepts the target's element as parent; only then is
        // the new item registered with the target through addToAllContainedSons and given copies
        // of the source's children.
        continueDND = ((ETreeModel) treeItemToCreate.getData()).setParent((ETreeModel) treeItemTarget.getData());
        
        if (continueDND)
        {
            ((ETreeModel) treeItemTarget.getData()).addToAllContainedSons((ETreeModel) treeItemToCreate.getData());
            copyItems(treeItemSource, treeItemToCreate);
            treeItemToCreate.getParent().update();
            return treeItemToCreate;
        }
        // A null result tells the caller to dispose the item it created.
        return null;
    }

    /**
     * Returns the index of the first direct child of treeItemTarget that matches the source's
     * model element, or -1. Five tests run on each child, and any one that passes marks it:
     * structural equality through EcoreUtil.equals, two attributes with the same name, two
     * string-to-string map entries with equal values, two model elements that both carry the uuid
     * annotation and have equal uids, or two objects of the same class with equal uids. For
     * example, with children A, B and C where only B passes, the loop stops after B and returns 1.
     */
    private int findSourceItemInTargetTree(TreeItem treeItemSource, TreeItem treeItemTarget)
    {
        TreeItem[] listItems = treeItemTarget.getItems();
        int rang = -1;
        EObject sourceData;
        EObject targetData;
        boolean notFound = true;

        // notFound is checked only before each iteration, so all tests still run on the child that
        // matched, and they can only set rang to that same i.
        for (int i = 0; i < listItems.length && notFound; i++)
        {
            // Items without data are skipped and never match.
            if (listItems[i].getData() != null && treeItemSource.getData() != null)
            {
                targetData = ((ETreeModel) listItems[i].getData()).getEobject();
                sourceData = ((ETreeModel) treeItemSource.getData()).getEobject();
                if (EcoreUtil.equals(sourceData, targetData))
                {
                    rang = i;
                    notFound = false;
                }
                if (sourceData instanceof EAttribute && targetData instanceof EAttribute)
                {
                    if ((((EAttribute) sourceData).getName()).compareTo(((EAttribute) targetData).getName()) == 0)
                    {
                        rang = i;
                        notFound = false;
                    }
                }
                // Map entries match on value alone; their keys are not compared.
                if (sourceData instanceof EStringToStringMapEntryImpl && targetData instanceof EStringToStringMapEntryImpl)
                {
                    EStringToStringMapEntryImpl eStringSource = (EStringToStringMapEntryImpl) sourceData;
                    EStringToStringMapEntryImpl eStringTarget = (EStringToStringMapEntryImpl) targetData;
                    if (eStringSource.getValue().equals(eStringTarget.getValue()))
                    {
                        rang = i;
                        notFound = false;
                    }
                }
                if (sourceData instanceof EModelElement && targetData instanceof EModelElement)
                {
                    if (!((EModelElement) sourceData).getEAnnotations().isEmpty()
                            && !((EModelElement) targetData).getEAnnotations().isEmpty()
                            && ((EModelElement) sourceData).getEAnnotation("http://www.belvafen.org/uuid") != null
                            && ((EModelElement) targetData).getEAnnotation("http://www.belvafen.org/uuid") != null)
                    {
                        String targetUuid = ModelComparator.getInstance().getUid(targetData);
                        String sourceUuid = ModelComparator.getInstance().getUid(sourceData);
                        if (targetUuid.compareTo(sourceUuid) == 0)
                        {
                            rang = i;
                            notFound = false;
                        }
                    }
                }
                // This last test needs only the same runtime class, so it also covers elements
                // without the uuid annotation, relying on ModelComparator.getUid for both.
                if (sourceData.getClass().equals(targetData.getClass()))
                {
                    String sourceUid = ModelComparator.getInstance().getUid(sourceData);
                    String targetUid = ModelComparator.getInstance().getUid(targetData);
                    if (sourceUid.compareTo(targetUid) == 0)
                    {
                        rang = i;
                        notFound = false;
                    }
                    
                }
            }

        }
        return rang;
    }
}
