/*
 * Resolves a metamodel URI, passed under the "MetaModelUri" key, to an EObject through the shared
 * MetamodelsManager: first URI to XMI file, then XMI file to EObject, logging each step and
 * returning null on any failure.
 */
package org.belvafen.service.publishmetamodel.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.metamodel.MetamodelsManager;
import org.belvafen.service.publishmetamodel.Activator;

/**
 * From a Meta Model URI, return the corresponding EObject.
 */

public class PublishMetaModel implements IService {

	/**
	 * Only the "MetaModelUri" entry is read; any other keys are ignored.
	 */
	public Object serviceRun(Map<String, Object> parameters) {
		// get the parameters
		String metaModelId = "";
		if (parameters == null) {
			Activator.log("Parameters list is null. It must have exactly one parameter",IStatus.ERROR);
			return null;
		}
		// A missing or non-String value is only logged, so metaModelId stays "" and the check
		// below skips the lookup, giving null.
		if (parameters.containsKey("MetaModelUri")) {
			if (parameters.get("MetaModelUri") instanceof String)
				metaModelId = (String) parameters.get("MetaModelUri");
			else 
				Activator.log("The 'MetaModelUri' parameter must be a String",IStatus.ERROR);
		}else 
			Activator.log("Parameters number is not correct. It must have exactly one parameter : 'MetaModelUri'",IStatus.ERROR);
		
		if(metaModelId != null && !metaModelId.equals("")){
			String xmiFileMM = MetamodelsManager.getInstance().uriMM2XmiFileMM(metaModelId);
			// A null or empty file name means no XMI file matches the URI; this is logged at INFO
			// rather than ERROR.
			if(xmiFileMM != null && !xmiFileMM.equals("")){
				Activator.log("The xmiFile corresponding to the meta model "+metaModelId+" is "+xmiFileMM,IStatus.INFO);
				
				//Get the model EObject
				EObject eObjectMM = MetamodelsManager.getInstance().xmiFileMM2EObjectMM(xmiFileMM);
				Activator.log("The model EObject is done.",IStatus.INFO);
				// Whatever the manager returns is passed back, including null.
				return eObjectMM;
				
			}else 
				Activator.log("No one xmiFile corresponding to the meta model "+metaModelId,IStatus.INFO);
		}
		
		return null;
	}

}
