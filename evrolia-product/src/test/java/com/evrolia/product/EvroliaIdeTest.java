package com.evrolia.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs end to end: ./evrolia as a user runs it, on the real IDE, under the display the test
 * command provides. One IDE is started for the class, with user.home at a fresh folder and the
 * port preference set there to a free port; the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EvroliaIdeTest {

    /**
     * Resolved against the current directory, so the tests must run from a folder whose parent
     * holds the launcher script.
     */
    private static final File EVROLIA = new File("../evrolia").getAbsoluteFile();
    /**
     * Deadline for each waitFor call, covering IDE startup and the opening of files.
     */
    private static final long IDE_TIMEOUT_MILLIS = 120_000;

    private static Path home;
    private static Path workspace;
    private static int port;
    private static Process ide;
    private static File ideLog;

    @BeforeClass
    public static void startIde() throws Exception {
        // A fresh home on every run means no earlier workspace, preference or project affects the
        // results.
        home = Files.createTempDirectory("evrolia-home");
        workspace = home.resolve("workspaceEvrolia");
        // This is the workspace's instance preference folder, where the IDE looks up the port
        // under the com.evrolia.runner node.
        final Path settings = workspace.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings");
        Files.createDirectories(settings);
        // Binding port 0 lets the operating system choose a free port. Closing the socket releases
        // it so the IDE can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(settings.resolve("com.evrolia.runner.prefs"), "port=" + port + "\n");
        final Path work = Files.createDirectories(home.resolve("work/src"));
        ideLog = home.resolve("ide.log").toFile();
        // Started in work rather than work/src, so the relative path src/top.vhd checks resolution
        // against the working directory. The file does not exist yet, and test c checks that it
        // gets created.
        ide = evrolia(work.getParent(), "src/top.vhd", "+3").redirectErrorStream(true).redirectOutput(ideLog).start();
        // request returns null while nothing listens yet, so the loop keeps polling until the IDE
        // has started.
        waitFor("the listener to answer the handshake", () -> "EVROLIA_LISTENER_VERIFICATION_RESPONSE"
                .equals(request("EVROLIA_LISTENER_VERIFICATION_REQUEST")));
    }

    @AfterClass
    public static void stopIde() throws Exception {
        if (ide != null && ide.isAlive()) {
            // destroy asks the process to end and destroyForcibly follows after 10 seconds. This
            // only matters when a test failed before e shut the IDE down.
            ide.destroy();
            if (!ide.waitFor(10, TimeUnit.SECONDS)) {
                ide.destroyForcibly().waitFor();
            }
        }
    }

    /** ./evrolia with the given arguments, started in dir, with user.home at the test's folder. */
    private static ProcessBuilder evrolia(Path dir, String... args) {
        final List<String> command = new ArrayList<>(List.of(EVROLIA.getPath()));
        command.addAll(List.of(args));
        final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
        // Every JVM the launcher starts reads JAVA_TOOL_OPTIONS, so user.home points at the test
        // folder without changing the script's arguments.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home);
        return builder;
    }

    /** Runs ./evrolia to its end and returns its stdout and stderr. */
    private static String run(Path dir, String... args) throws Exception {
        // Output goes to a file rather than a pipe, so the process never blocks on an unread pipe.
        final File output = Files.createTempFile(home, "evrolia", ".out").toFile();
        final Process process = evrolia(dir, args).redirectErrorStream(true).redirectOutput(output).start();
        assertTrue("evrolia did not end", process.waitFor(60, TimeUnit.SECONDS));
        // Exit code 0 is expected even for help and argument errors.
        assertEquals(0, process.exitValue());
        return Files.readString(output.toPath());
    }

    /** Sends one request line to the listener and returns the line it answers, or null. */
    private static String request(String line) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // If the listener never answers, the read throws SocketTimeoutException, an
            // IOException, so request returns null instead of hanging.
            socket.setSoTimeout(5000);
            final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
            // readLine gives null when the listener closes the connection without sending a line.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            return null;
        }
    }

    private static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + IDE_TIMEOUT_MILLIS;
        while (!condition.get()) {
            assertTrue("IDE ended while waiting for " + what + ", see " + ideLog, ide.isAlive());
            // Each poll first checks that the IDE is still alive, so a crashed IDE fails at once
            // rather than after the full timeout.
            assertTrue("timed out waiting for " + what + ", see " + ideLog, System.currentTimeMillis() < end);
            Thread.sleep(250);
        }
    }

    private static String windowTitle() {
        // The handle request is answered with the IDE window title. Mapping no answer to "" lets
        // the contains and startsWith checks fail instead of throwing.
        final String title = request("EVROLIA_LISTENER_HANDLE_REQUEST");
        return title == null ? "" : title;
    }

    @Test
    public void a_helpAndArgumentErrorsEndWithoutIde() throws Exception {
        final String usage = "usage: evrolia [<filename> [+<lineno>]] [-p <project-file>]";
        assertTrue(run(home, "-h").contains(usage));
        final String error = run(home, "top.vhd", "+abc");
        // The message text is spelled exactly as the runner prints it.
        assertTrue(error, error.contains("+<linennumber> must be a number") && error.contains(usage));
    }

    @Test
    public void b_ideServesOnThePortOfTheWorkspacePreference() throws Exception {
        // This folder shows the IDE opened the workspace under the test home.
        assertTrue(Files.isDirectory(workspace.resolve(".metadata/.plugins/org.eclipse.core.resources")));
        assertTrue(windowTitle().startsWith("workspaceEvrolia"));
        // the listener closes each connection it has answered
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("EVROLIA_LISTENER_VERIFICATION_REQUEST\n".getBytes(StandardCharsets.UTF_8));
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("EVROLIA_LISTENER_VERIFICATION_RESPONSE", in.readLine());
            // A second readLine returning null shows the listener closed the stream after one
            // answer.
            assertNull(in.readLine());
        }
        // a client that resets its connection in the middle of a line leaves the listener serving
        final Socket dropped = new Socket(InetAddress.getLoopbackAddress(), port);
        dropped.getOutputStream().write("EvroliaRunner:open".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(500);
        // Linger on with a zero timeout makes close send a reset, and it arrives while the line
        // still has no newline.
        dropped.setSoLinger(true, 0);
        dropped.close();
        assertEquals("EVROLIA_LISTENER_VERIFICATION_RESPONSE", request("EVROLIA_LISTENER_VERIFICATION_REQUEST"));
    }

    @Test
    public void c_fileGivenAtStartIsCreatedAndOpened() throws Exception {
        // Polled because the file opens some time after startup.
        waitFor("src/top.vhd to be opened", () -> windowTitle().contains("top.vhd"));
        assertTrue(Files.isRegularFile(home.resolve("work/src/top.vhd")));
    }

    @Test
    public void d_runningIdeIsReusedAndOpensFileAndProject() throws Exception {
        final Path project = Files.createDirectories(home.resolve("projects/demo"));
        // A minimal project description named demo, enough for the IDE to import it.
        Files.writeString(project.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<projectDescription><name>demo</name><comment></comment><projects></projects>"
                + "<buildSpec></buildSpec><natures></natures></projectDescription>\n");
        final Path other = Files.createDirectories(home.resolve("other"));
        Files.writeString(other.resolve("other.vhd"), "line 1\nline 2\n");

        // Run from other, so the project path is relative to that folder. -d makes the runner
        // print the debug line checked below.
        final String output = run(other, "other.vhd", "+2", "-p", "../projects/demo", "-d");
        assertTrue(output, output.contains("Reuse running Evrolia."));
        assertTrue(output, output.contains("DEBUG: projectFileLocation:../projects/demo"));
        waitFor("other.vhd to be opened", () -> windowTitle().contains("other.vhd"));
        // Once the project is created, a folder named after it appears under the resources
        // plugin's .projects.
        waitFor("the project to be created", () -> Files.isDirectory(
                workspace.resolve(".metadata/.plugins/org.eclipse.core.resources/.projects/demo")));
    }

    @Test
    public void e_exitStopsListenerAndFreesThePort() throws Exception {
        // File > Exit by its mnemonics, in the window that opening other.vhd brought to the front
        new ProcessBuilder("xdotool", "key", "alt+f", "sleep", "1", "key", "x").inheritIO().start().waitFor();
        assertTrue("the IDE did not end", ide.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, ide.exitValue());
        final String log = Files.readString(ideLog.toPath());
        // The log must not report the listener thread still running after the platform shut down.
        assertFalse(log, log.contains("still running after platform shutdown") && log.contains("EvroliaListener"));
        // Binding the port would throw if the listener still held it, so success shows the port
        // was freed.
        new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();
    }
}
