/*
 * Runs a template-creation service from a parameter map holding four string values. The template
 * name and project path build an InfosTemplateProject, which is then asked to write the template
 * XML and after that the zip archive. Each outcome is logged through Activator. A key that is
 * missing or not a String is logged as an error, its local stays an empty string, and checking
 * goes on, so one run reports every bad parameter. The method returns null on every path.
 */
package org.belvafen.service.projecttotemplate.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.bus.core.IService;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.infos.InfosTemplateProject;

public class CreateTemplate implements IService {
	
	/**
	 * This method defines the service behavior
	 * 
	 * @return <code>null</code>
	 */
	public Object serviceRun(Map<String, Object> parameters) {
		
		// Stays null unless both the template name and the project path are non-empty.
		InfosTemplateProject infosTemplateProject = null;
		String pathTemplateZip = "";
		String pathTemplateXml = "";
		String pathProject = "";
		String templateName = "";
		
		// A null map is the only case that returns before any parameter checks.
		if(parameters == null) {
			Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.number"), IStatus.ERROR);
			return null;
		}
		
		
		// The same pattern repeats for each key. A missing key and a value of the wrong type log
		// different messages, and in both cases the local keeps its empty default.
		if(parameters.containsKey("TemplateName")) {
			if(parameters.get("TemplateName") instanceof String) {
				templateName = (String) parameters.get("TemplateName");
			} else {
				Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.templateName.type"), IStatus.ERROR);
			}
		} else {
			Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.templateName"), IStatus.ERROR);
		}
		
		
		if(parameters.containsKey("PathTemplateXml")) {
			if(parameters.get("PathTemplateXml") instanceof String) {
				pathTemplateXml = (String) parameters.get("PathTemplateXml");
			} else {
				Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.pathxml.type"), IStatus.ERROR);
			}
		} else {
			Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.pathxml"), IStatus.ERROR);
		}
		
		if(parameters.containsKey("PathTemplateZip")) {
			if(parameters.get("PathTemplateZip") instanceof String) {
				pathTemplateZip = (String) parameters.get("PathTemplateZip");
			} else {
				Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.pathzip.type"), IStatus.ERROR);
			}
		} else {
			Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.pathzip"), IStatus.ERROR);
		}
		
		if(parameters.containsKey("PathProject")) {
			if(parameters.get("PathProject") instanceof String) {
				pathProject = (String) parameters.get("PathProject");
			} else {
				Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.pathproject.type"), IStatus.ERROR);
			}
		} else {
			Activator.log(Activator.getResourceString("CreateTemplate.log.parameter.error.pathproject"), IStatus.ERROR);
		}
		
		// Needs only the name and project path; the two output paths are checked in the next
		// condition.
		if(!templateName.equals("") && !pathProject.equals("")) {
			infosTemplateProject = new InfosTemplateProject(templateName, pathProject);
		}

		// For example, if all four keys are present but PathTemplateZip holds an Integer, the type
		// error is logged, pathTemplateZip stays empty, and control reaches the else branch below.
		if(infosTemplateProject != null && !pathTemplateZip.equals("") && !pathTemplateXml.equals("") && !pathProject.equals("")) {
			boolean createXml = false;
			boolean createZip = false;
			
			// Gets both output paths; its boolean result only chooses between the info and error
			// messages.
			createXml = infosTemplateProject.createTemplateProject(pathTemplateXml, pathTemplateZip);
			
			if(createXml) {
				Activator.log(Activator.getResourceString("CreateTemplate.log.service.info.xmlcreation") + " " + pathProject + " " + Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateXml, IStatus.INFO);
			} else {
				Activator.log(Activator.getResourceString("CreateTemplate.log.service.error.xmlcreation") + " " + pathProject + " " + Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateXml, IStatus.ERROR);
			}
			
			// Runs whatever createXml returned, so a zip is still attempted after the XML step
			// fails.
			createZip = infosTemplateProject.createZipFile(pathProject, pathTemplateZip);
			
			if(createZip) {
				Activator.log(Activator.getResourceString("CreateTemplate.log.service.info.zipcreation") + " " + pathProject + " " + Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateZip, IStatus.INFO);
			} else {
				Activator.log(Activator.getResourceString("CreateTemplate.log.service.error.zipcreation") + " " + pathProject + " " + Activator.getResourceString("CreateTemplate.log.service.in") + " " + pathTemplateZip, IStatus.ERROR);
			}
			
		} else {
			// One summary error naming the project path, which is empty when that parameter was
			// missing or of the wrong type.
			Activator.log(Activator.getResourceString("CreateTemplate.log.service.error") + " " + pathProject, IStatus.ERROR);
		}		
		
		// Callers get no result object, so success or failure shows only in the log.
		return null;
	}
}
