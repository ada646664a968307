/*
 * Starts the Evrolia IDE or forwards a file to an instance that is already running, using the
 * command-line arguments `<filename> [+<lineno>] [-p <project-file>]`. main parses the arguments
 * first. If a file is named and a listener on the local port gives the expected verification
 * reply, the arguments are sent there over a new socket connection. Otherwise a background job
 * polls the port every 200 ms while this process starts the IDE workbench, and it sends the
 * arguments once a verified listener answers. Every exchange is a single UTF-8 connection of text
 * lines. The port comes from instance-scope preferences and defaults to 4444.
 */
package com.evrolia.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.ide.application.IDEApplication;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Suppresses restriction warnings caused by the internal IDEApplication class, which launches the
 * workbench.
 */
@SuppressWarnings("restriction")
public class EvroliaRunner implements IApplication {
    /**
     * Preference key read under the node named by ID in getPortNumber; when it is unset,
     * DEFAULT_PORT is used.
     */
    private static final String PORT_PREFERENCE_KEY = "port";
    
    private static final String ID = "com.evrolia.runner";
    
    private static final int DEFAULT_PORT = 4444;
    
    /**
     * These keys prefix the "key:value" lines that sendArguments writes, and the first line is
     * always EVROLIA_RUNNER_KEY followed by ":openFile".
     */
    public static final String EVROLIA_RUNNER_KEY = "EvroliaRunner";
    public static final String HDL_FILE_LOCATION_KEY = "hdlFileLocation";
    public static final String PROJECT_FILE_LOCATION_KEY = "projectFileLocation";
    public static final String LINE_NO_KEY = "lineNo";
    public static final String WORKING_DIR_KEY = "workingDir";
    
    public static final String APPLICATION_ID = ID + ".open";
    /**
     * Created lazily by getLog rather than at class load.
     */
    private static Logger log;
    private static final String EOL = System.getProperty("line.separator");
    /**
     * Set from the -d option in main; debug prints only while it is true, and the polling job's
     * thread reads the same static value.
     */
    private static boolean DEBUG = false;
    
    public static final String ERROR_PARSING_ARGUMENTS = "Error parsing arguments.";
    public static final String LINENUMBER_MUST_BE_A_NUMBER = "+<linennumber> must be a number";
    public static final String MANDATORY_OPTION_FILENAME_IS_MISSING = "Mandatory option <filename> is missing.";
    public static final String ILLEGAL_ARGUMENT = "Illegal argument: ";
    private static final String MISSING_PROJECT_FILE_PATH = "Missing <project-file>"; 
    /**
     * printUsage appends this after the launcher name, giving for example "usage: evrolia
     * [<filename> [+<lineno>]] [-p <project-file>]".
     */
    public static final String COMMAND_LINE_HELP = " [<filename> [+<lineno>]] [-p <project-file>]";
    
    /**
     * Case-insensitive prefix test, so "Windows 10" gives true, and a missing os.name property
     * gives false.
     */
    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        if(osName != null)
        {
            if(osName.toLowerCase().startsWith("windows"))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Plain holder filled by parseArgs; lineNo stays 0 unless a file argument is followed by
     * another argument.
     */
    public static class Arguments {
        public String hdlFileLocation;
        public String projectFileLocation;
        public int lineNo;
        public boolean debug;
    }
    
    /**
     * Returns null whenever usage has been printed, for help or for an error, and main then exits
     * without launching. For example, ["a.vhd", "+12", "-p", "proj"] gives hdlFileLocation
     * "a.vhd", lineNo 12 and projectFileLocation "proj".
     */
    public static Arguments parseArgs(final String[] args) {
        final Arguments runnerArgs = new Arguments();
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-p")) {
                // Handles "-p" as the last argument, where no path follows it.
                if (i + 1 >= args.length) {
                    printUsage(ERROR_PARSING_ARGUMENTS + EOL + ILLEGAL_ARGUMENT
                            + MISSING_PROJECT_FILE_PATH);
                    return null;
                }
                // Consumes the path so that it is not read again as a filename.
                ++i;
                runnerArgs.projectFileLocation = args[i];
            } else if (args[i].equals("-showlocation") || args[i].equals("-refresh")) {
                // Eclipse launcher options, ignored
            } else if (args[i].equals("-d")) {
                runnerArgs.debug = true;
            } else if (args[i].equals("-h") || args[i].equals("-help")) {
                printUsage();
                return null;
            } else if (args[i].startsWith("-")) {
                printUsage(ERROR_PARSING_ARGUMENTS + EOL + ILLEGAL_ARGUMENT
                        + args[i]);
                return null;
            } else {
                // A later bare argument overwrites an earlier one, so only the last filename is
                // kept.
                runnerArgs.hdlFileLocation = args[i];
                // When the filename is the last argument this block is skipped and lineNo keeps
                // its default of 0.
                if (i + 1 < args.length) {
                    if (args[i + 1].startsWith("+")) {
                        try {
                            // "+-3" parses to -3, and sendArguments then leaves out the lineNo
                            // line because it only sends values of 0 or more.
                            runnerArgs.lineNo = Integer
                                    .parseInt(args[i + 1].substring(1));
                            // Skips the "+<lineno>" argument that was just consumed.
                            ++i;
                        } catch (final NumberFormatException ex) {
                            System.err.println(ERROR_PARSING_ARGUMENTS);
                            printUsage(LINENUMBER_MUST_BE_A_NUMBER);
                            return null;
                        }
                    } else {
                        // use default -> first line
                        runnerArgs.lineNo = 1;
                    }
                }
            }
        }
        return runnerArgs;
    }
    
    /**
     * Supplies the program name shown in the usage text; for example a launcher path of
     * /opt/evrolia/evrolia gives "evrolia".
     */
    private static String getEclipseLauncherName() {
        String launcherPath = System.getProperty("eclipse.launcher");
        try {
            // Falls back to the raw property, or to "evrolia" when that is unset, if building the
            // Path throws.
            return new Path(launcherPath).lastSegment();
        } catch (Exception e) {
            if (launcherPath != null) {
                return launcherPath;
            }
            return "evrolia";
        }
    }
    
    /**
     * Returns EXIT_OK without starting anything when argument parsing printed usage or failed.
     */
    public static Integer main(final String[] args, final IApplicationContext context) {
        
        final Arguments arguments = parseArgs(args);
        if (arguments == null) {
            return EXIT_OK;
        }
        
        // Set before the first debug call so that the -d option takes effect immediately.
        DEBUG = arguments.debug;
        
        debug("Successfully parsed all arguments");
        debug("arguments.hdlFileLocation=" + arguments.hdlFileLocation);
        debug("arguments.projectFileLocation=" + arguments.projectFileLocation);
        debug("arguments.lineNo=" + arguments.lineNo);
        
        // Reuses a running instance only when a file was given. The checks short-circuit, so
        // verification runs only after a plain connection succeeds, and a call with only -p always
        // starts a new workbench.
        if (arguments.hdlFileLocation != null && tryConnection() && verifyEvroliaIsListener()) {
            System.out.println("Reuse running Evrolia.");
            if (isWindows()) {
                tryToForceEvroliaToForegroundOnWindows();
            }
            sendArguments(arguments);
            
        } else {
            final String jobDescription = "Wait for Eclipse/Evrolia to come up before sending the command line arguments.";
            // Reschedules itself every 200 ms until some socket accepts a connection. It then
            // either sends the arguments or returns an error status when the listener's reply does
            // not match, and it stops polling in both cases.
            Job j = new Job(jobDescription) {
                
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    if (tryConnection()) {
                        if (verifyEvroliaIsListener()) {
                            sendArguments(arguments);
                            return Status.OK_STATUS;
                        } else {
                            return new Status(IStatus.ERROR, ID,
                                    "Another program is using port " + getPortNumber());
                        }
                    }
                    debug(jobDescription);
                    schedule(200);
                    return Status.OK_STATUS;
                }
            };
            // Marks the job as a system job, not user-initiated, so it does not appear in the
            // progress UI.
            j.setSystem(true);
            j.setUser(false);
            // Scheduled before ideApplication.start because start blocks until the workbench
            // exits.
            j.schedule();
            try {
                debug("Launch Eclipse/Evrolia");
                // Must run before start so that the workspace preferences are already stored when
                // the workbench reads them.
                fixWorkspaceLocationForIDEApplication();
                final IDEApplication ideApplication = new IDEApplication();
                
                // Returns the workbench's exit code; an exception falls through and the method
                // returns EXIT_OK.
                return (Integer) ideApplication.start(context);
            } catch (Exception e) {
                getLog().error("Exception while Launching Evrolia", e);
            }
            
        }
        debug("Finished, exiting");
        
        return EXIT_OK;
    }
    
    /**
     * Fetches the running window's title from the listener and writes it to a UTF-8 temporary
     * file. It then generates a VBScript that reads the file through ADODB.Stream and calls
     * AppActivate, and runs it with wscript. Passing the title through a file keeps any quotes in
     * the title out of the script source.
     */
    private static void tryToForceEvroliaToForegroundOnWindows () {
        final String mainWindowTitle = getMainWindowTitle();
        // A null title means the listener could not be queried, so no script is created.
        if (mainWindowTitle == null) {
            return;
        }
        File scriptFile = null;
        File nameFile = null;
        try {
            scriptFile = File.createTempFile("bringEvroliaToFront", ".vbs");
            nameFile = File.createTempFile("name", ".txt");
            
            System.err.println("name: " + nameFile.getAbsolutePath());
            System.err.println("script: " + scriptFile.getAbsolutePath());
            
            // The title is written without a newline so that ReadText returns exactly the title.
            PrintWriter nameWriter = new PrintWriter(nameFile, "UTF-8");
            nameWriter.print(mainWindowTitle);
            nameWriter.close();
            
            PrintWriter printWriter = new PrintWriter(scriptFile, "UTF-8");
            printWriter.println("Dim objStream, strData");
            printWriter.println("Set objStream = CreateObject(\"ADODB.Stream\")");
            printWriter.println("objStream.CharSet = \"utf-8\"");
            printWriter.println("objStream.Open");
            printWriter.println("objStream.LoadFromFile(\"" + nameFile.getAbsolutePath() + "\")");
            printWriter.println("strData = objStream.ReadText()");
            printWriter.println("");
            printWriter.println("' Wscript.Echo strData");
            printWriter.println("");
            printWriter.println("Set WshShell = WScript.CreateObject(\"WScript.Shell\")");
            printWriter.println("WshShell.AppActivate(strData)");
            printWriter.close();

            // The wscript options /B (batch mode, no prompts) and /T:3 (three-second limit) keep
            // the script short and silent.
            Process process = Runtime.getRuntime().exec(new String[] {
                    "wscript", scriptFile.getAbsolutePath(), "/B", "/T:3"} );
            // Waits at most 5000 ms on a separate thread, so a hanging script cannot block the
            // launch; the process is destroyed afterwards in every case.
            ScriptRunner worker = new ScriptRunner(process);
            worker.start();
            try {
              worker.join(5000);
            }
            catch (InterruptedException ignore) {
                worker.interrupt();
                // Restores the interrupt flag that the catch cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            finally {
                process.destroy();
            }
        } catch (final IOException e) {
            getLog().warn("Exception while trying to bring Evrolia to the top", e);
            return;
        } finally {
            // The results are ORed, so the warning appears only if neither file was deleted; this
            // includes the case where both are null because createTempFile failed.
            boolean delete = false;
            if (nameFile != null) { delete |= nameFile.delete(); }
            if (scriptFile != null) { delete |= scriptFile.delete(); }
            if (!delete) {
                getLog().warn("Could not delete temporary script file", new Throwable());
            }
        }
    }
    
    /**
     * Only blocks in waitFor; the calling thread enforces the time limit through join.
     */
    private static class ScriptRunner extends Thread {
        private final Process process;

        private ScriptRunner(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
          try {
            process.waitFor();
          }
          catch (InterruptedException ignore) {
              Thread.currentThread().interrupt();
          }
        }
    }
    
    private static void fixWorkspaceLocationForIDEApplication() {
        debug("fixWorkspaceLocationForIDEApplication");
        setDefaultWorkspaceLocation();
    }
    
    /**
     * Acts only when MAX_RECENT_WORKSPACES reads 0, which is also the value when it is unset. It
     * then records ~/workspaceEvrolia as the single recent workspace and disables the selection
     * dialog, so the workbench opens that workspace without prompting. A failed save is only
     * logged.
     */
    private static void setDefaultWorkspaceLocation() {
        
        final ScopedPreferenceStore store = new ScopedPreferenceStore(
                ConfigurationScope.INSTANCE, "org.eclipse.ui.ide");
        final int numberOfRecentWorkspaces = store.getInt("MAX_RECENT_WORKSPACES");
        if (numberOfRecentWorkspaces == 0) {
            store.setValue("MAX_RECENT_WORKSPACES", 1);
            store.setValue("RECENT_WORKSPACES", getDefaultWorkspaceLocation());
            store.setValue("RECENT_WORKSPACES_PROTOCOL", 3);
            store.setValue("SHOW_WORKSPACE_SELECTION_DIALOG", false);
            try {
                store.save();
            } catch (final IOException e) {
                getLog().error(e.getMessage(), e);
            }
        }
        
    }
    
    private static String getDefaultWorkspaceLocation() {
        // For example, a user.home of /home/u gives /home/u/workspaceEvrolia.
        return System.getProperty("user.home") + System.getProperty("file.separator") + "workspaceEvrolia";
    }
    
    /**
     * Each request and response is exactly one line; the timeout is the read timeout in
     * milliseconds for the verification and window-title requests.
     */
    public static final String EVROLIA_LISTENER_HANDLE_REQUEST = "EVROLIA_LISTENER_HANDLE_REQUEST";
    public static final String EVROLIA_LISTENER_VERIFICATION_REQUEST = "EVROLIA_LISTENER_VERIFICATION_REQUEST";
    public static final String EVROLIA_LISTENER_VERIFICATION_RESPONSE = "EVROLIA_LISTENER_VERIFICATION_RESPONSE";
    public static final int EVROLIA_LISTENER_VERIFICATION_TIMEOUT = 2000;
    
    /**
     * Opens a fresh connection and writes the openFile line, then optional file, project and
     * lineNo lines, and finally the workingDir line, for example "lineNo:12". It returns false on
     * any I/O failure; the callers shown ignore the result.
     */
    private static boolean sendArguments(final Arguments arguments) {
        
        if (arguments.hdlFileLocation == null && arguments.projectFileLocation == null) {
            debug("No file or project specified.");
            return true;
        }
        debug("Trying to send the arguments to eclipse.");
        Socket socket = null;
        OutputStreamWriter out;
        try {
            // A null host resolves to the loopback address, just as the empty string does in the
            // other connection methods.
            socket = new Socket((String) null, getPortNumber());
            
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writeString(EVROLIA_RUNNER_KEY + ":openFile", out);
            if (arguments.hdlFileLocation != null) {
                writeString(HDL_FILE_LOCATION_KEY + ":" + arguments.hdlFileLocation, out);
            }
            if (arguments.projectFileLocation != null) {
                writeString(PROJECT_FILE_LOCATION_KEY + ":" + arguments.projectFileLocation, out);
            }
            if (arguments.lineNo >= 0) {
                writeString(LINE_NO_KEY + ":" + arguments.lineNo, out);
            }
            writeString(WORKING_DIR_KEY + ":" + System.getProperty("user.dir"), out);
            
            // Closing the writer flushes the buffered lines; closing the socket alone in finally
            // could drop them.
            out.close();
        } catch (final UnknownHostException e) {
            getLog().error("UnknownHostException", e);
            return false;
        } catch (final IOException e) {
            getLog().error("Error while sending the arguments to Evrolia", e);
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (final IOException e) {
                    getLog().error("Error closing socket", e);
                }
            }
        }
        return true;
        
    }
    
    /**
     * Sends one handle request and reads one line back. It returns null on a connection error, on
     * a timeout after EVROLIA_LISTENER_VERIFICATION_TIMEOUT ms (a SocketTimeoutException is an
     * IOException), or when the peer closes without replying.
     */
    private static String getMainWindowTitle() {
        
        String mainWindowTitle = null;
        Socket socket = null;
        try {
            debug("Trying to get Window Handle of running Evrolia");
            socket = new Socket("", getPortNumber());
            socket.setSoTimeout(EVROLIA_LISTENER_VERIFICATION_TIMEOUT);
            
            final OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writeString(EVROLIA_LISTENER_HANDLE_REQUEST, out);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "UTF-8"));
            mainWindowTitle = in.readLine();
        } catch (final UnsupportedEncodingException e) {
            // its UTF-8, it is supported.
        } catch (final IOException e) {
            getLog().error("Error try to connect to Evrolia Listener", e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (final IOException e1) {
                getLog().error(e1.getLocalizedMessage());
            }
        }
        return mainWindowTitle;
        
    }
    
    /**
     * Returns true only when the first reply line equals the expected response string exactly. A
     * different reply, a timeout or a connection error returns false, and this check uses its own
     * connection, separate from tryConnection's.
     */
    private static boolean verifyEvroliaIsListener() {
        
        Socket socket = null;
        try {
            debug("Trying to connect on port " + getPortNumber());
            socket = new Socket("", getPortNumber());
            socket.setSoTimeout(EVROLIA_LISTENER_VERIFICATION_TIMEOUT);
            
            final OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writeString(EVROLIA_LISTENER_VERIFICATION_REQUEST, out);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "UTF-8"));
            final String response = in.readLine();
            if (EVROLIA_LISTENER_VERIFICATION_RESPONSE.equals(response)) {
                debug("It is Evrolia");
                return true;
            }
        } catch (final UnsupportedEncodingException e) {
            // its UTF-8, it is supported
        } catch (final IOException e) {
            getLog().error("Error while trying to connect to Evrolia Runner", e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (final IOException e1) {
                getLog().error(e1.getLocalizedMessage());
            }
        }
        debug("Another program is using port " + getPortNumber());
        return false;
    }
    
    /**
     * Appends the platform line separator, so lines end in CRLF on Windows. It does not flush;
     * each caller flushes or closes the writer after its last line.
     */
    public static void writeString(String s, final OutputStreamWriter out) throws IOException {
        debug(s);
        out.write(s + EOL);
    }
    
    private static void debug(String s) {
        if (DEBUG) {
            System.err.println("DEBUG: " + s);
        }
    }
    
    /**
     * Checks if a ServerSocket is running on the configured port
     */
    private static boolean tryConnection() {
        // A successful connect only shows that something is listening on the port;
        // verifyEvroliaIsListener checks what answers.
        Socket socket = null;
        
        try {
            debug("Trying to connect on port " + getPortNumber());
            socket = new Socket("", getPortNumber());
        } catch (final ConnectException ex) {
            debug("Couldn't find a listener");
            return false;
        } catch (final UnknownHostException e) {
            getLog().error(e.getLocalizedMessage());
            return false;
        } catch (final IOException e) {
            getLog().error(e.getLocalizedMessage());
            return false;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (final IOException e) {
                getLog().error(e.getLocalizedMessage());
            }
        }
        
        debug("Found a listener");
        return true;
    }
    
    private static void printUsage() {
        printUsage(null);
    }
    
    /**
     * The optional message precedes the usage line. On Windows the text is shown in a dialog on
     * the display thread through syncExec; elsewhere it goes to stderr.
     */
    private static void printUsage(String message) {
        final StringBuilder output = new StringBuilder();
        if (message != null) {
            output.append(message);
            output.append(EOL);
        }
        output.append("usage: " + getEclipseLauncherName() + COMMAND_LINE_HELP);
        final String outputMessage = output.toString();
        if (isWindows()) {
            Display.getDefault().syncExec(new Runnable() {
                
                @Override
                public void run() {
                    MessageDialog.openInformation(null, null, outputMessage);
                }
            });
        } else {
            System.err.println(outputMessage);
        }
    }
    
    /**
     * IApplication entry point that takes the command-line arguments from the context's
     * "application.args" entry.
     */
    public Object start(final IApplicationContext context) throws Exception {
        final String[] args = (String[]) context.getArguments().get(
                "application.args");
        return main(args, context);
    }
    
    public void stop() {
    }
    
    /**
     * Reads the preference on every call, so a port changed in instance scope takes effect on the
     * next connection attempt.
     */
    public static int getPortNumber() {
        final IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(ID);
        return preferences.getInt(PORT_PREFERENCE_KEY, DEFAULT_PORT);
    }
    
    /**
     * Initialised lazily without locking; a second concurrent creation does no harm because log4j
     * returns the same logger for the same class.
     */
    public static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(EvroliaRunner.class);
        }
        return log;
    }
    
}
