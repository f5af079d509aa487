/*
 * Runs SetupEnvironmentCreater on a temporary folder and compares what it writes and sets with the
 * running JVM's system properties.
 */
package de.ei.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.install4j.api.SystemInfo;

public class SetupEnvironmentCreaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the context's setVariable; JUnit makes a new test object per method, so each test
     * starts with an empty map.
     */
    private final Map<String, Object> variables = new HashMap<>();

    private SetupEnvironmentCreater creater(File installationDirectory) {
        return new SetupEnvironmentCreater(InstallerExample.context(installationDirectory, "1.8", "17", variables));
    }

    @Test
    public void writesTheRunningJvmToDotSetup() throws Exception {
        assertTrue(creater(folder.getRoot()).create_dot_setup());

        // Exactly three quoted lines in this order; any extra line fails the list comparison.
        assertEquals(Arrays.asList(
                "JAVA_BIN='" + System.getProperty("java.home") + "/bin/java'",
                "JAVA_VERS='" + System.getProperty("java.version") + "'",
                "OS_NAME='" + System.getProperty("os.name") + "'"),
                Files.readAllLines(new File(folder.getRoot(), ".setup").toPath()));
    }

    @Test
    public void setsTheInstallerVariables() {
        assertTrue(creater(folder.getRoot()).create_environment());

        // Bytes halved then turned into MiB, and the expected value is capped at 1024: 16 GiB
        // gives 8192 and so 1024, while 1.5 GiB gives 768.
        long halfMemory = SystemInfo.getPhysicalMemory() / 2 / 1024 / 1024;
        assertEquals(System.getProperty("java.home"), variables.get("javaHome"));
        assertEquals(System.getProperty("java.version"), variables.get("javaVers"));
        assertEquals(System.getProperty("os.name"), variables.get("osName"));
        assertEquals(String.valueOf(Math.min(halfMemory, 1024)), variables.get("maxMem"));
    }

    @Test
    public void aMissingInstallationDirectoryFails() {
        // The .setup file cannot be written into a directory that does not exist, and the method
        // is expected to report false rather than throw.
        assertFalse(creater(new File(folder.getRoot(), "missing")).create_dot_setup());
    }
}
