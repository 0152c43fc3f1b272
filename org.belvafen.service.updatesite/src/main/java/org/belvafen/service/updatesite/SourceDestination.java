package org.belvafen.service.updatesite;

/**
 * A feature or plug-in: its name, where it comes from and the folder it goes to.
 */
public class SourceDestination
{
	/** The state before autoState has looked at the entry. */
	public static final int UNKNOWN = 0;

	/** The source does not exist. */
	public static final int MISSING = 1;

	/** The destination already holds the entry. */
	public static final int INSTALLED = 2;

	/** The entry will be copied to its destination. */
	public static final int TO_INSTALL = 3;

	private String name;

	private String source;

	private String destination;

	private int state = UNKNOWN;

	/**
	 * @param name the name of the feature or plug-in (e.g. "org.foo_1.0.0" or "org.foo_1.0.0.jar")
	 * @param source the path of the feature or plug-in
	 * @param destinationDir the folder it is copied to
	 */
	public SourceDestination(String name, String source, String destinationDir)
	{
		this.name = name;
		this.source = source;
		this.destination = destinationDir;
	}

	public String getName()
	{
		return name;
	}

	public String getSource()
	{
		return source;
	}

	public String getDestination()
	{
		return destination;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}
}
