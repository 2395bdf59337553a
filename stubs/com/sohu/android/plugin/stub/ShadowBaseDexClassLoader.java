/*
 * Stand-in for the Android runtime's dex loading, which Robolectric lacks: a Robolectric shadow of
 * dalvik.system.BaseDexClassLoader that defines classes from the .class entries of the plugin jar
 * (its dex path) and finds native libraries in its library search path. Registered for the tests in
 * robolectric.properties.
 */
package com.sohu.android.plugin.stub;

import dalvik.system.BaseDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
	@RealObject
	private BaseDexClassLoader realObject;
	private String dexPath;
	private String librarySearchPath;

	@Implementation
	protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
			ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
		this.dexPath = dexPath;
		this.librarySearchPath = librarySearchPath;
	}

	/**
	 * Reads JVM .class entries from each jar in dexPath and defines them in the real loader
	 * through ClassLoader.defineClass; Android's loader reads dex code instead.
	 */
	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (String path : dexPath.split(File.pathSeparator)) {
			try (ZipFile zip = new ZipFile(path)) {
				ZipEntry entry = zip.getEntry(name.replace('.', '/') + ".class");
				if (entry == null) {
					continue;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = zip.getInputStream(entry)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				}
				byte[] bytes = out.toByteArray();
				Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
				define.setAccessible(true);
				return (Class<?>) define.invoke(realObject, name, bytes, 0, bytes.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Only the librarySearchPath directories are searched, and a null path gives null, unlike
	 * Android, whose loader also searches the system library directories.
	 */
	@Implementation
	public String findLibrary(String libraryName) {
		if (librarySearchPath != null) {
			for (String dir : librarySearchPath.split(File.pathSeparator)) {
				File file = new File(dir, System.mapLibraryName(libraryName));
				if (file.isFile()) {
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}

	@Implementation
	public String toString() {
		return getClass().getSimpleName() + "[" + dexPath + "]";
	}
}
