package org.belvafen.service.templatetoproject.structure;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider of the template project tree. The input is an array holding the root tree.
 */
public class TemplateProjectTreeContentProvider implements ITreeContentProvider
{
	public Object[] getElements(Object inputElement)
	{
		return (Object[]) inputElement;
	}

	public Object[] getChildren(Object parentElement)
	{
		return ((TemplateProjectTree) parentElement).getSons().toArray();
	}

	public Object getParent(Object element)
	{
		return ((TemplateProjectTree) element).getParent();
	}

	public boolean hasChildren(Object element)
	{
		return !((TemplateProjectTree) element).getSons().isEmpty();
	}
}
