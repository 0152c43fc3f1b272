package org.belvafen.service.comparison.dnd;

import org.eclipse.swt.widgets.Tree;

/**
 * 
 * This class is used to keep source and target trees for drag and drop.
 * 
 *
 */
public class SourceTargetFacilities
{
    
    /**
     * Both stay null until the first drag starts. They are shared by every drag source and drop
     * target, so only one drag can be tracked at a time.
     */
    private Tree sourceTree = null;
    private Tree destinationTree = null;
    
    /**
     * A single instance is created eagerly and returned by getInstance.
     */
    private static SourceTargetFacilities facility = new SourceTargetFacilities();
    
    private SourceTargetFacilities()
    {
        
    }
    public static SourceTargetFacilities getInstance()
    {
        return facility;
    }
    public Tree getSourceTree()
    {
        return sourceTree;
    }
    public Tree getDestinationTree()
    {
        return destinationTree;
    }

    /**
     * Set the source tree
     * @param source Source tree
     */
    public void setSourceTree(Tree source)
    {
        // Set in dragStart to the tree the drag started from.
        this.sourceTree = source;
    }
    /**
     * Set the destination tree
     * @param destination destination tree
     */
    public void setDestinationTree(Tree destination)
    {
        this.destinationTree = destination;
    }
}
