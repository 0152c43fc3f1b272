package org.belvafen.service.comparison;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The content of a compared model tree: the input is the array of its roots, ETreeModel nodes.
 */
public class ETreeModelContentProvider implements ITreeContentProvider
{
	public Object[] getElements(Object inputElement)
	{
		return (Object[])inputElement;
	}

	public Object[] getChildren(Object parentElement)
	{
		return ((ETreeModel)parentElement).getAllContainedSons().toArray();
	}

	public Object getParent(Object element)
	{
		return ((ETreeModel)element).getParent();
	}

	public boolean hasChildren(Object element)
	{
		return !((ETreeModel)element).getAllContainedSons().isEmpty();
	}
}
