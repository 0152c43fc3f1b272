/*
 * Keeps the old and new model trees in step with the comparison result tree. When a result node is
 * selected, its compared object is matched to its counterpart in the other model through its uid
 * and the ModelComparator's maps. Each tree then selects and reveals the node of its object, found
 * by a depth-first search.
 */
package org.belvafen.service.comparison.listener;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.belvafen.service.comparison.ComparedETreeModel;
import org.belvafen.service.comparison.ETreeModel;
import org.belvafen.service.comparison.ModelComparator;
import org.belvafen.service.comparison.ObjectComparison;

/**
 * Listens to the comparison result tree: a selected difference selects its element in the old
 * model tree and in the new model tree.
 */
public class ComparisonListener extends SelectionAdapter
{
    private boolean isInitialise;
    private TreeViewer treeViewer;
    private TreeViewer treeViewer2;

    public ComparisonListener(boolean isInitialise, Tree tree1, Tree tree2, Tree tree3, TreeViewer treeViewer,
            TreeViewer treeViewer2)
    {
        this.isInitialise = isInitialise;
        this.treeViewer = treeViewer;
        this.treeViewer2 = treeViewer2;
    }

    public void widgetSelected(SelectionEvent e)
    {
        EObject oldElement = null;
        EObject newElement = null;
        // No item, or a node without a comparison, clears the selection in both trees.
        ObjectComparison oc = e.item == null ? null : ((ComparedETreeModel) e.item.getData()).getObjectComparison();
        if (oc != null && oc.getEObject() != null)
        {
            ModelComparator comparator = ModelComparator.getInstance();
            String uid = comparator.getUid(oc.getEObject());
            // An origin of true marks the object as taken from the old model, so only the new side
            // needs the uid lookup, and the other way round for false. A uid absent from the map
            // gives null, and that tree is deselected.
            oldElement = oc.getOrigin() ? oc.getEObject() : (EObject) comparator.getOldMapObjects().get(uid);
            newElement = oc.getOrigin() ? (EObject) comparator.getNewMapObjects().get(uid) : oc.getEObject();
        }
        select(treeViewer, oldElement);
        select(treeViewer2, newElement);
    }

    /**
     * Selects and reveals the node of the element, or deselects the tree when none holds it
     */
    private void select(TreeViewer viewer, EObject element)
    {
        Object[] roots = (Object[]) viewer.getInput();
        // Only the first root of the input is searched.
        ETreeModel node = element == null || roots == null ? null : findNode((ETreeModel) roots[0], element);
        viewer.setSelection(node == null ? StructuredSelection.EMPTY : new StructuredSelection(node), true);
    }

    private ETreeModel findNode(ETreeModel node, EObject element)
    {
        // Identity, not equals: the node must hold this very object.
        if (node.getEobject() == element)
        {
            return node;
        }
        Iterator it = node.getAllContainedSons().iterator();
        while (it.hasNext())
        {
            ETreeModel found = findNode((ETreeModel) it.next(), element);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
