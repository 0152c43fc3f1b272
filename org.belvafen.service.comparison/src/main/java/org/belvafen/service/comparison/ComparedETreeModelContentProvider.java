package org.belvafen.service.comparison;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The content of the comparison result tree: the input is the array of its roots, ComparedETreeModel
 * nodes.
 */
public class ComparedETreeModelContentProvider implements ITreeContentProvider
{
	public Object[] getElements(Object inputElement)
	{
		return (Object[])inputElement;
	}

	public Object[] getChildren(Object parentElement)
	{
		return ((ComparedETreeModel)parentElement).getSons().toArray();
	}

	public Object getParent(Object element)
	{
		return ((ComparedETreeModel)element).getParent();
	}

	public boolean hasChildren(Object element)
	{
		return !((ComparedETreeModel)element).getSons().isEmpty();
	}
}
