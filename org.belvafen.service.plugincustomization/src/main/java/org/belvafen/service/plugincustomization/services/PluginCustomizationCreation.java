/*
 * Bus service that builds a plug-in customization file from an Eclipse preferences file. It reads
 * two String paths from the parameter map, gives them to TransformEpf and logs the outcome. It
 * returns null in every case, so callers learn of success only from the log.
 */
package org.belvafen.service.plugincustomization.services;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.bus.core.IService;
import org.belvafen.service.plugincustomization.Activator;
import org.belvafen.service.plugincustomization.epf.TransformEpf;

/**
 * Service to create a plug-in customization from Epf.
 */
public class PluginCustomizationCreation implements IService
{

	/**
	 * Default Constructor
	 */
	public PluginCustomizationCreation()
	{

	}

	/* (non-Javadoc)
	 * @see org.belvafen.bus.core.IService#serviceRun(java.util.Map)
	 */
	public Object serviceRun(Map<String, Object> parameters)
	{
		TransformEpf transformEpf = null;
		String pathPCI = "";
		String pathEPF = "";
		boolean isCreatePci = false;

		// With a null map, nothing is transformed.
		if (parameters == null)
		{
			Activator.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.number"),
					IStatus.ERROR);
			return null;
		}

		// A missing key or a value that is not a String is logged, but the path stays "" and the
		// code goes on. TransformEpf then rejects the empty path, so no file is written.
		if (parameters.containsKey("PluginCustomizationPath"))
		{
			if (parameters.get("PluginCustomizationPath") instanceof String)
			{
				pathPCI = (String) parameters.get("PluginCustomizationPath");
			}
			else
			{
				Activator
						.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.PCIpath.type"),
								IStatus.ERROR);
			}
		}
		else
		{
			Activator.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.PCIpath"),
					IStatus.ERROR);
		}

		if (parameters.containsKey("EclipsePreferencesPath"))
		{
			if (parameters.get("EclipsePreferencesPath") instanceof String)
			{
				pathEPF = (String) parameters.get("EclipsePreferencesPath");
			}
			else
			{
				Activator.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.EPFpath.type"),
						IStatus.ERROR);
			}
		}
		else
		{
			Activator.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.EPFpath"),
					IStatus.ERROR);
		}

		//perform the creation of plug-in customization
		transformEpf = new TransformEpf(pathEPF, pathPCI);
		// TransformEpf checks that the .epf file exists and that the target's folder exists, and
		// asks before overwriting an existing target. It then writes a header and each
		// "/instance/" line with that prefix removed, so "/instance/org.x/k=v" becomes
		// "org.x/k=v".
		isCreatePci = transformEpf.createPluginCustomization();

		// A refused overwrite also ends up in the error branch.
		if (isCreatePci)
			Activator.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.service.info.PCI") + " "
					+ pathPCI + " "
					+ Activator.getResourceString("PluginCustomizationCreation.log.parameter.service.info.EPF") + " "
					+ pathEPF, IStatus.INFO);
		else
		{
			Activator.log(Activator.getResourceString("PluginCustomizationCreation.log.parameter.service.error")
					+ pathPCI, IStatus.ERROR);
		}
		return null;
	}
}
