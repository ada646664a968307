/*
 * Opens a folder holding an Eclipse .project file as a workspace project. A caller first checks
 * canOpenProject, then calls openProject, which reads the description and looks up its name in the
 * workspace root. It reuses a project of that name at the same location, refuses one at a
 * different location, and otherwise creates and opens a new one. Each failure shows a dialog and
 * yields null.
 */
package com.evrolia.runner.listener;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class EclipseProjectFileProcessor extends AbstractProjectFileProcessor {

	private final Logger logger = Logger.getLogger(EclipseProjectFileProcessor.class);

	/**
	 * Overwritten by each openProject call and returned at its end, so it holds the last project
	 * looked up.
	 */
	private IProject project;
	
	@Override
	public boolean canOpenProject(File projectFolder) {
		if (!projectFolder.isDirectory()) {
			return false;
		}
		return getProjectFile(projectFolder).exists();
	}

	private File getProjectFile(File projectFolder) {
		return new File(projectFolder.getPath() + File.separator + ".project");
	}

	@Override
	public IProject openProject(File projectFolder, IProgressMonitor monitor) {
		try {
			IProjectDescription projectDescription = getProjectDescription(projectFolder);
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectDescription.getName());
			if (project.exists()) {
				// A name match alone is not enough: a workspace project "chip" at another folder
				// is a different project, so the user is told and nothing is opened.
				if (!project.getLocationURI().equals(projectDescription.getLocationURI())) {
					reportConflictingProjectInWorkspace(project.getName());
					return null;
				}
				return openExistingProject(project, monitor);
			}
			// A newly created project starts closed, so it must be opened before it is returned.
			project.create(projectDescription, monitor);
			project.open(monitor);
		} catch (CoreException e) {
			showErrorMessage("Could not open project",
					"Evrolia could not open your project at " + projectFolder.getPath() + ".");
			logger.warn(e);
			return null;
		}
		return project;
	}

}
