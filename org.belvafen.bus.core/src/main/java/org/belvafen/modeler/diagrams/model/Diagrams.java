package org.belvafen.modeler.diagrams.model;

import org.eclipse.emf.ecore.EObject;

/**
 * A diagrams model, saved in a .di file beside the model it shows.
 */
public interface Diagrams extends EObject {

	/** The model that the diagrams show. */
	EObject getModel();
}
