package com.evrolia.runner.listener;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProjectFileProcessor {

	/**
	 * 
	 * @param projectFolder
	 *            the project folder to inspect
	 * @return true if the project can be opened with this processor
	 */
	public boolean canOpenProject(File projectFolder);

	/**
	 * Open an existing project.
	 * 
	 * @param projectFolder
	 *            the project folder to open
	 * @param monitor
	 *            the {@link IProgressMonitor} reporting the progress
	 * @return the opened project, or null if it could not be opened
	 */
	public IProject openProject(File projectFolder, IProgressMonitor monitor);

}
