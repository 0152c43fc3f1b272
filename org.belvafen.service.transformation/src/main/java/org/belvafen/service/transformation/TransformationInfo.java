package org.belvafen.service.transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A transformation as its bus type declares it in a plugin.xml: id and name of the type, the metamodel
 * name, the encoding and the ordered input and output model parameters.
 */
public class TransformationInfo
{
    private final String id;

    private final String name;

    private final String metamodelName;

    private final String encoding;

    private final List<String> listInParams = new ArrayList<String>();

    private final List<String> listOutParams = new ArrayList<String>();

    /**
     * Metamodel files given by the user, per metamodel name
     */
    private final Map<String, File> metamodelFiles = new ConcurrentHashMap<String, File>();

    /**
     * @param type the &lt;type&gt; element of the bus extension point
     */
    public TransformationInfo(IConfigurationElement type)
    {
        id = type.getAttribute("id");
        name = type.getAttribute("name");
        metamodelName = type.getAttribute("metamodel");
        encoding = type.getAttribute("encoding") == null ? "UTF-8" : type.getAttribute("encoding");
        for (IConfigurationElement param : type.getChildren("in"))
            listInParams.add(param.getAttribute("name"));
        for (IConfigurationElement param : type.getChildren("out"))
            listOutParams.add(param.getAttribute("name"));
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getMetamodelName()
    {
        return metamodelName;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public List<String> getListInParams()
    {
        return listInParams;
    }

    public List<String> getListOutParams()
    {
        return listOutParams;
    }

    /**
     * @return the input metamodels the user must give as files: the declarations name none
     */
    public List<String> getMissingInMetamodelName()
    {
        return Collections.emptyList();
    }

    /**
     * @return the output metamodels the user must give as files: the declarations name none
     */
    public List<String> getMissingOutMetamodelName()
    {
        return Collections.emptyList();
    }

    public void setMetamodelFile(String metamodelName, File file)
    {
        metamodelFiles.put(metamodelName, file);
    }
}
