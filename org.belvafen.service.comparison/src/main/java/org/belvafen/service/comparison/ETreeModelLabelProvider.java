package org.belvafen.service.comparison;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * The labels of a compared model tree
 */
public class ETreeModelLabelProvider extends LabelProvider
{
	public String getText(Object element)
	{
		return getLabel(((ETreeModel)element).getEobject());
	}

	/**
	 * The label of a model element: the name of its class and its own name if it has one, as
	 * "EClass A"; "key=value" for a map entry.
	 * @param anObject the element, may be null
	 * @return the label, "" for null
	 */
	public static String getLabel(EObject anObject)
	{
		if(anObject == null)
		{
			return "";
		}
		if(anObject instanceof Map.Entry)
		{
			return ((Map.Entry)anObject).getKey() + "=" + ((Map.Entry)anObject).getValue();
		}
		String label = anObject.eClass().getName();
		EStructuralFeature name = anObject.eClass().getEStructuralFeature("name");
		if(name != null && anObject.eGet(name) != null)
		{
			label += " " + anObject.eGet(name);
		}
		return label;
	}
}
