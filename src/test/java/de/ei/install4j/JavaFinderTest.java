/*
 * Checks JavaFinder against the running JVM and against small text files in a temporary folder.
 * The context comes from InstallerExample, which gives the installation directory and the version
 * bounds 1.8 and 17 and throws on any other call, so a passing test also shows which context
 * methods are used. The OS lookup, getOSFromConfigFile, is reached by reflection, and its result
 * is compared by its string form.
 */
package de.ei.install4j;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.install4j.api.context.Context;

public class JavaFinderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheRunningJavaAndItsPath() throws Exception {
        Context context = InstallerExample.context(folder.getRoot(), "1.8", "17", new HashMap<>());
        // Canonical files resolve links, so a java reached through a symlinked directory still
        // equals the running binary.
        File runningJava = new File(System.getProperty("java.home") + "/bin/java").getCanonicalFile();

        String javaHome = new JavaFinder().findStableJavaHome(context);

        assertEquals(runningJava, new File(javaHome + "/bin/java").getCanonicalFile());
        // The path string must match exactly: the finder is expected to return the found home with
        // /bin/java appended.
        assertEquals(new File(javaHome + "/bin/java").getPath(), new JavaFinder().findStablePathToJava(context));
    }

    @Test
    public void recognisesLinuxFlavoursIgnoringCase() throws Exception {
        assertEquals("SLES11", osFromFile("Welcome to SUSE Linux Enterprise Server 11 SP4  (x86_64)"));
        assertEquals("RHEL7", osFromFile("CentOS Linux release 7.9.2009 (Core)"));
        assertEquals("RHEL8", osFromFile("ALMALINUX RELEASE 8.10 (Cerulean Leopard)"));
    }

    @Test
    public void readsOnlyFiveLinesAndTheLastMatchWins() throws Exception {
        assertEquals("RHEL8", osFromFile("CentOS Linux release 7.9", "", "AlmaLinux release 8.10", "", ""));
        // The CentOS line is the sixth, past the five lines read, so nothing is recognised.
        assertEquals("UNKNOWN", osFromFile("Kernel \\r", "", "", "", "", "CentOS Linux release 7.9"));
    }

    @Test
    public void aMissingFileIsUnknown() throws Exception {
        assertEquals("UNKNOWN", osFromConfigFile(new File(folder.getRoot(), "issue").getPath()));
    }

    private String osFromFile(String... lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return osFromConfigFile(file.getPath());
    }

    private String osFromConfigFile(String path) throws Exception {
        Method method = JavaFinder.class.getDeclaredMethod("getOSFromConfigFile", String.class);
        // Lets the call through whatever access the declared method has.
        method.setAccessible(true);
        return method.invoke(new JavaFinder(), path).toString();
    }
}
