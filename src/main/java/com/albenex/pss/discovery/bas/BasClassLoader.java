package com.albenex.pss.discovery.bas;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader (-Djava.system.class.loader=com.albenex.pss.discovery.bas.BasClassLoader): delegates to
 * the application class loader and takes the downloaded RTA jar on at run time.
 */
public class BasClassLoader extends URLClassLoader {
    static {
        // Lets loads of different classes run in parallel. This must happen in the static block,
        // before any instance exists.
        ClassLoader.registerAsParallelCapable();
    }

    public BasClassLoader(ClassLoader parent) {
        // Starts with no URLs. add() appends the jar later, and the parent is searched first.
        super("bas", new URL[0], parent);
    }

    public void add(URL url) {
        addURL(url);
    }
}
