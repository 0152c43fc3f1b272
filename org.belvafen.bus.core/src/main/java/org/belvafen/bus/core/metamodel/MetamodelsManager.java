package org.belvafen.bus.core.metamodel;

import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.ServicesManager;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Finds the metamodels known to the platform and loads models from their files.
 */
public class MetamodelsManager {

	private static final MetamodelsManager INSTANCE = new MetamodelsManager();

	public static MetamodelsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The location of the metamodel whose nsURI is given: a <code>metamodel</code> contribution to the bus,
	 * a dynamic model registered with EMF, or the nsURI itself for a registered package; null otherwise.
	 */
	public String uriMM2XmiFileMM(String nsUri) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
				ServicesManager.EXTENSION_POINT_ID)) {
			if ("metamodel".equals(element.getName()) && nsUri.equals(element.getAttribute("uri")))
				return "platform:/plugin/" + element.getContributor().getName() + "/" + element.getAttribute("file");
		}
		URI location = EcorePlugin.getEPackageNsURIToDynamicModelLocationMap(false).get(nsUri);
		if (location != null)
			return location.toString();
		return EPackage.Registry.INSTANCE.containsKey(nsUri) ? nsUri : null;
	}

	/**
	 * The root object of the model at the given location (a URI with a scheme, or a file-system path), or
	 * null (logged) when it cannot be loaded. Never throws.
	 */
	public EObject xmiFileMM2EObjectMM(String location) {
		try {
			// a one-letter scheme is a Windows drive
			URI uri = location.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ? URI.createURI(location)
					: URI.createFileURI(location);
			ResourceSet resourceSet = new ResourceSetImpl();
			// outside Eclipse no resource factory is registered
			if (!Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().containsKey("*"))
				resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*",
						new XMIResourceFactoryImpl());
			Resource resource = resourceSet.getResource(uri, true);
			if (!resource.getContents().isEmpty())
				return resource.getContents().get(0);
			CorePlugin.log(MetamodelsManager.class, "The model '" + location + "' is empty", IStatus.ERROR);
		} catch (RuntimeException e) {
			CorePlugin.log(MetamodelsManager.class, "The model '" + location + "' cannot be loaded", IStatus.ERROR, e);
		}
		return null;
	}
}
