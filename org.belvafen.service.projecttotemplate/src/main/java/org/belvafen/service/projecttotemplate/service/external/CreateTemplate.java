/*
 * Does the same template creation as the internal service of the same name, but as an external-bus
 * service. It reads TemplateName, PathTemplateXml, PathTemplateZip and PathProject from the map
 * and logs a separate error for each key that is missing or not a String. It then builds an
 * InfosTemplateProject and runs the XML step and then the zip step. Messages come from Activator's
 * resource strings but go out through CorePlugin.log, tagged with this class. It returns null only
 * for a null map and an empty string otherwise.
 */
package org.belvafen.service.projecttotemplate.service.external;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.externalbus.core.CorePlugin;
import org.belvafen.externalbus.core.IExternalService;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.infos.InfosTemplateProject;

/**
 * The external-bus counterpart of service.CreateTemplate; the two differ only in the log call used
 * and in the return value after the null-map check.
 */
public class CreateTemplate implements IExternalService {

	/**
	 * Create a template archive project
	 */
	public Object externalServiceRun(Map<String, Object> parameters) {

		// Built only when the name and project path are both non-empty, and used as the gate for
		// the creation steps.
		InfosTemplateProject infosTemplateProject = null;
		String pathTemplateZip = "";
		String pathTemplateXml = "";
		String pathProject = "";
		String templateName = "";

		// Returning null here and "" at the end lets a caller tell a null map apart from any other
		// outcome.
		if (parameters == null) {
			CorePlugin.log(this.getClass(), Activator.getResourceString("CreateTemplate.log.parameter.error.number"), //$NON-NLS-1$
					IStatus.ERROR);
			return null;
		}

		// A missing key and a value of the wrong type log different messages. Either way
		// templateName stays empty and the later checks skip creation.
		if (parameters.containsKey("TemplateName")) { //$NON-NLS-1$
			if (parameters.get("TemplateName") instanceof String) { //$NON-NLS-1$
				templateName = (String) parameters.get("TemplateName"); //$NON-NLS-1$
			} else {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.parameter.error.templateName.type"), IStatus.ERROR); //$NON-NLS-1$
			}
		} else {
			CorePlugin.log(this.getClass(), Activator.getResourceString("CreateTemplate.log.parameter.error.templateName"), //$NON-NLS-1$
					IStatus.ERROR);
		}

		if (parameters.containsKey("PathTemplateXml")) { //$NON-NLS-1$
			if (parameters.get("PathTemplateXml") instanceof String) { //$NON-NLS-1$
				pathTemplateXml = (String) parameters.get("PathTemplateXml"); //$NON-NLS-1$
			} else {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.parameter.error.pathxml.type"), IStatus.ERROR); //$NON-NLS-1$
			}
		} else {
			CorePlugin.log(this.getClass(), Activator.getResourceString("CreateTemplate.log.parameter.error.pathxml"), //$NON-NLS-1$
					IStatus.ERROR);
		}

		if (parameters.containsKey("PathTemplateZip")) { //$NON-NLS-1$
			if (parameters.get("PathTemplateZip") instanceof String) { //$NON-NLS-1$
				pathTemplateZip = (String) parameters.get("PathTemplateZip"); //$NON-NLS-1$
			} else {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.parameter.error.pathzip.type"), IStatus.ERROR); //$NON-NLS-1$
			}
		} else {
			CorePlugin.log(this.getClass(), Activator.getResourceString("CreateTemplate.log.parameter.error.pathzip"), //$NON-NLS-1$
					IStatus.ERROR);
		}

		// The project path is used twice: to build InfosTemplateProject and as the source passed
		// to createZipFile.
		if (parameters.containsKey("PathProject")) { //$NON-NLS-1$
			if (parameters.get("PathProject") instanceof String) { //$NON-NLS-1$
				pathProject = (String) parameters.get("PathProject"); //$NON-NLS-1$
			} else {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.parameter.error.pathproject.type"), IStatus.ERROR); //$NON-NLS-1$
			}
		} else {
			CorePlugin.log(this.getClass(), Activator.getResourceString("CreateTemplate.log.parameter.error.pathproject"), //$NON-NLS-1$
					IStatus.ERROR);
		}

		// For example, TemplateName "demo" with no PathProject key logs the missing-project error,
		// leaves infosTemplateProject null, and ends in the summary error at the bottom.
		if (!templateName.equals("") && !pathProject.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			infosTemplateProject = new InfosTemplateProject(templateName, pathProject);
		}

		if (infosTemplateProject != null && !pathTemplateZip.equals("") && !pathTemplateXml.equals("") //$NON-NLS-1$ //$NON-NLS-2$
				&& !pathProject.equals("")) { //$NON-NLS-1$
			boolean createXml = false;
			boolean createZip = false;

			// Its result only decides whether an info or an error message is logged; it does not
			// stop the zip step.
			createXml = infosTemplateProject.createTemplateProject(pathTemplateXml, pathTemplateZip);

			if (createXml) {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.service.info.xmlcreation") + " " + pathProject + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateXml, //$NON-NLS-1$ //$NON-NLS-2$
						IStatus.INFO);
			} else {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.service.error.xmlcreation") + " " + pathProject + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateXml, //$NON-NLS-1$ //$NON-NLS-2$
						IStatus.ERROR);
			}

			// Runs whatever createXml returned, so an archive can be produced even when the XML
			// step failed.
			createZip = infosTemplateProject.createZipFile(pathProject, pathTemplateZip);

			if (createZip) {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.service.info.zipcreation") + " " + pathProject + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateZip, //$NON-NLS-1$ //$NON-NLS-2$
						IStatus.INFO);
			} else {
				CorePlugin.log(this.getClass(), Activator
						.getResourceString("CreateTemplate.log.service.error.zipcreation") + " " + pathProject + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateZip, //$NON-NLS-1$ //$NON-NLS-2$
						IStatus.ERROR);
			}

		} else {
			// One summary line whose trailing project path may be empty if that parameter was
			// missing or of the wrong type.
			CorePlugin.log(this.getClass(), Activator.getResourceString("CreateTemplate.log.service.error") + " " //$NON-NLS-1$ //$NON-NLS-2$
					+ pathProject, IStatus.ERROR);
		}

		// The same empty string is returned whether the XML and zip steps succeeded or failed, so
		// callers must read the log to learn the result.
		return "";
	}
}
