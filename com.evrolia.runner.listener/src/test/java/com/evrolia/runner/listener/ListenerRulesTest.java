/*
 * Checks two of the listener's argument rules outside the IDE: how a file argument is turned into
 * a File using the working directory, and which paths the Eclipse project processor agrees to
 * open. Each test works inside a fresh temporary folder, so nothing depends on files already on
 * the machine.
 */
package com.evrolia.runner.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the listener resolves its arguments by, without the IDE.
 */
public class ListenerRulesTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileIsResolvedAgainstTheWorkingDirectoryUnlessAbsolute() {
		final EvroliaListener listener = EvroliaListener.getInstance();
		final String workingDir = folder.getRoot().getPath();
		assertEquals(new File(workingDir, "src/top.vhd"), listener.getFile(workingDir, "src/top.vhd"));
		// An absolute path ignores the working directory and comes back as given.
		assertEquals(new File("/tmp/top.vhd"), listener.getFile(workingDir, "/tmp/top.vhd"));
	}

	@Test
	public void eclipseProcessorOpensOnlyFoldersWithADotProject() throws Exception {
		final EclipseProjectFileProcessor processor = new EclipseProjectFileProcessor();
		final File project = folder.newFolder("project");
		assertFalse(processor.canOpenProject(project));
		assertTrue(new File(project, ".project").createNewFile());
		assertTrue(processor.canOpenProject(project));
		// The .project file itself is refused; only the folder containing it is accepted.
		assertFalse(processor.canOpenProject(new File(project, ".project")));
	}
}
