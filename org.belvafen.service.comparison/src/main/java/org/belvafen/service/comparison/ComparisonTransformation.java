package org.belvafen.service.comparison;

import java.util.Iterator;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Turns a comparison result into one model that can be saved.
 */
public class ComparisonTransformation
{
	/**
	 * @param root the root of a comparison result
	 * @return a package named after the root's title holding, per difference, an annotation whose
	 *         source is the reason, whose details give the origin, uid, type and name of the element
	 *         and whose contents are a copy of the element; an empty package for null
	 */
	public static EObject transform(ObjectComparison root)
	{
		EPackage result = EcoreFactory.eINSTANCE.createEPackage();
		if(root == null)
		{
			return result;
		}
		result.setName(root.getTitle());
		Iterator it = root.getSons().iterator();
		while(it.hasNext())
		{
			ObjectComparison difference = (ObjectComparison)it.next();
			EObject element = difference.getEObject();
			EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
			annotation.setSource(difference.getReason());
			annotation.getDetails().put("origin", difference.getOrigin() ? "old" : "new");
			annotation.getDetails().put("uid", ModelComparator.getInstance().getUid(element));
			annotation.getDetails().put("type", element.eClass().getName());
			EStructuralFeature name = element.eClass().getEStructuralFeature("name");
			if(name != null && element.eGet(name) != null)
			{
				annotation.getDetails().put("name", element.eGet(name).toString());
			}
			annotation.getContents().add(EcoreUtil.copy(element));
			result.getEAnnotations().add(annotation);
		}
		return result;
	}
}
