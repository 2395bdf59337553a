/*
 * Manages one plugin packaged as a jar. It deploys the jar from host assets or from a downloaded
 * stream into a per-plugin directory and extracts its native libraries. It parses the jar as a
 * package archive and lazily builds its class loader, asset manager, base context and
 * PluginApplication. The constructor fixes the plugin paths and built-in properties; init, guarded
 * by the inited flag, then applies any staged upgrade, deploys, initializes dependencies and
 * creates the class loader. The marker files deploy_plugin.ok and upgrade_plugin.ok are created
 * only after their jars are written, so a jar without its marker counts as not installed. Intents
 * aimed at plugin components are resolved against the parsed package and rewritten into intents
 * for host proxy activities, services and receivers.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.classloader.PluginClassLoader;
import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.content.PluginContext;
import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.content.PluginLoaderContext;
import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.android.plugin.helper.AssetManagerBuilder;
import com.sohu.android.plugin.helper.PluginApplicationHelper;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.android.plugin.utils.CPResourceUtil;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Plugin loader
 */
public class SHPluginLoader {

	/**
	 * Bit mask read by getHostResourceId. 65535 sets all low 16 bits, so bit 4 is on and resource
	 * ids pass through unmapped until getApplication replaces the mask with the application's
	 * pluginFeatureFlags.
	 */
	public int featureFlags = 65535;

	/**
	 * Last value computed by getDefaultLoadingLayoutId; it is recomputed on each call, not cached.
	 */
	private int loadingLayoutId = 0;

	/**
	 * Receivers created by getBroadcastReceiver, keyed by plugin class name, so each receiver
	 * class is instantiated once per loader.
	 */
	private Map<String, PluginBroadcastReceiver> broadcastReceivers = new HashMap<String, PluginBroadcastReceiver>();

	private Context hostContext;

	private PluginInfo pluginInfo;

	/**
	 * Copy-on-write set, so callbacks may be added or removed while notifyUpdateStateChanged
	 * iterates on the main thread; adding the same callback twice keeps one entry.
	 */
	private Set<StateChangeCallback> stateChangeCallbacks = new CopyOnWriteArraySet<SHPluginLoader.StateChangeCallback>();

	public void addPluginInitFromServerCallback(StateChangeCallback callback) {
		stateChangeCallbacks.add(callback);
	}

	public void removePluginInitFromServerCallback(StateChangeCallback callback) {
		stateChangeCallbacks.remove(callback);
	}

	/**
	 * Finds the loader that owns a class. Only classes defined by a PluginClassLoader map to a
	 * plugin, looked up by plugin name through the manager; host and system classes give null.
	 */
	public static SHPluginLoader getPluginLoader(Class<?> clazz) {
		if (clazz.getClassLoader() instanceof PluginClassLoader) {
			return SHPluginMananger.mananger.loadPlugin(
					((PluginClassLoader) clazz.getClassLoader()).getPluginInfo().pluginName);
		} else {
			return null;
		}
	}

	/**
	 * Order matters: initPluginInfo sets the paths, loadBuildInProperties reads buildInSplit from
	 * assets, and initDeployDir uses that split count to size its free-space check.
	 */
	SHPluginLoader(Context context, String pluginName) {
		// Keeps the application context, so the loader does not hold on to an activity passed in.
		this.hostContext = context.getApplicationContext();
		this.initPluginInfo(pluginName);
		this.loadBuildInProperties();
		this.initDeployDir();
	}

	/**
	 * Maps plugin resource ids to host ids. 0 serves as the not-yet-cached marker because valid
	 * resource ids are never 0.
	 */
	private SparseIntArray resourceIdCache = new SparseIntArray();

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int installedVersion = 0;

	public void setInstalledVersion(int installedVersion) {
		this.installedVersion = installedVersion;
	}

	public int getInstalledVersion() {
		return installedVersion;
	}

	public int getHostLayoutId(int pluginLayoutId) {
		return getHostResourceId("layout", pluginLayoutId);
	}

	public int getHostAnimId(int pluginAnimId) {
		return getHostResourceId("anim", pluginAnimId);
	}

	public int getHostStyleId(int pluginStyleId) {
		return getHostResourceId("style", pluginStyleId);
	}

	public int getHostId(int pluginId) {
		return getHostResourceId("id", pluginId);
	}

	public int getHostDrawableId(int pluginDrawableId) {
		return getHostResourceId("drawable", pluginDrawableId);
	}

	/**
	 * Maps a plugin resource to the host resource with the same type and entry name. For example,
	 * 'com.x.video:layout/main' becomes 'com.host:layout/main' when the plugin is com.x.video and
	 * the host package is com.host. A type mismatch, a miss or a lookup failure falls back to the
	 * plugin id itself, and that result is cached too, so the lookup runs once per id.
	 */
	public int getHostResourceId(String typeName, int pluginResourceId) {
		if ((this.featureFlags & 4) != 0) {
			return pluginResourceId;
		}
		if (pluginResourceId == 0) {
			return 0;
		}
		int resourceId = 0;
		resourceId = resourceIdCache.get(pluginResourceId, 0);
		if (resourceId == 0) {
			try {
				Resources res = getPluginBaseContext().getResources();
				String pluginResourceTypeName = res.getResourceTypeName(pluginResourceId);
				if (!TextUtils.isEmpty(pluginResourceTypeName)) {
					if (typeName.equals(pluginResourceTypeName)) {
						String resourceName = res.getResourceName(pluginResourceId);
						// getResourceName returns 'package:type/entry', so replacing the plugin
						// name retargets the package part to the host.
						resourceName = resourceName.replace(pluginInfo.pluginName, hostContext.getPackageName());
						// With a fully qualified name, getIdentifier needs no type or package and
						// returns 0 when the host has no such resource.
						resourceId = hostContext.getResources().getIdentifier(resourceName, null, null);
					}
				}
			} catch (Resources.NotFoundException e) {
				// ignore
			}
			if (resourceId == 0) {
				resourceId = pluginResourceId;
			}
			resourceIdCache.put(pluginResourceId, resourceId);
		}
		return resourceId;
	}

	/**
	 * Prefers the layout found by CPResourceUtil under the '<pluginName>.api' package and falls
	 * back to the host's own sohuplugin_default_loading layout; 0 means neither has it.
	 */
	public int getDefaultLoadingLayoutId() {
		loadingLayoutId = CPResourceUtil.getIdentifier("sohuplugin_default_loading", "layout", pluginInfo.pluginName + ".api");
		if (loadingLayoutId == 0) {
			loadingLayoutId = hostContext.getResources().getIdentifier("sohuplugin_default_loading", "layout", hostContext.getPackageName());
		}
		return loadingLayoutId;
	}

	/**
	 * Opens a file bundled for this plugin in host assets under SHPlugins/<pluginName>/<path>. It
	 * throws IOException when the file is absent, which loadBuildInProperties treats as not built
	 * in.
	 */
	public InputStream getPluginResource(String path) throws IOException {
		return hostContext.getAssets().open("SHPlugins" + File.separator + pluginInfo.pluginName + File.separator + path);
	}

	/**
	 * Derives the storage paths, for example dataDir <steamer dir>/com.x.video and libraryDir
	 * <steamer dir>/com.x.video/lib/<cpu arch>. The deploy directory and jar path are set later by
	 * initDeployDir.
	 */
	private void initPluginInfo(String pluginName) {
		pluginInfo = new PluginInfo();
		pluginInfo.pluginName = pluginName;
		pluginInfo.dataDir = SHPluginMananger.mananger.getSTeamerDir().getAbsolutePath() + File.separator + pluginName;
		pluginInfo.libraryDir = pluginInfo.dataDir + File.separator + "lib/" + SHPluginMananger.mananger.getCpuArch();
	}

	/**
	 * Reads the built-in plugin's version, split count and optional build time from the asset copy
	 * of deploy_plugin.properties.
	 */
	private void loadBuildInProperties() {
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = getPluginResource("deploy_plugin.properties");
			properties.load(is);

			// A missing property makes valueOf throw and lands in the Throwable handler. If the
			// version parses but the split does not, buildInVersion is already set.
			pluginInfo.buildInVersion = Integer.valueOf(properties.getProperty("deploy.plugin.version"));
			pluginInfo.buildInSplit = Integer.valueOf(properties.getProperty("deploy.plugin.split"));
			String buildInBuildTimeStr = properties.getProperty("deploy.plugin.buildTime", null);
			// Build time is optional; a malformed value is ignored and buildInBuildTime keeps its
			// previous value.
			if (!TextUtils.isEmpty(buildInBuildTimeStr)) {
				try {
					pluginInfo.buildInBuildTime = Long.valueOf(buildInBuildTimeStr);
				} catch (Exception e) {
				}
			}
		} catch (Throwable e) {
			Log.w("SHPluginLoader", "Plugin: " + pluginInfo.pluginName + " is not an build in plugin");
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Reads deploy_plugin.properties from inside the deployed jar rather than from assets, filling
	 * dependencies, minimum framework version, library flag and build time. Any failure is logged
	 * and leaves those fields as they were.
	 */
	private void loadDeployProperties() {
		Properties properties = new Properties();
		InputStream is = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(pluginInfo.pluginFile);
			ZipEntry entry = zipFile.getEntry("deploy_plugin.properties");
			is = zipFile.getInputStream(entry);
			properties.load(is);
			String dependFileStr = properties.getProperty("deploy.plugin.depends");
			if (!TextUtils.isEmpty(dependFileStr)) {
				// Dependencies are colon separated, so 'a:b' gives two names. dependNames is
				// assigned before the loop, so it stays set even if loading a dependency throws.
				dependNames = dependFileStr.split(":");
				PluginInfo[] depends = new PluginInfo[dependNames.length];
				int i = 0;
				for (String name : dependNames) {
					// loadPlugin yields each dependency's loader, and its PluginInfo is stored in
					// depends in the same order as the names.
					depends[i++] = SHPluginMananger.mananger.loadPlugin(name).getPluginInfo();
				}
				pluginInfo.depends = depends;
			}
			String minDeployVersion = properties.getProperty("deploy.plugin.minSTeamerVersion");
			if (!TextUtils.isEmpty(minDeployVersion)) {
				pluginInfo.minSTeamerVersion = Integer.valueOf(minDeployVersion);
			}
			String library = properties.getProperty("deploy.plugin.library");
			if (!TextUtils.isEmpty(library)) {
				pluginInfo.isLibrary = Boolean.valueOf(library);
			}
			String buildTimeStr = properties.getProperty("deploy.plugin.buildTime", null);
			if (!TextUtils.isEmpty(buildTimeStr)) {
				try {
					pluginInfo.buildTime = Long.valueOf(buildTimeStr);
				} catch (Exception e) {
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Log.w("SHPluginLoader", "Plugin: " + pluginInfo.pluginName + "do not has plugin_deploy.properties");
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(zipFile);
		}
	}

	/**
	 * Chooses where the jar lives. The default is the internal dataDir. The external steamer dir
	 * is used when the host is debuggable, or when the plugin is not installed and internal space
	 * is short, and only if external space exceeds the same threshold.
	 */
	private void initDeployDir() {
		pluginInfo.deployDir = pluginInfo.dataDir;
		boolean dbg = (hostContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// 如果模块未安装且内部存储空间不足，用外部(外部空间空间不足这里也无法处理，因为模块还未安装，记录不知下载并校验)
		long deployOutSize = Math.max(pluginInfo.buildInSplit, 4) * 4
				* 1024 * 1024;// 单b为单位
		// The threshold is max(buildInSplit, 4) * 4 MiB, so 0 or 3 splits need 16 MiB (16777216
		// bytes) and 10 splits need 40 MiB. isInstalled here checks dataDir, since deployDir was
		// just set to it.
		if ((dbg || (!isInstalled() && FileUtils.getInternalAvailableSpace() < deployOutSize)) && FileUtils.getExternalAvailableSpace() > deployOutSize) {
			File dir = SHPluginMananger.mananger.getExternalSTeamerDir();
			// If the external directory cannot be created, deployDir stays internal.
			if (dir.isDirectory() || dir.mkdirs()) {
				pluginInfo.deployDir = dir.getAbsolutePath() + File.separator + pluginInfo.pluginName;
			}
		}
		pluginInfo.pluginFile = pluginInfo.deployDir + File.separator + "deploy_plugin.jar";
	}

	/**
	 * A plugin counts as installed only when both the jar and its ok marker exist in deployDir.
	 */
	public boolean isInstalled() {
		return new File(pluginInfo.deployDir, "deploy_plugin.ok").exists() && new File(pluginInfo.deployDir, "deploy_plugin.jar").exists();
	}

	/**
	 * Set only at the end of a successful init and cleared by finishInstall while no class loader
	 * exists.
	 */
	private boolean inited;

	public boolean isInited() {
		return inited;
	}

	public static interface PluginInitCallback {
		public void onPluginInited(SHPluginLoader pluginLoader, boolean success);
	}

	/**
	 * Delivers the result on the main thread, directly when already on it and otherwise by posting
	 * to the main handler.
	 */
	private void notifyPluginInited(final PluginInitCallback callback, final boolean success) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onPluginInited(SHPluginLoader.this, success);
		} else {
			PluginHandlerThread.mainHandler().post(new Runnable() {
				public void run() {
					callback.onPluginInited(SHPluginLoader.this, success);
				}
			});
		}
	}

	/**
	 * Loaders that are already initialized report success at once. Otherwise init runs on the
	 * default plugin handler thread. An exception there is saved through CrashReporter and
	 * reported as failure instead of crashing.
	 */
	public void initInBackground(final PluginInitCallback callback) {
		if (isInited()) {
			notifyPluginInited(callback, true);
		} else {
			PluginHandlerThread.defaultHandler().post(new Runnable() {
				@Override
				public void run() {
					boolean success = false;
					try {
						init();
						success = true;
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.saveError(new RuntimeException("this exception will not restart tha app." + " Using dir:" + pluginInfo.deployDir
								+ ", internal dir:" + SHPluginMananger.mananger.getSTeamerDir() + ", external dir:"
								+ SHPluginMananger.mananger.getExternalSTeamerDir(), e));
					}
					notifyPluginInited(callback, success);
				}
			});
		}
	}

	public boolean isBuildIn() {
		return pluginInfo.buildInVersion > 0;
	}

	private String[] dependNames;

	/**
	 * Synchronized and guarded by inited, so concurrent or repeated calls do the work once.
	 */
	public synchronized void init() {
		if (isInited()) {
			return;
		}
		FileUtils.mkdirs(pluginInfo.dataDir);
		// A staged upgrade is applied first so the following deploy check sees the new jar. inited
		// is still false here, so installFromStream writes straight to the deploy jar.
		upgradePendingPlugin();
		installBuildInPlugin(false);
		loadPackageInfo();
		// installBuildInPlugin may have filled dependNames through loadDeployProperties, and this
		// loop relies on that.
		if (dependNames != null) {
			for (String name : dependNames) {
				// Each dependency is initialized before this plugin's class loader is built below.
				SHPluginLoader loader = SHPluginMananger.mananger.loadPlugin(name);
				loader.init();
			}
		}
		// 注册检测插件更新在安装的广播
		IntentFilter filter = new IntentFilter(ACTION_UPDATE_SUCCESS);
		// Listens for this plugin's upgrade-success broadcast so the process can be restarted to
		// pick up the new code.
		hostContext.registerReceiver(new UpdateSuccessReceiver(), filter);
		getPluginPackageManager();
		getClassLoader();
		// Set last, so a failure in any earlier step leaves the loader uninitialized and lets init
		// be retried.
		inited = true;
	}

	private PluginPackageManager pluginPackageManager;

	public boolean isPluginPackageManagerLoaded() {
		return pluginPackageManager != null;
	}

	/**
	 * Created lazily on first use and kept for the loader's lifetime.
	 */
	public PluginPackageManager getPluginPackageManager() {
		if (pluginPackageManager == null) {
			pluginPackageManager = new PluginPackageManager(hostContext, this);
		}
		return pluginPackageManager;
	}

	private PackageInfo packageInfo;

	public boolean isPluginPackageInfoLoaded() {
		return packageInfo != null;
	}

	/**
	 * Makes sure a built-in plugin is deployed before parsing its jar; returns null when the jar
	 * cannot be parsed.
	 */
	public PackageInfo getPluginPackageInfo() {
		if (packageInfo != null) {
			return packageInfo;
		}
		installBuildInPlugin(false);
		return loadPackageInfo();
	}

	/**
	 * Parses the deployed jar as a package archive once. A null result is not cached, so the next
	 * call tries again.
	 */
	private PackageInfo loadPackageInfo() {
		if (packageInfo == null) {
			// 65535 asks for every flag in the low 16 bits; from API 20 on, GET_SIGNATURES is
			// removed from that set.
			int flag = 65535;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				flag &= ~PackageManager.GET_SIGNATURES;
			}

			packageInfo = hostContext.getPackageManager().getPackageArchiveInfo(pluginInfo.pluginFile, flag);
		}
		return packageInfo;
	}

	public ActivityInfo getPluginActivityInfo(String className) {
		return getPluginComponentInfo(className, 0);
	}

	public ServiceInfo getPluginServiceInfo(String className) {
		return getPluginComponentInfo(className, 1);
	}
	
	public ActivityInfo getPluginReceiverInfo(String className) {
		return getPluginComponentInfo(className, 2);
	}

	public ProviderInfo getPluginProviderInfo(String className) {
		return getPluginComponentInfo(className, 3);
	}

	/**
	 * type selects the component list: 0 activities, 1 services, 2 receivers, 3 providers; any
	 * other value gives null. The caller must pick T to match type, since the cast is unchecked.
	 */
	public <T extends ComponentInfo> T getPluginComponentInfo(String className, int type) {
		if (getPluginPackageInfo() == null) {
			return null;
		}
		ComponentInfo[] components = null;
		switch (type) {
		case 0:
			components = packageInfo.activities;
			break;
		case 1:
			components = packageInfo.services;
			break;
		case 2:
			components = packageInfo.receivers;
			break;
		case 3:
			components = packageInfo.providers;
			break;
		default:
			return null;
		}
		if (components != null) {
			T info = null;
			// A relative name is resolved against the plugin name, so '.MainActivity' in plugin
			// com.x.video becomes com.x.video.MainActivity.
			if (className.startsWith(".")) {
				className = pluginInfo.pluginName + className;
			}
			// Returns the first component whose name matches exactly, or null.
			for (ComponentInfo item : components) {
				if (item.name.equals(className)) {
					info = (T) item;
					break;
				}
			}
			return info;
		}
		return null;
	}
	
	/**
	 * Whether the jar in deployDir has been checked or written during this loader's life; lets
	 * installBuildInPlugin skip repeat work.
	 */
	private boolean pluginDeployed = false;

	/**
	 * Two-letter suffix for split index i: the first letter is i / 26 and the second is i % 26, so
	 * 0 gives 'aa', 1 gives 'ab' and 27 gives 'bb'.
	 */
	private String splitSuffix(int i) {
		char[] buf = new char[2];
		buf[0] = (char) ('a' + i / 26);
		buf[1] = (char) ('a' + i % 26);
		return new String(buf);
	}

	/**
	 * Set by finishInstall when a new jar replaced the old one before any class loader existed.
	 */
	private boolean newDeploy;

	/**
	 * Applies an upgrade staged by installFromStream only when both the upgrade jar and its ok
	 * marker exist. The staged files are deleted only after the install succeeds; any exception is
	 * swallowed and leaves them for a later try.
	 */
	private void upgradePendingPlugin() {
		try {
			File upgradeOkFile = new File(pluginInfo.deployDir, "upgrade_plugin.ok");
			File upgradeFile = new File(pluginInfo.deployDir, "upgrade_plugin.jar");
			if (upgradeOkFile.exists() && upgradeFile.exists()) {
				InputStream fis = new FileInputStream(upgradeFile);
				try {
					installFromStream(fis);
				} finally {
					fis.close();
				}
				upgradeOkFile.delete();
				upgradeFile.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Decides whether the deployed jar can be kept or the built-in copy in assets must be written
	 * again. Plugins that are not built in are never written here; their deploy properties are
	 * loaded once if they are installed.
	 */
	public synchronized void installBuildInPlugin(boolean force) {
		File deployJar = new File(pluginInfo.pluginFile);
		File deployOk = new File(pluginInfo.deployDir, "deploy_plugin.ok");
		if (!isBuildIn()) {
			if (!pluginDeployed) {
				if (deployOk.exists() && deployJar.exists()) {
					loadDeployProperties();
					pluginDeployed = true;
				}
			}
			return;
		}
		// Forced calls and a missing jar or marker go straight to the reinstall below; a jar that
		// cannot be parsed also falls through to it.
		if (force || !deployOk.exists() || !deployJar.exists()) {
			// install plugin
		} else if (loadPackageInfo() != null) {
			if (pluginDeployed) {
				return;
			}
			loadDeployProperties();
			// Keeps the deployed jar when it is newer than the built-in one, or the same version
			// with a build time not older, and the framework is new enough. With built-in version
			// 5 at time 100, deployed version 6 is kept, version 5 at time 120 is kept, and
			// version 5 at time 90 is replaced.
			if ((pluginInfo.buildInVersion < packageInfo.versionCode || pluginInfo.buildInVersion == packageInfo.versionCode
					&& pluginInfo.buildInBuildTime <= pluginInfo.buildTime) && pluginInfo.minSTeamerVersion <= FrameworkBuild.FRAMEWORK_VERSION) {
				try {
					// Only ensures native libraries exist; without force, extraction is skipped
					// when the library directory is already there. If it throws, the jar is
					// reinstalled.
					extractNativeLibs(deployJar, false);
					pluginDeployed = true;
					return;
				} catch (Exception e) {
					// install plugin
				}
			}
		}
		try {
			// Jar and marker are removed first, so an interrupted copy leaves no marker and
			// isInstalled stays false.
			deployJar.delete();
			deployOk.delete();
			// Split parts are copied in index order, deploy_plugin.jetaa, deploy_plugin.jetab and
			// so on, all into the single deploy jar.
			for (int i = 0; i < pluginInfo.buildInSplit; i++) {
				InputStream is = getPluginResource("deploy_plugin.jet" + splitSuffix(i));
				try {
					FileUtils.copyToFile(is, deployJar, true);
				} finally {
					is.close();
				}
			}
			loadDeployProperties();
			finishInstall(deployJar);
			// The marker is created only after properties, dex cleanup and native library
			// extraction succeed.
			deployOk.createNewFile();
			pluginDeployed = deployOk.exists();
		} catch (Exception e) {
			SHPluginMananger.sharedInstance(hostContext);
			// Any failure is rethrown as a RuntimeException naming the plugin.
			throw new RuntimeException("Error when install build-in plugin. plugin name: " + pluginInfo.pluginName, e);
		}
	}

	public void uninstall() {
		// The marker goes first, so the plugin reads as not installed even if removing the rest of
		// deployDir stops part way.
		new File(pluginInfo.deployDir, "deploy_plugin.ok").delete();
		FileUtils.deleteRecyle(new File(pluginInfo.deployDir));
	}

	/**
	 * Before init, the stream replaces the deploy jar directly, with the marker absent during the
	 * write. After init, the running jar is left alone and the stream is staged as
	 * upgrade_plugin.jar for upgradePendingPlugin on the next init.
	 */
	protected synchronized void installFromStream(InputStream is) throws Exception {
		if (!isInited()) {
			File jar = new File(pluginInfo.pluginFile);
			File deployOk = new File(pluginInfo.deployDir, "deploy_plugin.ok");
			deployOk.delete();
			FileUtils.copyToFile(is, jar);
			finishInstall(jar);
			deployOk.createNewFile();
		} else {
			File upgradeOkFile = new File(pluginInfo.deployDir, "upgrade_plugin.ok");
			upgradeOkFile.delete();
			FileUtils.copyToFile(is, new File(pluginInfo.deployDir, "upgrade_plugin.jar"));
			upgradeOkFile.createNewFile();
		}
	}

	/**
	 * Clears what the previous jar produced, the cached dex in dataDir and the native library
	 * directory, then extracts the libraries again with force.
	 */
	private void finishInstall(File jar) throws IOException {
		String pathDex = pluginInfo.dataDir + File.separator + "deploy_plugin.dex";
		new File(pathDex).delete();
		FileUtils.deleteRecyle(new File(pluginInfo.libraryDir));
		extractNativeLibs(jar, true);
		synchronized (SHPluginLoader.this) {
			// Cached state is reset only while no class loader exists. Once code has been loaded,
			// the old package info, assets and context stay in use in this process.
			if (classLoader == null) {// 没有使用
				pluginBaseContext = null;
				packageInfo = null;
				assetManager = null;
				inited = false;
				newDeploy = true;
				pluginDeployed = false;
			}
		}
	}

	/**
	 * Extracts the native libraries for the current CPU architecture from the plugin jar.
	 */
	private void extractNativeLibs(File jar, boolean force) throws IOException {
		// 如果不是强制且库目录已存在，不解压
		File libraryDir = new File(pluginInfo.libraryDir);
		// A non-forced call trusts an existing library directory without checking its contents.
		if (!force && libraryDir.exists()) {
			return;
		}
		FileUtils.mkdirs(libraryDir);

		ZipFile zipFile = new ZipFile(jar);

		try {
			// Matches entries such as lib/<arch>/libfoo.so for the current CPU arch; the arch must
			// be followed by '/' or '-'.
			Pattern pattern = Pattern.compile(String.format(Locale.getDefault(), "^lib/%s[/-].*\\.so$", SHPluginMananger.mananger.getCpuArch()));
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String name = ze.getName();
				if (!pattern.matcher(name).find()) {
					continue;
				}
				// The file name is the part after the last separator, so libraries land flat in
				// libraryDir.
				String fileName = name.substring(name.lastIndexOf(File.separator) + 1);
				File outputFile = new File(this.pluginInfo.libraryDir + File.separator + fileName);
				// 比较两个文件的修改时间是否相等
				if (ze.getTime() == outputFile.lastModified()) {
					continue;
				}
				InputStream is = zipFile.getInputStream(ze);
				FileUtils.copyToFile(is, outputFile);
				is.close();
			}
		} finally {
			zipFile.close();
		}
	}

	public PluginInfo getPluginInfo() {
		return this.pluginInfo;
	}

	/**
	 * Reports the higher of the built-in version and the installed jar's versionCode. Built-in 5
	 * with installed 7 gives 7; with nothing installed it gives 5.
	 */
	public int getCurrentVersion() {
		int upgradeVersion = 0;
		if (isInstalled()) {
			PackageInfo pInfo = loadPackageInfo();
			if (pInfo != null) {
				upgradeVersion = pInfo.versionCode;
			}
		}
		return Math.max(pluginInfo.buildInVersion, upgradeVersion);
	}

	public Context getHostApplicationContext() {
		return hostContext;
	}

	/**
	 * Returns the host application context, the same object as getHostApplicationContext.
	 */
	public Context getApplicationContext() {
		return hostContext;
	}

	private AssetManager assetManager;

	/**
	 * Builds an AssetManager over the deployed jar on the first call and caches it; throws if the
	 * builder returns null.
	 */
	public AssetManager getAsset() {
		if (this.assetManager == null) {
			AssetManagerBuilder builder = new AssetManagerBuilder();
			builder.addAssetPath(pluginInfo.pluginFile);
			this.assetManager = builder.build();
		}
		if (this.assetManager == null) {
			throw new RuntimeException("can not get plugin assets");
		}
		return this.assetManager;
	}

	private PluginLoaderContext pluginBaseContext;

	/**
	 * Double-checked creation under the loader's lock; the built-in jar is deployed first so the
	 * context sees a current jar.
	 */
	public Context getPluginBaseContext() {
		if (this.pluginBaseContext == null) {
			synchronized (this) {
				if (this.pluginBaseContext == null) {
					installBuildInPlugin(false);
					this.pluginBaseContext = new PluginLoaderContext(this, hostContext);
				}
			}
		}
		return this.pluginBaseContext;
	}

	private PluginClassLoader classLoader;

	/**
	 * Created once, after the jar is deployed. Its parent comes from the class loaders of
	 * dependNames, which loadDeployProperties fills.
	 */
	public PluginClassLoader getClassLoader() {
		if (this.classLoader == null) {
			synchronized (this) {
				if (this.classLoader == null) {
					installBuildInPlugin(false);
					this.classLoader = new PluginClassLoader(pluginInfo, SHPluginMananger.mananger.getClassLoaderOfPlugins(dependNames));
				}
			}
		}
		return this.classLoader;
	}

	private <T> Class<T> loadClassByName(String className) throws ClassNotFoundException {
		return (Class<T>) getClassLoader().loadClass(className);
	}

	/**
	 * Wraps ClassNotFoundException and other failures in a RuntimeException.
	 */
	public <T> Class<T> loadPluginClass(String className) {
		try {
			return loadClassByName(className);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Needs an accessible no-argument constructor; every failure is rethrown unchecked.
	 */
	public <T> T newPluginInstance(String className) {
		try {
			return (T) loadClassByName(className).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private PluginApplication application;

	/**
	 * Creates and starts the plugin's application once, after init. Non-library dependencies are
	 * started first, so their applications exist before this one's.
	 */
	public synchronized PluginApplication getApplication() {
		if (application != null) {
			return application;
		}
		init();
		if (dependNames != null) {
			for (String name : dependNames) {
				SHPluginLoader loader = SHPluginMananger.mananger.loadPlugin(name);
				if (!loader.pluginInfo.isLibrary) {
					loader.getApplication();
				}
			}
		}
		if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.className != null) {
			try {
				// Uses the application class named in the plugin manifest. On failure it forces a
				// reinstall of the built-in jar, ignores any error from that, and then throws.
				application = (PluginApplication) loadClassByName(packageInfo.applicationInfo.className).newInstance();
			} catch (Exception e) {
				try {
					installBuildInPlugin(true);
				} catch (Throwable ignored) {
					// ignore
				}
				throw new RuntimeException(packageInfo.applicationInfo.className + " class can not be loaded", e);
			}
		} else {
			// Without a manifest application class, a plain PluginApplication is used.
			application = new PluginApplication();
		}

		// bind hosts application to plugin application.
		PluginApplicationHelper.bindApplication(hostContext, application);

		// From here on, getHostResourceId follows the application's flags instead of the 65535
		// default.
		featureFlags = application.pluginFeatureFlags();

		// The context is attached and manifest receivers are registered before onCreate, so the
		// receivers exist while onCreate runs.
		application.attachBaseContext(getPluginBaseContext());
		registerPluginReceivers();
		application.onCreate();
		return application;
	}

	public <T> T newComponent(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Library plugins are only initialized; other plugins get their application started before
		// the component class is instantiated.
		if (!pluginInfo.isLibrary) {
			getApplication();
		} else {
			init();
		}
		Class clazz = loadClassByName(className);
		return (T) clazz.newInstance();
	}

	public boolean isNewDeploy() {
		return newDeploy;
	}

	/**
	 * Builds the host intent that launches the proxy activity standing in for a plugin activity,
	 * or null when no plugin activity matches. queryComponentInfo also rewrites the intent's
	 * component.
	 */
	public Intent getProxyActivityIntent(Intent intent) {
		ActivityInfo activityInfo = queryComponentInfo(intent, 0);
		SHPluginMananger mananger = SHPluginMananger.mananger;
		if (activityInfo != null) {
			PluginActivityStack stack = PluginActivityStackRegistry.getStack(mananger.getTaskAffinity(activityInfo));
			boolean transparent = false;
			// An explicit TRANSPARENT extra overrides the activity's TRANSPARENT meta-data.
			if (intent.hasExtra("TRANSPARENT")) {
				transparent = intent.getBooleanExtra("TRANSPARENT", false);
			} else {
				transparent = activityInfo.metaData != null && activityInfo.metaData.getBoolean("TRANSPARENT");
			}
			String proxy = transparent ? mananger.getProxyTransparentActivityOfTaskAffinity(activityInfo).getName() : mananger.getProxyActivityOfTaskAffinity(activityInfo).getName();
			Intent proxyIntent = PluginHostHelper.createProxyIntent(hostContext, proxy, intent.getComponent().getPackageName(), intent);
			// Reorder, single-top and clear-top flags are stripped from the proxy intent; every
			// other caller flag is copied.
			int flags = intent.getFlags() & ~(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			proxyIntent.addFlags(flags);
			// Launch mode is expressed as flags on the plugin intent, not on the proxy: singleTop
			// adds SINGLE_TOP, while singleTask and singleInstance add CLEAR_TOP.
			switch (activityInfo.launchMode) {
			case ActivityInfo.LAUNCH_SINGLE_TOP:
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case ActivityInfo.LAUNCH_SINGLE_TASK:
			case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			}
			boolean clearTop = (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
			// When such a flag targets an activity already in the stack for this affinity, the
			// proxy launches without animation. A singleTask activity already on the stack gets
			// CLEAR_TOP and so NO_ANIMATION.
			if (clearTop && stack.findActivity(intent.getComponent()) != null) {
				proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
			proxyIntent.putExtra("TRANSPARENT", transparent);
			proxyIntent.putExtra("pluginTaskAffinity", mananger.getTaskAffinity(activityInfo));
			return proxyIntent;
		}
		return null;
	}

	/**
	 * The chosen proxy service carries the plugin name and the original intent as extras; null
	 * when no plugin service matches.
	 */
	public Intent getProxyServiceIntent(Intent intent) {
		ServiceInfo serviceInfo = queryComponentInfo(intent, 1);
		if (serviceInfo != null) {
			Intent proxyIntent = new Intent(hostContext, SHPluginMananger.mananger.getProxyService(serviceInfo));
			proxyIntent.putExtra("pluginName", intent.getComponent().getPackageName());
			proxyIntent.putExtra("pluginIntent", intent);
			return proxyIntent;
		}
		return null;
	}

	/**
	 * Works like the service case, and also copies action, categories, data and type onto the
	 * proxy intent.
	 */
	public Intent getProxyBroadcastIntent(Intent intent) {
		ActivityInfo receiverInfo = queryComponentInfo(intent, 2);
		if (receiverInfo != null) {
			Intent proxyIntent = new Intent(hostContext, SHPluginMananger.mananger.getProxyBroadcastReceiver(receiverInfo));
			proxyIntent.setAction(intent.getAction());
			if (intent.getCategories() != null) {
				for (String category : intent.getCategories()) {
					proxyIntent.addCategory(category);
				}
			}
			proxyIntent.setDataAndType(intent.getData(), intent.getType());
			proxyIntent.putExtra("pluginName", intent.getComponent().getPackageName());
			proxyIntent.putExtra("pluginIntent", intent);
			return proxyIntent;
		}
		return null;
	}

	/**
	 * 取得插件应用里的注册的Activity类
	 * 
	 * @param intent
	 * @return
	 */
	public ActivityInfo getPluginActivityInfo(Intent intent) {
		return queryComponentInfo(intent, 0);
	}

	public ServiceInfo getPluginServiceInfo(Intent intent) {
		return queryComponentInfo(intent, 1);
	}

	public ActivityInfo getPluginReceiverInfo(Intent intent) {
		return queryComponentInfo(intent, 2);
	}

	public ProviderInfo getPluginProviderInfo(Intent intent) {
		return queryComponentInfo(intent, 3);
	}

	/**
	 * Resolves an intent to a component of the given type and rewrites its component to the owning
	 * package. Explicit intents naming this plugin or the host are looked up only in this plugin,
	 * and a miss is treated as a host component. Other intents are matched by the plugin package
	 * manager, and the first match wins even if it belongs to another plugin.
	 */
	private <T extends ComponentInfo> T queryComponentInfo(Intent intent, int type) {
		ComponentName component = intent.getComponent();
		T res = null;
		if (component != null && (component.getPackageName().equals(pluginInfo.pluginName) || component.getPackageName().equals(hostContext.getPackageName()))) {
			res = getPluginComponentInfo(component.getClassName(), type);
			if (res == null) {// 找不到的是宿主的intent
				intent.setComponent(new ComponentName(hostContext.getPackageName(), component.getClassName()));
			} else {
				intent.setComponent(new ComponentName(pluginInfo.pluginName, component.getClassName()));
			}
		} else {
			List<ComponentName> componentNames = getPluginPackageManager().queryPluginIntentBundle(intent, type);
			// With no match, the intent is left unchanged and null is returned.
			if (componentNames.size() > 0) {
				component = componentNames.get(0);
				intent.setComponent(component);
				SHPluginLoader loader = SHPluginMananger.sharedInstance(hostContext).loadPlugin(component.getPackageName());
				res = loader.getPluginComponentInfo(component.getClassName(), type);
			}
		}
		return res;
	}

	/**
	 * Instantiates each receiver class once and caches it. A failed creation returns null without
	 * caching, so the next call tries again.
	 */
	public PluginBroadcastReceiver getBroadcastReceiver(String pluginClassName) {
		PluginBroadcastReceiver receiver = broadcastReceivers.get(pluginClassName);
		if (receiver == null) {
			try {
				receiver = newComponent(pluginClassName);
				broadcastReceivers.put(pluginClassName, receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return receiver;
	}

	/**
	 * Registers a receiver instance for every intent filter declared for this plugin, through the
	 * plugin base context.
	 */
	private void registerPluginReceivers() {
		Map<IntentFilter, String> receivers = getPluginPackageManager().getReceiverIntentFilters(pluginInfo.pluginName);
		if (receivers == null) {
			return;
		}
		for (Map.Entry<IntentFilter, String> entry : receivers.entrySet()) {
			PluginBroadcastReceiver pluginReceiver = getBroadcastReceiver(entry.getValue());
			if (pluginReceiver != null) {
				((PluginContext) (getPluginBaseContext())).registerReceiver(pluginReceiver, entry.getKey());
			}
		}
	}

	/**
	 * Delivers a broadcast to a plugin receiver. An intent without a component is resolved only
	 * while the application is not yet created, and only if it resolves into this plugin; once the
	 * application is running, such an intent is dropped here.
	 */
	public void handleBroadcastPendingIntent(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			if (application != null) {
				return;
			}
			queryComponentInfo(intent, 2);
			component = intent.getComponent();
			if (component == null || !component.getPackageName().equals(pluginInfo.pluginName)) {
				return;
			}
		}
		getApplication();
		// The class loader is set so extras of plugin-defined types can be unmarshalled.
		intent.setExtrasClassLoader(getClassLoader());
		PluginBroadcastReceiver receiver = getBroadcastReceiver(component.getClassName());
		if (receiver != null) {
			// The plugin application is passed as the receiver's context.
			receiver.onReceive(getApplication(), intent);
		} else {
			Log.e("SOHUPLUGIN", "handle Intent but pluginBroadcastRecevier is null. pluginIntent:" + intent);
		}
	}

	/**
	 * Registered by init. The main process defers the restart until the screen turns off by
	 * re-registering this same receiver for ACTION_SCREEN_OFF; other processes are killed at once.
	 */
	private class UpdateSuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (ACTION_UPDATE_SUCCESS.equals(action) && pluginInfo.pluginName.equals(intent.getStringExtra("pluginName"))) {// 更新成功后
				// 主进程等待屏幕关闭再结束进程，其他进程立即结束

				ProcessUtils.init(hostContext);
				if (ProcessUtils.isMainProcess()) {
					IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
					hostContext.registerReceiver(this, filter);
				} else {
					killApp();
				}

			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {// 屏幕灭屏后立刻结束进程

				killApp();

			}
		}

		/**
		 * Kills only the current process.
		 */
		private void killApp() {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	/**
	 * 插件状态变更监听
	 *
	 */
	public static interface StateChangeCallback {

		/**
		 * 插件状态变更回调
		 *
		 * @param state
		 *            插件状态
		 */
		public void onStateChanged(int state);
	}

	/**
	 * Callbacks run on the main thread in the set's iteration order. For the upgrade-success
	 * state, a broadcast carrying the plugin name is also sent, and the UpdateSuccessReceiver of
	 * each process that ran init for this plugin handles it.
	 */
	public void notifyUpdateStateChanged(final int state) {
		PluginHandlerThread.mainHandler().post(new Runnable() {
			@Override
			public void run() {
				for (Iterator<StateChangeCallback> iterator = stateChangeCallbacks.iterator(); iterator.hasNext();) {
					StateChangeCallback callback = iterator.next();
					callback.onStateChanged(state);
				}
			}
		});
		if (state == PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS) {
			Intent intent = new Intent(ACTION_UPDATE_SUCCESS);
			intent.putExtra("pluginName", pluginInfo.pluginName);
			hostContext.sendBroadcast(intent);
		}
	}

	/**
	 * Action used both to send and to filter the upgrade-success broadcast.
	 */
	private static final String ACTION_UPDATE_SUCCESS = "com.sohu.steamer.action.UPDATE_SUCCESS";

}
