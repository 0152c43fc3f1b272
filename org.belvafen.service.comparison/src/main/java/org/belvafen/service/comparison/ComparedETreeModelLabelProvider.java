package org.belvafen.service.comparison;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * The labels of the comparison result tree: the title for the root, "reason : element (old|new)"
 * for a difference, the element alone below a difference.
 */
public class ComparedETreeModelLabelProvider extends LabelProvider
{
	public String getText(Object element)
	{
		ObjectComparison oc = ((ComparedETreeModel)element).getObjectComparison();
		if(oc == null)
		{
			oc = new ObjectComparison();
		}
		if(oc.getEObject() == null)
		{
			return oc.getTitle();
		}
		String label = ETreeModelLabelProvider.getLabel(oc.getEObject());
		if(oc.getReason().length() == 0)
		{
			return label;
		}
		return oc.getReason() + " : " + label + (oc.getOrigin() ? " (old)" : " (new)");
	}
}
