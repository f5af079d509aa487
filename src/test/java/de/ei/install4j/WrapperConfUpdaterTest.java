/*
 * Checks that WrapperConfUpdater copies the classpath lines of an .ins file into a wrapper
 * configuration in the installation directory. Before each test, a fresh app.ins with two
 * classpath entries and an updater over a context rooted at the temporary folder are made. Each
 * test writes the target file, runs the update and reads the file back line by line.
 */
package de.ei.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WrapperConfUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WrapperConfUpdater updater;

    @Before
    public void writeInsFile() throws IOException {
        write("app.ins", "wrapper.java.classpath.1=lib/app.jar", "wrapper.java.classpath.2=lib/util.jar");
        updater = new WrapperConfUpdater(InstallerExample.context(folder.getRoot(), "1.8", "17", new HashMap<>()));
    }

    @Test
    public void replacesTheClasspathLinesWithTheInsFile() throws IOException {
        // The old classpath lines sit between other settings, so the result shows they are
        // replaced in place and the rest keeps its order.
        write("wrapper.conf", "wrapper.java.command=java", "wrapper.java.classpath.1=old.jar",
                "wrapper.java.classpath.2=old2.jar", "wrapper.java.mainclass=Main");

        // With only the .ins name given, wrapper.conf is the file expected to change.
        assertTrue(updater.updateWrapperConf("/app.ins"));

        assertEquals(Arrays.asList("wrapper.java.command=java", "wrapper.java.classpath.1=lib/app.jar",
                "wrapper.java.classpath.2=lib/util.jar", "wrapper.java.mainclass=Main"), read("wrapper.conf"));
    }

    @Test
    public void takesTheFirstMarkerOfAnotherWrapperFile() throws IOException {
        // The marker line is replaced by the .ins entries, and the existing classpath.10 line is
        // dropped as well.
        write("service.conf", "# service", "%WRAPPER_JAVA_CLASSPATH%", "wrapper.java.classpath.10=x.jar", "end");

        assertTrue(updater.updateWrapperConf("/service.conf", "/app.ins"));

        assertEquals(Arrays.asList("# service", "wrapper.java.classpath.1=lib/app.jar",
                "wrapper.java.classpath.2=lib/util.jar", "end"), read("service.conf"));
    }

    @Test
    public void aMissingInsFileLeavesTheWrapperFileAsItWas() throws IOException {
        write("wrapper.conf", "wrapper.java.classpath.1=old.jar", "wrapper.java.mainclass=Main");

        // The missing .ins yields false, and the read-back shows wrapper.conf untouched.
        assertFalse(updater.updateWrapperConf("/missing.ins"));

        assertEquals(Arrays.asList("wrapper.java.classpath.1=old.jar", "wrapper.java.mainclass=Main"),
                read("wrapper.conf"));
    }

    /**
     * Files.write ends each given line with the line separator, so each argument becomes one line.
     */
    private void write(String name, String... lines) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private List<String> read(String name) throws IOException {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath(), StandardCharsets.UTF_8);
    }
}
