package org.belvafen.bus.core.parameter;

/**
 * An input or output parameter of a bus service.
 */
public class Parameter {

	private final String idParam;

	private final String nameParam;

	private final String kindParam;

	private final String descriptionParam;

	public Parameter(String idParam, String nameParam, String kindParam, String descriptionParam) {
		this.idParam = idParam;
		this.nameParam = nameParam;
		this.kindParam = kindParam;
		this.descriptionParam = descriptionParam;
	}

	public String getIdParam() {
		return idParam;
	}

	/** The key under which the service reads the value. */
	public String getNameParam() {
		return nameParam;
	}

	/** "String", "IPath", "EObject" or free text. */
	public String getKindParam() {
		return kindParam;
	}

	public String getDescriptionParam() {
		return descriptionParam;
	}
}
