/*
 * Holds one category definition of site.xml as three mutable strings (name, label and
 * description), all set by the constructor and each replaceable through its setter.
 */
package org.belvafen.service.updatesite;

/**
 * A category-def entry of site.xml.
 */
public class InfoCategorySite
{
	private String name;

	private String label;

	private String description;

	public InfoCategorySite(String name, String label, String description)
	{
		this.name = name;
		this.label = label;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
