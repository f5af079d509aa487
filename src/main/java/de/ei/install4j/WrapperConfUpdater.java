/*
 * Rewrites a service wrapper configuration file in the installation directory, replacing its
 * classpath entries with the lines of a separate file. updateConfFile first reads the whole
 * wrapper file into wrapperConf, collapsing its classpath lines into marker entries. It then
 * overwrites the file, writing the other file's lines in place of a marker. An IOException is
 * shown through Util.showMessage and returns false.
 */
package de.ei.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class WrapperConfUpdater {
    private final InstallerContext context;
    private ArrayList<String> wrapperConf;
    
    public WrapperConfUpdater(InstallerContext context) {
        this.context = context;
    }

    
    public boolean updateWrapperConf(String _insName) {
    	// Both names are appended directly to the installation directory path, so each must begin
    	// with a separator.
    	return updateWrapperConf("/wrapper.conf", _insName);
    }
    
    
    
    public boolean updateWrapperConf(String _wrapperName, String _insName) {
        try {
            File insFile = new File(context.getInstallationDirectory() + _insName);
            File wrapperFile = new File(context.getInstallationDirectory() + _wrapperName);
            updateConfFile(wrapperFile, insFile);
            return true;
        } catch (IOException e) {
            Util.showMessage(e.getMessage());
            return false;
        }
    }
    
    
    private void updateConfFile(File wrapperFile, File insFile) 
    throws FileNotFoundException, IOException {

        // read wrapper file
        String line;
        // The whole file is buffered so that reading finishes before FileWriter truncates the same
        // file; the list is rebuilt on each call.
        wrapperConf = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(wrapperFile))) {
            while ((line = in.readLine()) != null) {
                // The order of tests matters. Lines starting with wrapper.java.classpath.1 (which
                // also matches .10 and .11) or %WRAPPER_JAVA_CLASSPATH% become a marker. Other
                // classpath lines such as .2 are dropped.
                if(line.startsWith("wrapper.java.classpath.1")) {
                    wrapperConf.add("wrapper.java.classpath.1");
                } else if(line.startsWith("%WRAPPER_JAVA_CLASSPATH%")) {
                    wrapperConf.add("wrapper.java.classpath.1");
                } else if(line.startsWith("wrapper.java.classpath")) {
                    continue;
                } else {
                    wrapperConf.add(line);
                }
            }
        }
        
        // insert classpath in wrapper file
        try (BufferedReader insReader = new BufferedReader(new FileReader(insFile))) {
            try (PrintWriter out = new PrintWriter(new FileWriter(wrapperFile))) {
                for(String confLine: wrapperConf) {
                    if(confLine.startsWith("wrapper.java.classpath.1")) {
                        // The first marker uses up insReader, so any later marker writes nothing.
                        // With both a .1 line and a %WRAPPER_JAVA_CLASSPATH% line, the classpath
                        // appears once.
                        while((line = insReader.readLine()) != null) {
                            out.println(line);
                        }
                    } else {
                        out.println(confLine);
                    }
                }
            }
        }   
    }
}
