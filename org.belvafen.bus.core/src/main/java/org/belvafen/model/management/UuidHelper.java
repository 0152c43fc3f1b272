package org.belvafen.model.management;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Reads the unique identifier of a model element.
 */
public class UuidHelper {

	public static final String UUID_SOURCE = "http://www.belvafen.org/uuid";

	/**
	 * The uuid held by the element's annotation {@link #UUID_SOURCE}, else its XML id, else null.
	 */
	public String getUUID(EModelElement element) {
		if (element == null)
			return null;
		EAnnotation annotation = element.getEAnnotation(UUID_SOURCE);
		if (annotation != null && annotation.getDetails().get("uuid") != null)
			return annotation.getDetails().get("uuid");
		if (element.eResource() instanceof XMLResource)
			return ((XMLResource) element.eResource()).getID(element);
		return null;
	}
}
