package de.ei.install4j;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

/**
 * Example that plays the install4j installer, which is the host of these classes and is not run
 * here: it hands them a context and runs the jobs in the order of the installer's script actions.
 * Arguments: installation directory, sys.javaMinVersion, sys.javaMaxVersion, .ins file name (with
 * its leading slash).
 */
public class InstallerExample {

    static {
        // As an installer started with -c: Util.showMessage prints instead of opening a dialog.
        InstallerUtil.setConsole(true);
    }

    /**
     * An installer context that answers only what the classes call; setVariable puts into variables.
     */
    static InstallerContext context(File installationDirectory, String javaMinVersion, String javaMaxVersion,
            Map<String, Object> variables) {
        return (InstallerContext) Proxy.newProxyInstance(InstallerExample.class.getClassLoader(),
                new Class<?>[] {InstallerContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getCompilerVariable":
                        if ("sys.javaMinVersion".equals(args[0])) {
                            return javaMinVersion;
                        }
                        return "sys.javaMaxVersion".equals(args[0]) ? javaMaxVersion : null;
                    case "getInstallationDirectory":
                        return installationDirectory;
                    case "setVariable":
                        variables.put((String) args[0], args[1]);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> variables = new TreeMap<>();
        InstallerContext context = context(new File(args[0]), args[1], args[2], variables);

        System.out.println("findStablePathToJava: " + new JavaFinder().findStablePathToJava(context));
        SetupEnvironmentCreater creater = new SetupEnvironmentCreater(context);
        System.out.println("create_environment: " + creater.create_environment() + " " + variables);
        System.out.println("create_dot_setup: " + creater.create_dot_setup());
        System.out.println("updateWrapperConf: " + new WrapperConfUpdater(context).updateWrapperConf(args[3]));
    }
}
