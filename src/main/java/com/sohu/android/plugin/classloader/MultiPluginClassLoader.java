/*
 * Combines the class loaders of several plugins behind one parent loader. Class loading asks the
 * parent first and only then tries each plugin's loader in the order of the given names, and the
 * first match wins. Native library lookup goes to each plugin's resolveLibrary in the same order,
 * then to the base ClassLoader, which returns null.
 */
package com.sohu.android.plugin.classloader;

import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class MultiPluginClassLoader extends ClassLoader {
    private PluginClassLoader[] pluginLoaders;

    public MultiPluginClassLoader(SHPluginMananger manager, ClassLoader parent, String[] pluginNames) {
        super(parent);
        pluginLoaders = new PluginClassLoader[pluginNames.length];
        for (int i = 0, n = pluginLoaders.length; i < n; i++) {
            SHPluginLoader loader = manager.loadPlugin(pluginNames[i]);
            PluginInfo pi = loader.getPluginInfo();
            // Loads again under the name recorded in the plugin's PluginInfo and keeps that
            // plugin's class loader.
            pluginLoaders[i] = manager.loadPlugin(pi.pluginName).getClassLoader();
        }
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        for (PluginClassLoader loader : pluginLoaders) {
            try {
                // initialize is false, so static initialisers wait until first use, and a miss
                // moves on to the next plugin.
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return super.findClass(className);
    }

    @Override
    protected String findLibrary(String libname) {
        return findLibraryInPlugins(libname);
    }

    String findLibraryInPlugins(String libname) {
        for (PluginClassLoader loader : pluginLoaders) {
            String path = loader.resolveLibrary(libname);
            if (path != null) {
                return path;
            }
        }
        return super.findLibrary(libname);
    }
}
