/*
 * Service that opens the preferences export wizard through CreateEpf and returns the file path the
 * user chose. When it gets a null map it returns an empty string and logs an error.
 */
package org.belvafen.service.plugincustomization.services;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.bus.core.IService;
import org.belvafen.service.plugincustomization.Activator;
import org.belvafen.service.plugincustomization.epf.CreateEpf;

/**
 * Service to create a Epf file.
 */
public class EclipsePreferencesCreation implements IService
{

	/**
	 * Default Constructor
	 */
	public EclipsePreferencesCreation()
	{

	}

	/* (non-Javadoc)
	 * @see org.belvafen.bus.core.IService#serviceRun(java.util.Map)
	 */
	public Object serviceRun(Map<String, Object> parameters)
	{
		String pathEPF = "";

		// Only the null check matters; the map's entries are never read.
		if (parameters != null)
		{
			CreateEpf creatEpf = new CreateEpf();
			pathEPF = creatEpf.runNew();

			// This info message is logged after runNew returns, whether or not a file was written.
			Activator.log(Activator.getResourceString("EclipsePreferencesCreation.log.epf.creation"), IStatus.INFO);
		}
		else
		{
			Activator.log(Activator.getResourceString("EclipsePreferencesCreation.log.epf.notcreation"), IStatus.ERROR);
		}

		return pathEPF;
	}

}
