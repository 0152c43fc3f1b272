package org.belvafen.service.writeemfxmi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.belvafen.modeler.diagrams.model.Diagrams;

/**
 * A manager that provide model access.
 */
public class WriteModelManager
{

    /**
     * Set once and kept; later calls with another path still return this resource.
     */
    private Resource resource = null;

    private EObject model = null;

    private AdapterFactory adapterFactory;

    /**
     * Return the resource of this manager, loading it from the given platform path on first call
     * @param filePath is the path to the model resource to load
     */
    public Resource getResource(IPath filePath)
    {
        // Only the first call uses the path. Each first call builds a fresh resource set, so
        // different managers never share one.
        if (resource == null)
        {
            ResourceSet resSet = getResourceSet();
            resource =
                    resSet.getResource(URI.createPlatformResourceURI(filePath.toString(), false), true);
        }
        return resource;
    }

    /**
     * Create the resource of this manager at the given platform path if none exists yet
     * @param filePath is the path to the model resource to create
     */
    private Resource createResource(IPath filePath)
    {
        // Does nothing if a resource is already held, whether it was created or loaded.
        if (resource == null)
        {
            ResourceSet resSet = getResourceSet();
            resource = resSet.createResource(URI.createPlatformResourceURI(filePath.toString(), false));
        }
        return resource;
    }

    /**
     * Create a new ResourceSet
     */
    private ResourceSet getResourceSet()
    {
        return new ResourceSetImpl();
    }

    /**
     * Create an empty resource at the given path; no model is created
     */
    public EObject createModel(IPath modelFilePath)
    {

        // Only the empty resource is set up; the caller always gets null, never a root object.
        createResource(modelFilePath);
        return null;

    }

    /**
     * Load the resource designated by the given path.
     * @throws IOException if any error occurs when laoding the resource
     */
    public void load(IPath modelFilePath)
        throws IOException
    {
        getResource(modelFilePath);

        // getResource already loads on demand, so this call acts on a resource that is already
        // loaded.
        resource.load(new HashMap());
    }

    /**
     * Reload the resource directly
     * @throws IOException
     */
    public void reload(IPath modelFilePath)
        throws IOException
    {
        // The held resource is unloaded and loaded again. The path matters only if no resource is
        // held yet.
        getResource(modelFilePath).unload();
        load(modelFilePath);
    }

    /**
     * Save the content of the model into a given path
     * @param modelFilePath
     * @throws IOException
     */
    public void save(IPath modelFilePath, EObject content)
        throws IOException
    {
        /**
         * Save content
         */
        ResourceSetImpl resourceSet = new ResourceSetImpl();
        // Each save uses its own resource set, apart from the held resource. The target and the
        // companion model below are file URIs.
        URI uri = URI.createFileURI(modelFilePath.toString());
        Resource diagramResource = resourceSet.createResource(uri);

        diagramResource.getContents().clear();
        // Adding content to this resource's contents detaches it from any resource that held it
        // before.
        diagramResource.getContents().add(0,
                content);

        /**
         * If it is a Diagrams model then save the diagramsResource.di and its parent model
         */
        if ("di".equals(modelFilePath.getFileExtension()) && content instanceof Diagrams){
            // The model file is the path minus its last extension; for example, "/p/m.uml.di"
            // gives "/p/m.uml".
            URI modeluri = URI.createFileURI(modelFilePath.removeFileExtension().toString());
            Resource modelResource = resourceSet.createResource(modeluri);

            if (content instanceof Diagrams){
                modelResource.getContents().add(0, ((Diagrams)content).getModel());
            }
        }
        
        // Every resource in the set is written, so a .di save writes both files.
        java.util.Iterator resourceToPersist = resourceSet.getResources().iterator();
        while (resourceToPersist.hasNext())
        {
            Resource currentResource = (Resource) resourceToPersist.next();
            currentResource.save(Collections.EMPTY_MAP);
        }
        
        
       
    }

    /**
     * Save the model into a new resource and change this model manager to point to this new
     * resource and model. The new mm established link with model and resource
     * @throws IOException if any error occurs when savind tyhe new Resource
     */
    public void saveAs(IPath savePath, EObject theModel)
        throws IOException
    {
        model = theModel;
        // If a resource is already held, savePath is ignored and the model goes to the held
        // resource.
        createResource(savePath);
        getResource(savePath);
        setModel();
        resource.save(new HashMap());
    }

    /**
     * Give the current manger model. This method return the model already set on this manager or,
     * if none is set, the first object in the resource.
     */
    public EObject getModel()
    {

        // Only the first root is cached; a model set earlier is never replaced from the resource.
        if (model == null && !resource.getContents().isEmpty())

            model = resource.getContents().get(0);
        return model;
    }

    public void setModel()
    {

        // Contents end up holding exactly the model, replacing all earlier roots.
        resource.getContents().clear();
        resource.getContents().add(model);

    }

    /**
     * Return a partial adapter factory for the project.
     * @return a <code>ReflectiveItemProviderAdapterFactory</code>, created on first call.
     */
    public AdapterFactory getAdapterFactory()
    {
        if (adapterFactory == null)
        {
            adapterFactory = new ReflectiveItemProviderAdapterFactory();

        }
        return adapterFactory;
    }
}
