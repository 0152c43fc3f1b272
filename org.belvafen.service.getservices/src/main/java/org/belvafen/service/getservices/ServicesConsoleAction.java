/*
 * Menu action that finds the console service on the bus by its id and runs it with an empty
 * parameter map. When no service is registered under that id, it logs an error and shows an error
 * dialog instead. The selection, init and dispose callbacks do nothing.
 */
package org.belvafen.service.getservices;

import java.util.HashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.ServicesManager;

/**
 * Menu action Belvafen &gt; Services console: runs the console service of the bus.
 */
public class ServicesConsoleAction implements IWorkbenchWindowActionDelegate
{

    public void run(IAction action)
    {
        IService console = ServicesManager.getInstance().getService("org.belvafen.service.getservices.console");
        if (console == null)
        {
            CorePlugin.log(getClass(), "The services console is not available", IStatus.ERROR);
            // MessageDialog accepts a null parent shell.
            MessageDialog.openError(null, "Services console", "The services console is not available");
            return;
        }
        console.serviceRun(new HashMap<String, Object>());
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    public void init(IWorkbenchWindow window)
    {
    }

    public void dispose()
    {
    }

}
