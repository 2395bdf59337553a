/*
 * Loads the classes of one plugin from its file, writing optimised dex into the plugin's data
 * directory and searching its library directory for native code. Native library lookup tries the
 * plugin's own directory first, then defers to the parent loader in the way that fits the parent's
 * type.
 */
package com.sohu.android.plugin.classloader;

import com.sohu.android.plugin.content.PluginInfo;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;

public class PluginClassLoader extends DexClassLoader {
    private PluginInfo pluginInfo;

    private ClassLoader parentLoader;

    public PluginClassLoader(PluginInfo pi, ClassLoader parent) {
        super(pi.pluginFile, pi.dataDir, pi.libraryDir, parent);
        this.pluginInfo = pi;
        this.parentLoader = parent;
    }

    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }

    /**
     * PluginClassLoader#findLibrary(String) is used by the runtime to get lib's absolute path.
     *
     * @param libname name without prefix and suffix.
     * @return absolute path
     */
    @Override
    public String findLibrary(String libname) {
        return resolveLibrary(libname);
    }

    /**
     *
     * @param libname name without prefix and suffix
     * @return absolute path
     */
    String resolveLibrary(String libname) {
        // For libname foo and libraryDir /data/p/lib, this checks /data/p/lib/libfoo.so.
        String soPath = pluginInfo.libraryDir + "/lib" + libname + ".so";
        boolean existed = new File(soPath).exists();
        if (existed) {
            return soPath;
        } else {
            if (parentLoader == null) {
                return super.findLibrary(libname);
            } else if (parentLoader instanceof MultiPluginClassLoader) {
                return ((MultiPluginClassLoader) parentLoader).findLibraryInPlugins(libname);
            } else if (parentLoader instanceof PluginClassLoader) {
                return ((PluginClassLoader) parentLoader).resolveLibrary(libname);
            } else if (parentLoader instanceof BaseDexClassLoader) {
                return ((BaseDexClassLoader) parentLoader).findLibrary(libname);
            } else {
                return super.findLibrary(libname);
            }
        }
    }
}
