/*
 * Reads every contribution to the bus extension point into three maps on the first call to
 * getInstance, then answers lookups from those maps. The constructor makes two passes over the
 * same elements: types first, then services, whose child elements become parameters with ids built
 * from the service id. A service naming an undeclared type gets a placeholder type in category
 * "Other". Duplicate ids are logged, and the first entry is kept. getService asks
 * Service.getClass_ for an instance on each call.
 */
package org.belvafen.bus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belvafen.bus.core.parameter.Parameter;
import org.belvafen.bus.core.parameter.Type;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * The registry of the bus: the types, services and parameters contributed to the extension point
 * <code>org.belvafen.bus.core.services</code>, read once from the extension registry.
 */
public class ServicesManager {

	public static final String EXTENSION_POINT_ID = CorePlugin.PLUGIN_ID + ".services";

	private static ServicesManager instance;

	/**
	 * LinkedHashMap keeps registry order, so getAllType and getAllServices iterate in the order
	 * the contributions were read.
	 */
	private final Map<String, Type> types = new LinkedHashMap<String, Type>();

	private final Map<String, Service> services = new LinkedHashMap<String, Service>();

	/**
	 * For service "s", an input named "file" gets the id "s.in.file" and its output gets "s.out".
	 */
	private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();

	private ServicesManager() {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
				EXTENSION_POINT_ID);
		// types of all contributors first: a service may use a type declared by another plug-in
		for (IConfigurationElement element : elements) {
			if ("type".equals(element.getName()) && isNew(types, element.getAttribute("id"), "type")) {
				types.put(element.getAttribute("id"), new Type(element.getAttribute("id"), text(element, "name"),
						text(element, "category"), element.getAttribute("parent")));
			}
		}
		for (IConfigurationElement element : elements) {
			String id = element.getAttribute("id");
			if (!"service".equals(element.getName()) || !isNew(services, id, "service"))
				continue;
			String typeId = text(element, "type");
			// An unknown or absent type id (absent reads as "") gets a Type whose id and name are
			// both that id.
			if (!types.containsKey(typeId))
				types.put(typeId, new Type(typeId, typeId, "Other", null));
			List<String> in = new ArrayList<String>();
			String out = null;
			for (IConfigurationElement child : element.getChildren()) {
				// Any child not named "in" is treated as output, so a second one also maps to
				// "s.out" and is skipped as a duplicate.
				boolean input = "in".equals(child.getName());
				String parameterId = input ? id + ".in." + text(child, "name") : id + ".out";
				if (!isNew(parameters, parameterId, "parameter"))
					continue;
				parameters.put(parameterId, new Parameter(parameterId, text(child, "name"), text(child, "kind"),
						text(child, "description")));
				if (input)
					in.add(parameterId);
				else
					out = parameterId;
			}
			// The input list is wrapped so that callers of getIdParameterIn cannot change it.
			services.put(id, new Service(id, text(element, "name"), typeId, Collections.unmodifiableList(in), out,
					Boolean.parseBoolean(element.getAttribute("basic")), element));
		}
	}

	/**
	 * Returns true for an unseen id; for a seen id it logs a warning and returns false, so callers
	 * skip the element.
	 */
	private static boolean isNew(Map<String, ?> map, String id, String kind) {
		if (!map.containsKey(id))
			return true;
		CorePlugin.log(ServicesManager.class, "Duplicate " + kind + " id '" + id + "': the first is kept",
				IStatus.WARNING);
		return false;
	}

	/**
	 * Maps an absent attribute to "" so that names, kinds and descriptions are never null.
	 */
	private static String text(IConfigurationElement element, String attribute) {
		String value = element.getAttribute(attribute);
		return value == null ? "" : value;
	}

	/**
	 * Synchronized so that concurrent first calls build the registry only once; contributions
	 * added later are not read.
	 */
	public static synchronized ServicesManager getInstance() {
		if (instance == null)
			instance = new ServicesManager();
		return instance;
	}

	/** Every service, keyed by its id. */
	public Map<String, Service> getAllServices() {
		return Collections.unmodifiableMap(services);
	}

	/** Every type, keyed by its id. */
	public Map<String, Type> getAllType() {
		return Collections.unmodifiableMap(types);
	}

	/**
	 * A new instance of the service, or null (logged) for an unknown id or a failed instantiation.
	 */
	public IService getService(String id) {
		Service service = services.get(id);
		// A null or unknown id is logged and returns null instead of throwing.
		if (service == null) {
			CorePlugin.log(ServicesManager.class, "Unknown service '" + id + "'", IStatus.ERROR);
			return null;
		}
		return service.getClass_();
	}

	public Service serviceId2Service(String id) {
		return services.get(id);
	}

	public Type typeId2Type(String typeId) {
		return types.get(typeId);
	}

	public Parameter parameterId2Parameter(String id) {
		return parameters.get(id);
	}

	/**
	 * The services of <code>from</code> whose type has the given name or id.
	 */
	public Map<String, Service> getServicesPerType(String type, Map<String, Service> from) {
		Map<String, Service> result = new LinkedHashMap<String, Service>();
		for (Map.Entry<String, Service> entry : from.entrySet()) {
			Type serviceType = typeId2Type(entry.getValue().getIdType());
			// For services of this manager the lookup never returns null, because the constructor
			// adds a placeholder for every missing type.
			if (type.equals(serviceType.getNameType()) || type.equals(serviceType.getIdType()))
				result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	public static boolean isBasicService(String id) {
		// An unknown id gives false.
		Service service = getInstance().services.get(id);
		return service != null && service.isBasic();
	}
}
