/*
 * Locates a Java installation home for an install4j installer and registers it with
 * JVMSelector.setPreferredJVM. findStableJavaHome tries three sources in a fixed order: an OS- and
 * version-specific location chosen from the sys.javaMinVersion compiler variable, then an
 * alternate path that install4j's JVM list gives for the running JVM, then JAVA_HOME checked
 * against the min and max version compiler variables. The first candidate whose bin/java exists
 * and is executable is used. OS detection reads os.name, then Linux release files, and on macOS
 * runs /usr/libexec/java_home.
 */
package de.ei.install4j;

import com.install4j.api.JVMSelector;
import com.install4j.api.context.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JavaFinder {

	enum Arch {
		UNKNOWN, x86_64, arm64
	};
	
	enum JavaVersion {
		UNKNOWN, JAVA8, JAVA11, JAVA17
	};
	
	enum OS {
		UNKNOWN, SLES11, RHEL7, RHEL8, MACOSX
	};
	
	
	
	/**
	 * Appends /bin/java to the home found by findStableJavaHome, so it has the same side effect on
	 * the preferred JVM; returns null when no source yields a home.
	 */
	public String findStablePathToJava(Context context) throws IOException {
		String javaHome = findStableJavaHome(context);
		if (javaHome != null) {
			return (new File(javaHome + "/bin/java")).getPath();
		}
		return null;
	}
	
	public String findStableJavaHome(Context context) throws IOException {
		JavaVersion javaVersion = getJavaMinVersion(context);
		
		File javaHome = getOSSpecificJavaHome(javaVersion);
		// existsJavaExec accepts null, so an unknown OS or version, which leaves javaHome null,
		// simply falls through to the next source.
		if (existsJavaExec(javaHome)) {
			JVMSelector.setPreferredJVM(javaHome.getPath());
			return javaHome.getPath();
		} 
		
		javaHome = getJavaHomeFromSystemProperty();
		if (existsJavaExec(javaHome)) {
			JVMSelector.setPreferredJVM(javaHome.getPath());
			return javaHome.getPath();
		}
		
		javaHome = getJavaHomeFromEnvironment(context);
		if (existsJavaExec(javaHome)) {
			JVMSelector.setPreferredJVM(javaHome.getPath());
			return javaHome.getPath();
		}

		return null;
	}
	
	
	/**
	 * Returns null for an UNKNOWN OS or UNKNOWN version. Apart from the RHEL7 Java 8 chain,
	 * nothing here checks that the directory exists; the caller does that.
	 */
	private File getOSSpecificJavaHome(JavaVersion javaVersion) {
		OS os = getOS();
		File javaHome = null;
		if (os == OS.SLES11) {
			// javaMinVersion
			if (javaVersion == JavaVersion.JAVA8) {
				javaHome = new File("/usr/lib64/jvm/jre8");
			} else if (javaVersion == JavaVersion.JAVA11) {
				javaHome = new File("/usr/lib64/jvm/jre11");
			} else if (javaVersion == JavaVersion.JAVA17) {
				javaHome = new File("/usr/lib64/jvm/jre17");
			}
		} else if (os == OS.RHEL7) {
			if (javaVersion == JavaVersion.JAVA8) {
				javaHome = new File("/usr/java/default");
    			// RHEL7 with Java 8 tries three homes in order. The last one is assigned without a
    			// check, and the caller's existsJavaExec decides whether it is used.
    			if (!existsJavaExec(javaHome)) {
    				javaHome = new File("/usr/java/default/jre");
    				if (! existsJavaExec(javaHome)) {
    		    		javaHome = new File("/usr/lib/jvm/jre-1.8.0");
    				}
    			}
			} else if (javaVersion == JavaVersion.JAVA11) {
				javaHome = new File("/usr/lib/jvm/jre-11");
			} else if (javaVersion == JavaVersion.JAVA17) {
				javaHome = new File("/usr/lib/jvm/jre-17");
			}
		} else if (os == OS.RHEL8) {
			if (javaVersion == JavaVersion.JAVA8) {
				javaHome = new File("/usr/lib/jvm/jre-1.8.0");
			} else if (javaVersion == JavaVersion.JAVA11) {
				javaHome = new File("/usr/lib/jvm/jre-11");
			} else if (javaVersion == JavaVersion.JAVA17) {
				javaHome = new File("/usr/lib/jvm/jre-17");
			}
		} else if (os == OS.MACOSX) {
			if (javaVersion == JavaVersion.JAVA8) {
				javaHome = this.getJavaHomeForMac("1.8");
			} else if (javaVersion == JavaVersion.JAVA11) {
				javaHome = this.getJavaHomeForMac("11");
			} else if (javaVersion == JavaVersion.JAVA17) {
				javaHome = this.getJavaHomeForMac("17");
			}
		}
		
		return javaHome;
	}
	
	
	/**
	 * Does not return java.home itself. It returns a listed JVM location whose bin/java resolves
	 * to the same file under a different path, such as a symlinked directory. If java.home is
	 * listed only under its own path, or not at all, the result is null. Without a break, the last
	 * match wins.
	 */
	private File getJavaHomeFromSystemProperty() throws IOException {
		File javaHome = new File(System.getProperty("java.home"));

		File javaProg = new File(javaHome + "/bin/java");
		
		// JVM locations that resolve to the same java program under a different path
		JVMSelector.JVMLocation[] jvmlocations = JVMSelector.getJVMLocations();
		boolean found = false;
		for (JVMSelector.JVMLocation loc : jvmlocations) {
			File locProg = new File(loc.getJavaHome() + "/bin/java");
			// Canonical files resolve symlinks, and an IOException from getCanonicalFile
			// propagates to findStableJavaHome's caller.
			if (locProg.getCanonicalFile().equals(javaProg.getCanonicalFile()) && !locProg.getPath().equals(javaProg.getPath())) {
				javaHome = loc.getJavaHome();
				found = true;
			}
		}
		
		if (found) {
			return javaHome;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the path to the JRE from the environment variable JAVA_HOME
	 * and checks if the java exectuable is related to javaMinVersion and javaMaxVersion
	 */
	private File getJavaHomeFromEnvironment(Context context) throws IOException {
		if (System.getenv("JAVA_HOME") != null) {
			File javaHome = new File(System.getenv("JAVA_HOME"));
			File javaProg = new File(javaHome + "/bin/java");
			
			JVMSelector.JVMLocation jvmloc = JVMSelector.getJVMLocation(javaHome, context.getCompilerVariable("sys.javaMinVersion"), context.getCompilerVariable("sys.javaMaxVersion"), false);
			// A null location means install4j found no JVM at JAVA_HOME within the version bounds.
			// Even a non-null location is accepted only if its bin/java is the same file.
			if (jvmloc != null) {
				File locProg = new File(jvmloc.getJavaHome() + "/bin/java");
				if (locProg.getCanonicalFile().equals(javaProg.getCanonicalFile())) {
					return jvmloc.getJavaHome();
				}
			}
		}
		return null;
	}


	/**
	 * Checks only that bin/java exists and is executable, not which Java version it is.
	 */
	private boolean existsJavaExec(File javaHome) {
		boolean found = false;
		if (javaHome != null) {
			File javaProg = new File(javaHome + "/bin/java");
			if (javaProg.exists() && javaProg.canExecute())
				found = true;
		}
		return found;
	}
    
	
	/**
	 * Matching ignores case: "amd64" gives x86_64, "aarch64" gives arm64, and anything else gives
	 * UNKNOWN.
	 */
	private Arch getArch() {
		String osArch = System.getProperty("os.arch");
		Arch arch;
		if (osArch.equalsIgnoreCase("amd64")) {
			arch = Arch.x86_64;
		} else if (osArch.equalsIgnoreCase("aarch64")) {
			arch = Arch.arm64;
		} else {
			arch = Arch.UNKNOWN;
		}
		return arch;
	}
	
	/**
	 * Matching is exact: "1.8", "11" and "17" map to their constants. Any other value, such as
	 * "21" or "1.8.0", gives UNKNOWN and so skips the OS-specific lookup.
	 */
	private JavaVersion getJavaMinVersion(Context context) {
		String javaMinVersion = context.getCompilerVariable("sys.javaMinVersion");
		
		JavaVersion javaVersion;
		if (javaMinVersion.equals("1.8")) {
			javaVersion = JavaVersion.JAVA8;
		} else if (javaMinVersion.equals("11")) {
			javaVersion = JavaVersion.JAVA11;
		} else if (javaMinVersion.equals("17")) {
			javaVersion = JavaVersion.JAVA17;
		} else {
			javaVersion = JavaVersion.UNKNOWN;
		}
		return javaVersion;
	}	
	
	
	/**
	 * Detects the OS; Linux flavors are read from /etc/issue or /etc/redhat-release
	 */
	private OS getOS() {
		String osName = System.getProperty("os.name");
		OS os = OS.UNKNOWN;
		
		if (osName != null) {
			// The Linux test ignores case, while the macOS test needs the exact name "Mac OS X".
			if (osName.toLowerCase().contains("linux")) {
				// Determine linux flavor
				os = getOSFromConfigFile("/etc/issue");
				// Fall back to /etc/redhat-release
				if (os == OS.UNKNOWN) {
			    	// Runs only when /etc/issue was missing, unreadable or matched nothing.
			    	os = getOSFromConfigFile("/etc/redhat-release");
				}
			} else if (osName.equals("Mac OS X")) {
				os = OS.MACOSX;
			}
		}
		
		return os;
	}


	/**
	 * Lowercases the lines and matches substrings, so a later matching line overrides an earlier
	 * one. Any IOException, including a missing file, leaves UNKNOWN.
	 */
	private OS getOSFromConfigFile(String configFile) {
		OS os = OS.UNKNOWN;
		try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
		    String line = reader.readLine();
		    
		    // The first five lines 
		    if (line != null) {
		    	int lineCount = 0;
		    	// Caps the scan at five lines; a matching sixth line is never read.
		    	while (lineCount < 5 && line != null) {
		    	    lineCount++;
		    	    line = line.toLowerCase();
		    	    
		    	    if (line.contains("suse linux enterprise server 11")) {
		    	    	os = OS.SLES11;
					} else if (line.contains("centos linux release 7")) {
						os = OS.RHEL7;
					} else if (line.contains("almalinux release 8")) {
						os = OS.RHEL8;
					}
		    	    
		    	    line = reader.readLine();
		    	}
			}
		} catch (IOException e) {
		}
		
		return os;
	}

	
	/**
	 * The version is joined to the flag as one argument, e.g. "-v17". The first output line is
	 * taken as the home path, and the result is null if nothing was read.
	 */
	private File getJavaHomeForMac(String version) {
		String javaHome = this.runCommand("/usr/libexec/java_home", "-v" + version);
		if (javaHome != null) {
			return new File(javaHome);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Reads only the first line of standard output before waiting for the process. Any exception
	 * is swallowed, so the result is whatever was read before it: null if the failure came before
	 * readLine.
	 */
	private String runCommand(String command, String arg) {
	    Process p;
	    String result = null;
	    try {
	        ProcessBuilder pb = new ProcessBuilder(command, arg);
	        p = pb.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			result = reader.readLine();

			p.waitFor();
			
			p.destroy();
	    } catch (Exception e) {
	    }
	    return result;
	}

	
	
}
