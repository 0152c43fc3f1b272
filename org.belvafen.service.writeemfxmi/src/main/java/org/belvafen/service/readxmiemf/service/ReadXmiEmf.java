package org.belvafen.service.readxmiemf.service;

import java.util.Map;

import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.metamodel.MetamodelsManager;
import org.eclipse.core.runtime.IStatus;

/**
 * Reads an EMF/XMI file and returns its root EObject, or null when it cannot be read.
 */
public class ReadXmiEmf implements IService {

	/**
	 * Only 'XMIFile' is read: the path (or URI) of the file to load.
	 */
	public Object serviceRun(Map<String, Object> parameters) {
		Object file = parameters == null ? null : parameters.get("XMIFile");
		if (!(file instanceof String) || ((String) file).isEmpty()) {
			CorePlugin.log(getClass(), "The 'XMIFile' parameter must be the path of a file", IStatus.ERROR);
			return null;
		}
		return MetamodelsManager.getInstance().xmiFileMM2EObjectMM((String) file);
	}
}
