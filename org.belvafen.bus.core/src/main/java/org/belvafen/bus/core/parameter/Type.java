package org.belvafen.bus.core.parameter;

/**
 * The type of a bus service, with its category (the ontology) and an optional parent type.
 */
public class Type {

	private final String idType;

	private final String nameType;

	private final String categoryType;

	private final String parentIdType;

	public Type(String idType, String nameType, String categoryType, String parentIdType) {
		this.idType = idType;
		this.nameType = nameType;
		this.categoryType = categoryType;
		this.parentIdType = parentIdType;
	}

	public String getIdType() {
		return idType;
	}

	public String getNameType() {
		return nameType;
	}

	public String getCategoryType() {
		return categoryType;
	}

	/** The id of the parent type, or null. */
	public String getParentIdType() {
		return parentIdType;
	}
}
