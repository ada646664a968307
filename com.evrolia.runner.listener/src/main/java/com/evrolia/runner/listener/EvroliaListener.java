/*
 * Listens on a loopback TCP port for line-based commands and turns them into workbench actions.
 * start is called by the bundle activator; it checks the application ID, binds the server socket
 * and schedules a background job that serves one client at a time. A connection sends either one
 * handshake line, one window-title request, or key:value lines until the client closes its side.
 * The collected map drives processArguments, which can close the intro page, raise the window,
 * import a project through ProjectFileProcessors and open a file at a line. UI work is passed to
 * the display thread, and stop closes the socket to end the loop.
 */
package com.evrolia.runner.listener;

import com.evrolia.runner.EvroliaRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * This class keeps a {@link ServerSocket} open for listening to requests to Evrolia. This is the listener implementation
 */
public class EvroliaListener implements IStartup {
	
	final static private Logger log = Logger.getLogger(EvroliaListener.class);
	/**
	 * Single shared instance; the activator uses it for both start and stop.
	 */
	private final static EvroliaListener instance = new EvroliaListener();
	/**
	 * Shared between the listener job thread, which accepts on it, and stop, which closes it and
	 * sets it to null.
	 */
	private ServerSocket serverSocket;
	
	public static EvroliaListener getInstance() {
		return instance;
	}

	/**
	 * Does nothing; listening starts from the bundle activator, not from the workbench startup
	 * hook.
	 */
	@Override
	public void earlyStartup() {
	}
	/**
	 * Stays null when start returns early or binding fails; stop checks for that.
	 */
	private Job listenerJob = null;

	/**
	 * Creates a server socket listening on the EvroliaRunner port for sending/receiving commands from other applications (e.g. EvroliaRunner)
	 */
	public void start() {
		// only listen when running as the Evrolia runner application
		if (!EvroliaRunner.APPLICATION_ID.equals(getApplicationID())) {
			// Outside the runner application no socket is bound and no job is scheduled.
			return;
		}
		try {
			// Binding to InetAddress.getByName(null) uses the loopback address, so only local
			// clients can connect. A backlog of 0 asks for the default queue length, and a port
			// already in use throws IOException, handled below.
			serverSocket = new ServerSocket(EvroliaRunner.getPortNumber(), 0, InetAddress.getByName(null));
			listenerJob = new Job("Evrolia Runner listener") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					Socket clientSocket = null;
					try {
						log.info("Started Evrolia runner server on port" + EvroliaRunner.getPortNumber());
						// Cancellation is checked only between connections; while accept is
						// blocked, only closing the socket in stop wakes this thread.
						while (!monitor.isCanceled()) {
							// Clients are served one after another on this thread, so a slow
							// client holds up the next.
							clientSocket = serverSocket.accept();
							try {
								BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(),
										"UTF-8"));
								OutputStreamWriter out = new OutputStreamWriter(clientSocket.getOutputStream(),"UTF-8");
								String input;
								Map<String, String> arguments = new HashMap<String, String>();

								// readLine returns null when the client closes its output, which
								// ends a key:value command.
								while ((input = in.readLine()) != null) {
									// The handshake counts only as the first line; after a
									// key:value line the same text goes through the key:value
									// parsing below.
									if (arguments.isEmpty() && EvroliaRunner.EVROLIA_LISTENER_VERIFICATION_REQUEST.equals(input)) {
										log.debug("Handling Evrolia verfication handshake request");
										EvroliaRunner.writeString(EvroliaRunner.EVROLIA_LISTENER_VERIFICATION_RESPONSE, out);
										out.flush();
										break;
									}
									if (arguments.isEmpty() && EvroliaRunner.EVROLIA_LISTENER_HANDLE_REQUEST.equals(input)) {
										log.debug("Handling Evrolia Get Window Handle request");
										// Blocks this thread until the UI thread answers; on null
										// nothing is written and the connection is simply closed.
										String windowTitle = getEvroliaWindowText();
										if (windowTitle != null) {
											log.debug("Current handle of Evrolia: " + windowTitle);
											EvroliaRunner.writeString(windowTitle, out);
											out.flush();
										}
										break;
									}
									log.debug("input: " + input);
									// Splits at the first colon only: "file:C:\a.v" gives key
									// "file" and value "C:\a.v", "line:" gives an empty value, and
									// ":x" has splitPoint 0 and is rejected. A repeated key
									// replaces the earlier value.
									int splitPoint = input.indexOf(':');
									if (splitPoint > 0) {
										String key = input.substring(0, splitPoint);
										String value = (splitPoint + 1 < input.length()) ? input.substring(splitPoint + 1) : "";
										log.debug("added " + key + " > " + value);
										arguments.put(key, value);
									} else {
										log.debug("Illegal input format");
									}
								}
								// Handshake and handle requests break out with an empty map, which
								// processArguments ignores because the runner key is missing.
								log.debug("got all arguments");
								processArguments(monitor, arguments);
							} catch (IOException e) {
								// a client that drops its connection ends only its own request
								log.error("An error occured while reading an EvroliaRunner command", e);
							} finally {
								// Closes each client before the next accept; the outer finally may
								// close the last one again, which has no further effect.
								clientSocket.close();
							}
						}
					} catch (IOException e) {
						// A SocketException may be thrown when calling serverSocket.accept() while Eclipse quits
						if (serverSocket != null && !serverSocket.isClosed()) {
							// stop closes the socket to end accept, so an exception raised while
							// the socket is closed or null is expected and not logged.
							log.error("An error occured while listening for EvroliaRunner commands", e);
						}
					} finally {
						if (clientSocket != null) {
							try {
								clientSocket.close();
							} catch (IOException e) {
								log.error("An error occured while closing the EvroliaListener", e);
							}
						}
					}
					// Returns OK even after a listening error; the job is not rescheduled, so the
					// port stays closed until the bundle restarts.
					return Status.OK_STATUS;
				}

				// Acts only when the runner key is "openFile", and handles the project before the
				// file. The project import runs on this listener thread, while the file opens in a
				// UIJob. Any exception is logged and swallowed, so one bad request does not stop
				// the accept loop.
				private void processArguments(IProgressMonitor monitor, Map<String, String> arguments) {
					try {
						String evroliaRunnerProgram = arguments.get(EvroliaRunner.EVROLIA_RUNNER_KEY);
						log.debug("checking program : " + evroliaRunnerProgram);
						if (evroliaRunnerProgram != null && "openFile".equals(evroliaRunnerProgram)) {

							String fileLocation = arguments.get(EvroliaRunner.HDL_FILE_LOCATION_KEY);
							String projectLocation = arguments.get(EvroliaRunner.PROJECT_FILE_LOCATION_KEY);
							String lineNoStr = arguments.get(EvroliaRunner.LINE_NO_KEY);
							String workingDir = arguments.get(EvroliaRunner.WORKING_DIR_KEY);
							// The window is raised only when there is something to show; both
							// calls are asynchronous and may run after the project import has
							// begun.
							if (projectLocation!=null || fileLocation!=null) {
								closeWelcomePage();
								forceActive();
							}
							log.debug("projectLocation : " + projectLocation);
							if (projectLocation != null) {
								log.debug("trying to open or import project");
								openOrImportProject(workingDir, projectLocation, monitor);
								
							}
							log.debug("fileLocation : " + fileLocation);
							if(fileLocation!=null) {
								int line = toInt(lineNoStr);
								log.debug("trying to open file");
								openFile(workingDir, fileLocation, line );
							}
						}
					} catch (Exception e) {
						log.error("Error process Evrolia arguments", e);
					}
				}

				// A missing or non-numeric line gives 1; zero or negative values pass through and
				// are clamped to the first line in openFile.
				private int toInt(String string) {
					if (string == null) {
						return 1;
					}
					try {
						return Integer.parseInt(string);
					} catch (NumberFormatException ex) {
						return 1;
					}
				}

			};
			// A system job is hidden from the progress views and not shown as user-started.
			listenerJob.setSystem(true);
			listenerJob.setUser(false);
			listenerJob.schedule();
		} catch (IOException e1) {
			// On a bind failure the listener stays down and listenerJob remains null.
			log.warn("An error occurred while setting up the EvroliaRunner server on port "
					+ EvroliaRunner.getPortNumber(), e1);
		}
	}

	// returns the application ID or "no-application"
	private String getApplicationID() {
		// Reads the eclipse.application system property; the fallback string keeps the equals
		// check in start free of null.
		String id = System.getProperty("eclipse.application");
		if (id == null) {
			return "no-application";
		}
		return id;
	}

	/**
	 * Runs later on the UI thread; it un-minimizes the shell before forceActive and returns
	 * quietly when there is no running workbench or active window.
	 */
	private void forceActive() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				log.debug("Bring Evrolia to front");
				if (!PlatformUI.isWorkbenchRunning()) {
					return;
				}
				try {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (window == null) {
						return;
					}
					Shell shell = window.getShell();
					if (shell != null && !shell.isDisposed()) {
						if (shell.getMinimized()) {
							shell.setMinimized(false);
						}
						shell.forceActive();
					}
				} catch (Exception e) {
					log.error("Error bringing Evrolia to front", e);
				}
			}

		});
	}

	/**
	 * Runs later on the UI thread and closes the intro page only when one is showing.
	 */
	private void closeWelcomePage() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				log.debug("Check: intro page needs to be closed ?");
				if (!PlatformUI.isWorkbenchRunning()){
					return;
				}
				IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();
				if (introManager.getIntro() != null) {
					log.debug("closing intro page");
					introManager.closeIntro(introManager.getIntro());
				}
			}
		});
	}
	
	// OUT : title of the current Evrolia window
	// in case of a problem null is returned
	private String getEvroliaWindowText() {
		// A one-element array carries the result out of the anonymous Runnable, and syncExec waits
		// for run to finish before the read below. It stays null when there is no window or shell,
		// or when an exception occurs.
		final String[] result= new String[1];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				log.debug("Determining Evrolia window title");
				try {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (window == null) {
						log.error("No active workbench found", new Throwable());
						result[0]= null;
					} else {
						Shell shell = window.getShell();
						if (shell != null && !shell.isDisposed()) {
							result[0] =  shell.getText();
						} else {
							log.error("Shell has not been created yet", new Throwable());
							result[0] = null;
						}
					}
				} catch (Exception e) {
					log.error("Error determining Evrolia window title", e);
				}
			}

		});
		return result[0];
	}

	/**
	 * Determine the file using the <code>location</code>. If it is a absolute path
	 * use that path, otherwise use <code>workingDir</code> as the path
	 * 
	 * The <code>location</code> value is either:
	 * <ul>
	 * <li>a full path e.g. /home/test/test.v</li>
	 * <li>a file with a relative path e.g. ../test.v</li>
	 * </ul>
	 * 
	 * The <code>workingDir</code> is the directory relative paths are resolved
	 * against.
	 * 
	 * @param workingDir
	 *            absolute path dir where relative file start
	 * @param location
	 *            relative or absolute file path.
	 * @return the resolved file
	 */
	public File getFile(String workingDir, String location) {
		// Relative paths are joined, not normalized: workingDir "/home/u" and "../t.v" give
		// "/home/u/../t.v". Absoluteness is tested with Eclipse Path, so "C:/x.v" counts as
		// absolute.
		File file = new File(location);
		if (!new Path(location).isAbsolute()) {
			file = new File(workingDir + File.separator + location);
		}
		return file;
	}

	private void openFile(final String workingDir,final String fileLocation, final int line) {
		if(fileLocation == null) {
			return;
		}

		final File file = getFile(workingDir, fileLocation);

		// Schedules the work on the UI thread and returns at once; the listener does not wait for
		// the editor.
		UIJob openfileJob = new UIJob("Opening " + file.getName()) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// Run this in the UI thread

				final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window == null) {
					log.error("Window should not be null",new Throwable());
					return Status.OK_STATUS;
				}

				// A missing file is created empty, so an unknown path opens a new file. A missing
				// parent folder makes createNewFile fail, which shows a dialog.
				if (!file.exists()) {
					// if file does not exist, we have to create it first
					try {
						file.createNewFile();
					} catch (IOException e) {
						String message = "Could not create file " + fileLocation + "\n" + e.getMessage();
						MessageDialog.openError(null, "Could not create file", message);
						return Status.OK_STATUS;
					}
				}

				final IFileStore fileStore = EFS.getLocalFileSystem().getStore(
						new Path(file.getAbsolutePath()));

				// make sure we don't try to open directories.
				IFileInfo fetchInfo = fileStore.fetchInfo();
				// Directories are skipped silently and return OK.
				if (fetchInfo.isDirectory() || !fetchInfo.exists()) {
					return Status.OK_STATUS;
				}

				IWorkbenchPage page = window.getActivePage();
				if (page == null) {
					log.error("Error while opening file " + fileLocation + " : could not get active page.",new Throwable());
					return Status.OK_STATUS;
				}
				try {

					// Opens the file from the local file system store, so it does not need to be
					// inside the workspace.
					IEditorPart editor = IDE.openInternalEditorOnFileStore(page, fileStore);

					// Only TextEditor instances get the cursor placed; other editors open at their
					// default position.
					if (editor instanceof TextEditor) {
						TextEditor textEditor = (TextEditor) editor;
						IDocumentProvider documentProvider = textEditor.getDocumentProvider();
						IEditorInput editorInput = textEditor.getEditorInput();
						IDocument document = documentProvider.getDocument(editorInput);
						try {
							int lineNumber = Math.max(0, Math.min(line - 1, document.getNumberOfLines() - 1));
							int offset = document.getLineOffset(lineNumber);
							// A selection length of 0 puts the caret at the start of the line
							// without selecting text.
							textEditor.selectAndReveal(offset, 0);
						} catch (BadLocationException e) {
							log.error("BadLocationException",e);
							return Status.OK_STATUS;
						}
					}

					Shell shell = window.getShell();
					if (shell != null && !shell.isDisposed()) {
						if (shell.getMinimized()) {
							shell.setMinimized(false);
						}
						shell.forceActive();
					}
				} catch (PartInitException e) {
					log.error("Error while opening file " + fileLocation, e);
					// Only PartInitException yields an error status; the other early returns
					// report OK.
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while opening file "
							+ fileLocation);
				}
				return Status.OK_STATUS;
			}

		};
		openfileJob.schedule();

	}

	/**
	 * Resolves the location like a file, shows a dialog when it does not exist, and otherwise
	 * hands it to the first processor that claims it, returning null when none does.
	 */
	private IProject openOrImportProject(final String workingDir, final String projectLocation, IProgressMonitor monitor) {
		if(projectLocation == null) {
			return null;
		}
		final File projectFile = getFile(workingDir, projectLocation);
		if (!projectFile.exists()) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					String message = "Could not open project file " + projectLocation;
					MessageDialog.openError(null, "Could not create file", message);
				}
			});
			return null;
		}
		return ProjectFileProcessors.openProject(projectFile, monitor);
	}

	/**
	 * Cancels the job first, then closes the socket so a blocked accept throws and the loop ends.
	 * Setting the socket to null makes a second stop skip the close.
	 */
	public void stop() {
		try {
			if (listenerJob != null) {
				listenerJob.cancel();
			}
			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			log.warn("Error while closing socket", e);
		}
	}
}
