/*
 * Handles the drag side for a comparison tree. When a drag starts, it records the tree in the
 * shared SourceTargetFacilities as both source and provisional destination, and vetoes drags of
 * root items and of items whose model object is an attribute. The data sent is the text of the
 * first selected item.
 */
package org.belvafen.service.comparison.dnd;

import org.eclipse.emf.ecore.impl.EAttributeImpl;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Tree;
import org.belvafen.service.comparison.ETreeModel;

/**
 * 
 * Drag Source object for comparison editor.
 * 
 */
public class DragSourceComparison implements DragSourceListener
{
    private Transfer[] textTransfer = new Transfer[0];
    
    public void dragStart(DragSourceEvent event)
    {
        event.doit = true;
        
        Tree source = (Tree) ((DragSource)event.getSource()).getControl();
        SourceTargetFacilities.getInstance().setSourceTree(source);
        // The destination is set to the source tree for now; the drop target's dropAccept replaces
        // it with the tree actually dropped on.
        SourceTargetFacilities.getInstance().setDestinationTree(source);
        
        // Only the first selected item is checked, and it is the same item the drop target later
        // moves.
        if (source.getSelection()[0].getParentItem() == null)
        {
            event.doit = false; //we cannot move a root element.
        }
        
        if(((ETreeModel)source.getSelection()[0].getData()).getEobject() instanceof EAttributeImpl)
        {
            event.doit = false; //we cannot move EAttribute
        }
    }

    public void setTransfer(Transfer[] transferAgents)
    {
        textTransfer = transferAgents;
    }
    
    public void dragSetData(DragSourceEvent event)
    {
        Tree source = (Tree) ((DragSource)event.getSource()).getControl();
        event.data = source.getSelection()[0].getText();
    }

    public void dragFinished(DragSourceEvent event)
    {

    }
}
