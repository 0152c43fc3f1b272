package org.belvafen.service.transformation;

import java.util.HashMap;
import java.util.Map;

import org.belvafen.bus.core.ServicesManager;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The transformations declared in the bus extension point: the types whose parent is the import or the
 * export type. Read once; the maps are not changed afterwards.
 */
public class TransformationHelper
{
    private static TransformationHelper instance;

    private final Map<String, TransformationInfo> infosById = new HashMap<String, TransformationInfo>();

    private final Map<String, TransformationInfo> infosByName = new HashMap<String, TransformationInfo>();

    private TransformationHelper()
    {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
            ServicesManager.EXTENSION_POINT_ID))
        {
            String parent = element.getAttribute("parent");
            if ("type".equals(element.getName())
                && ("org.belvafen.service.import".equals(parent) || "org.belvafen.service.export".equals(parent)))
            {
                // as the bus registry does, the first declaration of an id is kept
                TransformationInfo info = new TransformationInfo(element);
                if (infosById.putIfAbsent(info.getId(), info) == null)
                    infosByName.putIfAbsent(info.getName(), info);
            }
        }
    }

    public static synchronized TransformationHelper getInstance()
    {
        if (instance == null)
            instance = new TransformationHelper();
        return instance;
    }

    public TransformationInfo getTransfoInfoByName(String name)
    {
        return infosByName.get(name);
    }

    public TransformationInfo getTransfoInfoById(String id)
    {
        return infosById.get(id);
    }
}
