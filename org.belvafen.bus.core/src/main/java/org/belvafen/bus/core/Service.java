package org.belvafen.bus.core;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;

/**
 * A service declared on the bus: its identity, its type and its parameters.
 */
public class Service {

	private final String id;

	private final String name;

	private final String idType;

	private final List<String> idParameterIn;

	private final String idParameterOut;

	private final boolean basic;

	private final IConfigurationElement element;

	Service(String id, String name, String idType, List<String> idParameterIn, String idParameterOut,
			boolean basic, IConfigurationElement element) {
		this.id = id;
		this.name = name;
		this.idType = idType;
		this.idParameterIn = idParameterIn;
		this.idParameterOut = idParameterOut;
		this.basic = basic;
		this.element = element;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIdType() {
		return idType;
	}

	/** The ids of the input parameters, in the declared order. */
	public List<String> getIdParameterIn() {
		return idParameterIn;
	}

	/** The id of the output parameter, or null when the service returns nothing. */
	public String getIdParameterOut() {
		return idParameterOut;
	}

	boolean isBasic() {
		return basic;
	}

	/**
	 * A new instance of the service's class, or null (logged) when it cannot be created.
	 */
	public IService getClass_() {
		try {
			return (IService) element.createExecutableExtension("class");
		} catch (CoreException | ClassCastException e) {
			CorePlugin.log(Service.class, "The service '" + id + "' cannot be created", IStatus.ERROR, e);
			return null;
		}
	}
}
