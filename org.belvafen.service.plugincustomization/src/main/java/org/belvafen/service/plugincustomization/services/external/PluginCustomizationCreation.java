/*
 * External bus version of the plug-in customization service. It checks the parameters and
 * transforms the files in the same way as the internal service, but logs through CorePlugin with
 * this class as the source. It returns an empty string once a map has been handled, whatever the
 * outcome, and null only when the map is null.
 */
package org.belvafen.service.plugincustomization.services.external;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.externalbus.core.CorePlugin;
import org.belvafen.externalbus.core.IExternalService;
import org.belvafen.service.plugincustomization.Activator;
import org.belvafen.service.plugincustomization.epf.TransformEpf;

/**
 * Service to create a plug-in customization from EPF.
 */
public class PluginCustomizationCreation implements IExternalService
{

	/**
	 * Default Constructor
	 */
	public PluginCustomizationCreation()
	{

	}

	/**
	 * 
	 * @see org.belvafen.externalbus.core.IExternalService#externalServiceRun(java.util.Map)
	 */
	public Object externalServiceRun(Map<String, Object> parameters)
	{
		TransformEpf transformEpf = null;
		String pathPCI = "";
		String pathEPF = "";
		boolean isCreatePci = false;

		// A null map returns null, unlike the "" returned on every other path.
		if (parameters == null)
		{
			CorePlugin.log(getClass(), Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.number"),
					IStatus.ERROR);
			return null;
		}

		// A wrong or missing value leaves pathPCI as "", which TransformEpf rejects later; the
		// error is only logged here.
		if (parameters.containsKey("PluginCustomizationPath"))
		{
			if (parameters.get("PluginCustomizationPath") instanceof String)
			{
				pathPCI = (String) parameters.get("PluginCustomizationPath");
			}
			else
			{
				CorePlugin.log(getClass(), Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.PCIpath.type"), IStatus.ERROR);
			}
		}
		else
		{
			CorePlugin.log(getClass(), Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.PCIpath"), IStatus.ERROR);
		}

		// The same rules as for the customization path apply to the preferences path.
		if (parameters.containsKey("EclipsePreferencesPath"))
		{
			if (parameters.get("EclipsePreferencesPath") instanceof String)
			{
				pathEPF = (String) parameters.get("EclipsePreferencesPath");
			}
			else
			{
				CorePlugin.log(getClass(), Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.EPFpath.type"), IStatus.ERROR);
			}
		}
		else
		{
			CorePlugin.log(getClass(), 
					Activator.getResourceString("PluginCustomizationCreation.log.parameter.error.EPFpath"),
					IStatus.ERROR);
		}

		//perform the creation of plug-in customization
		transformEpf = new TransformEpf(pathEPF, pathPCI);
		// Both paths are checked again inside TransformEpf, which can show an overwrite question
		// dialog, so this call needs a UI thread.
		isCreatePci = transformEpf.createPluginCustomization();

		// Success or failure changes only which message is logged.
		if (isCreatePci)
			CorePlugin.log(getClass(),Activator.getResourceString("PluginCustomizationCreation.log.parameter.service.info.PCI") + " "
					+ pathPCI + " "
					+ Activator.getResourceString("PluginCustomizationCreation.log.parameter.service.info.EPF") + " "
					+ pathEPF, IStatus.INFO);
		else
		{
			CorePlugin.log(getClass(), 
					Activator.getResourceString("PluginCustomizationCreation.log.parameter.service.error") + pathPCI,
					IStatus.ERROR);
		}
		// The empty string is returned even when creation failed.
		return "";
	}

}
