package com.evrolia.runner.listener;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Static registry of extensible {@link IProjectFileProcessor} implementations.
 */
public class ProjectFileProcessors {

	final static private Logger log = Logger.getLogger(ProjectFileProcessors.class);
	private static final String EXTENSION_POINT_ID = Activator.PLUGIN_ID + ".projectFileProcessor";
	
	static List<IProjectFileProcessor> availableProcessors = Lists.newArrayList();

	static {
      final IExtensionRegistry registry = Platform.getExtensionRegistry();
      final IConfigurationElement[] config =
              registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
      for (final IConfigurationElement e : config) {
          try {
              final Object o =
                      e.createExecutableExtension("class");
              if (o instanceof IProjectFileProcessor) {
                  availableProcessors.add((IProjectFileProcessor) o);
              }
          } catch (final CoreException ex) {
              log.error(ex);
          }
      }
  }

	/**
	 * Detect the correct IProjectFileProcessor for the projectFile
	 * @param projectFile
	 *            the projectFile to inspect
	 * @param monitor 
	 * @return the project opened by the first IProjectFileProcessor that can open it, or null
	 */
	public static IProject openProject(File projectFile, IProgressMonitor monitor) {
		for (IProjectFileProcessor p : availableProcessors) {
			if (p.canOpenProject(projectFile)) {
				return p.openProject(projectFile, monitor);
			}
		}
		return null;
	}
}
