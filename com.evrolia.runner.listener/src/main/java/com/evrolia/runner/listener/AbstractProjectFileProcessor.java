/*
 * Brings a folder into the Eclipse workspace as a project and reports failures to the user. It
 * loads the folder's .project description, opens a project the workspace already knows, and shows
 * error dialogs. Dialogs are posted to the UI thread with asyncExec, so these helpers can be
 * called from a background job without waiting on the display. A failed open is logged, shown to
 * the user and returned as null, which subclasses pass on as "could not open".
 */
package com.evrolia.runner.listener;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractProjectFileProcessor implements IProjectFileProcessor {

	private final Logger logger = Logger.getLogger(AbstractProjectFileProcessor.class);

	/**
	 * Returns at once and the dialog appears later on the UI thread, with no parent shell, so
	 * callers must not rely on the user having seen it.
	 */
	protected void showErrorMessage(final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(null, title, message);
			}
		});
	}

	/**
	 * Precondition: projectFolder must contain a readable .project file, otherwise
	 * loadProjectDescription throws CoreException to the caller.
	 */
	protected IProjectDescription getProjectDescription(File projectFolder) throws CoreException {
		IPath path = new Path(projectFolder.getAbsolutePath()).append(".project");
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		return workspace.loadProjectDescription(path);
	}

	/**
	 * Returns the same project when it is already open or opens cleanly, and null after a
	 * CoreException, which is logged and shown instead of rethrown.
	 */
	protected IProject openExistingProject(final IProject project, IProgressMonitor monitor) {
		if (project.isOpen()) {
			// nothing to do
			return project;
		}
		try {
			project.open(monitor);
		} catch (CoreException e) {
			// log the error and show it to the user
			final String projectName = project.getName();
			logger.warn("error opening project " + projectName, e);
			showErrorMessage("Could not open Project " + projectName,
					"Could not open Project " + projectName + "\r\n" + e.getMessage());
			return null;
		}
		return project;
	}

	/**
	 * Only reports the name clash; the caller must still stop and return null itself.
	 */
	protected void reportConflictingProjectInWorkspace(final String projectName) {
		showErrorMessage("Could not open project \"" + projectName + "\"", "Evrolia could not open the project \""
				+ projectName + "\"" +
				" because your workspace already contains a project with the same name.\n" + "\n"
				+ "Delete or rename the old project named \"" + projectName + "\" in the workspace.");
	}

}
