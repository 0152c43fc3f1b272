package org.belvafen.service.writeemfxmi.service;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.IService;
import org.belvafen.service.writeemfxmi.WriteModelManager;

/**
 * Each call writes through a new WriteModelManager and always returns null.
 */
public class WriteEmfXmi implements IService {

	/**
	* The main method of the service when the service is called
	* @param - serviceParameters, a Map of Object used for defining input and output parameters.
	* @return - the Object returned by the service
	*/
	public Object serviceRun(Map<String, Object> serviceParameters)
   	{
		EObject modelObject = null;

		// Path of the file to write
		IPath pathFile = null;
		WriteModelManager modelManager= null;

		if (serviceParameters == null){
			CorePlugin.log(this.getClass(), "Parameters list is null. It must have exactly two parameters", IStatus.ERROR);
			return null;
		}
		
		// A missing or non-String path is logged; the call goes on to the model check.
		if (serviceParameters.containsKey("PathFileString")){
			if (serviceParameters.get("PathFileString") instanceof String) {
				pathFile= new Path((String)serviceParameters.get("PathFileString"));
			}else {
				CorePlugin.log(this.getClass(), "The 'PathFileString' parameter must be a String",
						IStatus.ERROR);
			}
		}else {	
			CorePlugin.log(this.getClass(), "The 'PathFileString' parameter is missing",
					IStatus.ERROR);
		}
	
		
		
		if (serviceParameters.containsKey("Model")) {
			if (serviceParameters.get("Model") instanceof EObject) {
				modelObject = (EObject) serviceParameters.get("Model");
			} else 
				CorePlugin.log(this.getClass(), "The 'Model' parameter must be a EObject",
						IStatus.ERROR);
		}else {
			
			CorePlugin.log(this.getClass(), "The 'Model' parameter is missing", IStatus.ERROR);
		}
		
		// Only a missing or wrongly typed model stops the call before saving.
		if (modelObject == null){
			CorePlugin.log(this.getClass(), "Error : model not define!", IStatus.ERROR);
			return null;
		}

		if (pathFile == null)
			return null;

		modelManager = new WriteModelManager();

		try {
			modelManager.save(pathFile, modelObject);

			CorePlugin.log(
					this.getClass(),
					"Write EMF/XMI in " + pathFile,
					IStatus.INFO);

		} catch (IOException e) {

			// Save failures are logged and not rethrown, so callers get null either way.
			CorePlugin.log(
					this.getClass(),
					"IOException : " + e.getMessage(),
					IStatus.ERROR);

		}


		return null;
	}

}
