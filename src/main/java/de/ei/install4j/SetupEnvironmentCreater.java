/*
 * Records the running JVM's home, its version and the OS name for the installed application.
 * create_dot_setup writes them as single-quoted shell-style assignments to a .setup file in the
 * installation directory. create_environment stores them as installer variables, together with a
 * maxMem value.
 */
package de.ei.install4j;

import com.install4j.api.SystemInfo;
import com.install4j.api.Util;
import com.install4j.api.context.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class SetupEnvironmentCreater {
    private final Context context;

    public SetupEnvironmentCreater(Context context) {
        this.context = context;
    }

    public boolean create_dot_setup() {
        try {
            String javaHome = System.getProperty("java.home");
            String javaVersion = System.getProperty("java.version");
            String osName = System.getProperty("os.name");
            // Creates or overwrites .setup, e.g. JAVA_BIN='/opt/jre/bin/java'. A failure to open
            // it is shown as a message and returns false.
            try (PrintStream out = new PrintStream(new FileOutputStream(context.getInstallationDirectory() + "/.setup"))) {
                out.println("JAVA_BIN='" + javaHome + "/bin/java'");
                out.println("JAVA_VERS='" + javaVersion + "'");
                out.println("OS_NAME='" + osName + "'");
            }
            
            return true;
            
        } catch (FileNotFoundException e) {
            Util.showMessage(e.getMessage());
            return false;
        }
    }
    
    public boolean create_environment() {
        context.setVariable("javaHome", System.getProperty("java.home"));
        context.setVariable("javaVers", System.getProperty("java.version"));
        context.setVariable("osName", System.getProperty("os.name"));
        
        // Setzen von maxMem
        long maxMem = 1024;
        // On other platforms the default of 1024 is kept.
        if (Util.isMacOS() || Util.isWindows() || Util.isLinux()) {
            // This is half the physical memory in MiB, capped at 1024. For example, 1536 MiB gives
            // 768, which is used, while 16384 MiB gives 8192, so 1024 stays.
            long physMemMbytes = Math.round((SystemInfo.getPhysicalMemory()/2)/(1024)/(1024));
            if (physMemMbytes < 1024)
                maxMem = physMemMbytes;
        }
        context.setVariable("maxMem", String.valueOf(maxMem));
        
        
        return true;
    }
}
