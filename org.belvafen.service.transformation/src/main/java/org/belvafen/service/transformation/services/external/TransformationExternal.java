package org.belvafen.service.transformation.services.external;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.belvafen.externalbus.core.CorePlugin;
import org.belvafen.externalbus.core.IExternalService;
import org.belvafen.service.transformation.Transformation;
import org.w3c.dom.Element;

/**
 * The Transformation external service
 */
public class TransformationExternal implements IExternalService
{
    private static int currentNumber = 0;

    private IProject project;

    /**
     * Name of the workspace project whose folder receives the written input files and the
     * "result.xmi" output.
     */
    private static final String PROJECT_WORKSPACE = "HttpServerWorkspace";

    /**
     * Build an empty instance
     */
    public TransformationExternal()
    {
        // Do nothing
    }

    /**
     * Expects "models" as colon-separated key:parameterName pairs, where each parameterName names
     * another entry holding a DOM Element. "TransformationType" (String) is required and "output"
     * (String) is optional. Returns the result file path on success, "" when any parameter is
     * rejected or an input model cannot be written, and null when params is null.
     */
    public Object externalServiceRun(Map<String, Object> params)
    {
        String outModelName = "";
        String pathReturn = "";
        String transfoType = "";
        String outParamName = "";

        // get the current directory
        String currentDirectory = "";
        currentNumber++;
        try
        {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            project = root.getProject(PROJECT_WORKSPACE);
            if (!project.exists())
                project.create(null);
            // If the project cannot be opened, currentDirectory stays "" and isInsideDirectory
            // falls back to the file-system root as its base.
            project.open(null);
            currentDirectory = project.getLocation().toOSString();
        }
        catch (CoreException e)
        {
            CorePlugin.log(e);
        }

        boolean paramRejected = false;

        Map<String, Element> inModels = new HashMap<String, Element>();
        Map<String, String> inModelNames = new HashMap<String, String>();

        boolean xmlModel = false;

        if (params == null)
        {
            CorePlugin.log(getClass(), "Parameters list is null. It must have exactly 7 parameters",
                IStatus.ERROR);
            paramRejected = true;
            return null;
        }
        else
        {
            // get the model keys and the names of their parameters
            if (params.containsKey("models"))
            {
                // Tokens are read in pairs, e.g. "a:in1:b:in2" gives {a=in1, b=in2}. A repeated
                // key keeps its last pair; a last key without its name gets "", rejected below.
                StringTokenizer st = new StringTokenizer((String) params.get("models"), ":", false);
                while (st.hasMoreTokens())
                {
                    String key = st.nextToken();
                    String paramName = st.hasMoreTokens() ? st.nextToken() : "";
                    inModelNames.put(key, paramName);
                }
            }

            for (String id : inModelNames.keySet())
            {
                String paramName = inModelNames.get(id);

                // Rejects ids that resolve outside the project folder. For example, id
                // "../other/m" canonicalises to a sibling folder and is refused.
                if (!isInsideDirectory(currentDirectory, currentDirectory + File.separator + id + ".xml"))
                {
                    CorePlugin.log(getClass(), "The model id '" + id
                        + "' must designate a file inside the workspace project", IStatus.ERROR);
                    paramRejected = true;
                }
                else if (params.containsKey(paramName))
                {
                    // The value must be a DOM Element, because it is serialised to <id>.xml below.
                    if (params.get(paramName) instanceof Element)
                    {
                        inModels.put(id, (Element) params.get(paramName));
                    }
                    else
                    {
                        CorePlugin.log(getClass(), "The '" + paramName
                            + "' parameter must be an Element", IStatus.ERROR);
                        paramRejected = true;
                    }
                }
                else
                {
                    CorePlugin.log(getClass(),
                        "Parameters number is not correct. It must have the parameter : '" + paramName
                            + "'", IStatus.ERROR);
                    paramRejected = true;
                }
            }

            // When "output" is absent, outParamName stays "" and is still used as a key in
            // inModelsPath.
            if (params.containsKey("output"))
            {
                if (params.get("output") instanceof String)
                {

                    outParamName = (String) params.get("output");
                }
                else
                {
                    CorePlugin.log(getClass(), "The 'output' parameter must be a String",
                        IStatus.ERROR);
                    paramRejected = true;
                }
            }

            if (params.containsKey("TransformationType"))
            {
                if (params.get("TransformationType") instanceof String)
                {
                    transfoType = (String) params.get("TransformationType");
                }
                else
                {
                    CorePlugin.log(getClass(), "The 'TransformationType' parameter must be a String",
                        IStatus.ERROR);
                    paramRejected = true;
                }
            }
            else
            {
                CorePlugin.log(getClass(),
                    "Parameters number is not correct. It must have the parameter : "
                        + "'TransformationType'", IStatus.ERROR);
                paramRejected = true;
            }
        }

        // Every parameter is checked before this point, so a single call logs all problems before
        // it gives up.
        if (!paramRejected)
        {
            CorePlugin.log(getClass(),
                "All parameters are given to the WebImportAction. Launch Service.", IStatus.INFO);

            // the output file
            outModelName = "result.xmi";
            String inModelPath = "";

            Map<String, String> inModelsPath = new HashMap<String, String>();
            // This map holds two kinds of entries. The output path maps to the result file name,
            // and each input id maps to its written file path. An input id equal to the output
            // string replaces that entry.
            inModelsPath.put(outParamName, outModelName);

            try
            {
                // xmlModel keeps the result for the last model visited, and HashMap iteration
                // order is unspecified.
                for (String id : inModels.keySet())
                {
                    // memorise input model path
                    inModelPath = currentDirectory + File.separator + id + ".xml";
                    Element element = inModels.get(id);
                    xmlModel = isXmlModel(element);

                    inModelsPath.put(id, inModelPath);
                    TransformerFactory transFactory = TransformerFactory.newInstance();
                    Transformer transformer = transFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    // Indent width of 3 spaces. The property name lies in Xalan's namespace.
                    transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3");
                    // create file
                    transformer.transform(new DOMSource(element), new StreamResult(inModelPath));
                }
            }
            catch (Exception e)
            {
                // An input model that cannot be written stops the service: no transformation
                // runs and no result path is returned.
                CorePlugin.log(e);
                return pathReturn;
            }

            new Transformation(transfoType, inModelsPath, project.getFullPath(), xmlModel, null);

            // remove the last written input file
            if (!inModelPath.equals("") && new File(inModelPath).exists())
            {
                new File(inModelPath).delete();
            }

            // Built from the fixed name. Whether the file exists is not checked here.
            pathReturn = currentDirectory + File.separator + outModelName;
        }
        else
        {
            String message = "All parameters were not given to the WebImportAction. "
                + "External Service is not Launched.";
            CorePlugin.log(getClass(), message, IStatus.ERROR);

            try
            {
                // The project is closed only on this rejection path.
                project.close(null);
            }
            catch (CoreException e)
            {
                CorePlugin.log(e);
            }
        }

        return pathReturn;
    }

    private static boolean isInsideDirectory(String directory, String filePath)
    {
        try
        {
            // True when filePath, once canonicalised, has directory as a strict ancestor.
            // Canonical forms resolve "..", so "dir/../x.xml" is compared as "x.xml" beside dir.
            // An empty directory means the file-system root.
            File base = new File(directory.length() == 0 ? File.separator : directory).getCanonicalFile();
            File file = new File(filePath).getCanonicalFile();
            // The walk starts at the file's parent, so the base directory itself never counts as
            // inside.
            for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile())
            {
                if (parent.equals(base))
                {
                    return true;
                }
            }
            return false;
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Returns true if the given node is not an XMI Model, else false. A XMI Model has its top element
     * with an "xmi:version" attribute.
     * 
     * @param node the top element of a model
     * 
     * @return true if the given node is an XML Model.
     */
    private boolean isXmlModel(Element node)
    {
        boolean toReturn = false;
        if (!node.hasAttribute("xmi:version"))
        {
            toReturn = true;
        }
        return toReturn;
    }
}
