package org.belvafen.service.projecttotemplate.structure;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The content provider of the project template tree. The input is an array holding the root tree.
 */
public class TemplateProjectTreeContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		return (Object[]) inputElement;
	}

	public Object[] getChildren(Object parentElement) {
		return ((TemplateProjectTree) parentElement).getSons().toArray();
	}

	public Object getParent(Object element) {
		return ((TemplateProjectTree) element).getParent();
	}

	public boolean hasChildren(Object element) {
		return !((TemplateProjectTree) element).getSons().isEmpty();
	}
}
