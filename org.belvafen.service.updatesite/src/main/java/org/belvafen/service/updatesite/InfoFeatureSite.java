package org.belvafen.service.updatesite;

/**
 * A feature entry of site.xml: its url, id and version, its category and its environment.
 */
public class InfoFeatureSite
{
	private String url;

	private String version;

	private String id;

	/** "false" leaves the patch attribute out of site.xml. */
	private String patch = "false"; //$NON-NLS-1$

	private String os = ""; //$NON-NLS-1$

	private String ws = ""; //$NON-NLS-1$

	private String nl = ""; //$NON-NLS-1$

	private String arch = ""; //$NON-NLS-1$

	/** The name of the category, "" for none. */
	private String category = ""; //$NON-NLS-1$

	public InfoFeatureSite(String url, String version, String id)
	{
		this.url = url;
		this.version = version;
		this.id = id;
	}

	public String getURL()
	{
		return url;
	}

	public String getVersion()
	{
		return version;
	}

	public String getId()
	{
		return id;
	}

	public String getPatch()
	{
		return patch;
	}

	public void setPatch(String patch)
	{
		this.patch = patch;
	}

	public String getOs()
	{
		return os;
	}

	public void setOs(String os)
	{
		this.os = os;
	}

	public String getWs()
	{
		return ws;
	}

	public void setWs(String ws)
	{
		this.ws = ws;
	}

	public String getNl()
	{
		return nl;
	}

	public void setNl(String nl)
	{
		this.nl = nl;
	}

	public String getArch()
	{
		return arch;
	}

	public void setArch(String arch)
	{
		this.arch = arch;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}
}
