/*
 * Per-process plugin registry that caches one SHPluginLoader per plugin name, merged class loaders
 * per set of names, and host proxy component classes keyed by task affinity or process suffix.
 * Construction reads the host manifest to fill the proxy maps, starts the core service with a
 * check-update sub-action and records whether it started, then detects the CPU ABI. loadPlugin is
 * the way to obtain a loader. initOrUpgradePluginFromServer initialises an installed or built-in
 * plugin directly, or first registers a state callback and asks the update manager to fetch it.
 * Plugin name lists are computed once and cached.
 */
package com.sohu.android.plugin.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.app.ProxyTransparentActivity;
import com.sohu.android.plugin.classloader.MultiPluginClassLoader;
import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.JniUtils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 插件管理器
 */
@SuppressLint("NewApi")
public class SHPluginMananger {
	/**
	 * Volatile so the double-checked read in sharedInstance sees a fully constructed instance.
	 */
	public static volatile SHPluginMananger mananger;
	private Context context;
	private Map<String, SHPluginLoader> loaders = new HashMap<String, SHPluginLoader>();
	/**
	 * Keyed by an unordered set of names, so {a, b} and {b, a} share one merged loader.
	 */
	private Map<Set<String>, ClassLoader> classLoaderCache = new HashMap<Set<String>, ClassLoader>();

	/**
	 * Maps task affinity to a host proxy activity class and is filled by initProxyClassInfo; a
	 * null key holds proxies without any affinity.
	 */
	private Map<String, Class<?>> proxyActivities = new HashMap<String, Class<?>>();

	private Map<String, Class<?>> transparentActivities = new HashMap<String, Class<?>>();

	/**
	 * Keyed by the text after ':' in the component's process name, or null when there is none.
	 */
	private Map<String, Class<?>> proxyServices = new HashMap<String, Class<?>>();
	private Map<String, Class<?>> proxyReceivers = new HashMap<String, Class<?>>();

	private List<String> buildInPlugins;
	private List<String> installedPlugins;

	private Set<String> allPlugins;

	private Resources resources;
	private String cpuAbi;
	/**
	 * When false, loadPlugin schedules upgrade checks in this process.
	 */
	private boolean coreServiceStarted;

	/**
	 * 返回本进程的插件管理器
	 * @param context
	 * @return 插件管理器
	 */
	public static SHPluginMananger sharedInstance(Context context) {
		if (mananger == null) {
			synchronized (SHPluginMananger.class) {
				if (mananger == null) {
					mananger = new SHPluginMananger(
							context.getApplicationContext());
				}
			}
		}
		return mananger;
	}

	public SHPluginMananger(Context context) {
		this.context = context;
		this.resources = context.getResources();

		ProcessUtils.init(this.context);

		this.initProxyClassInfo();

		// 启动CoreService
		Intent intent = new Intent(
				"com.sohu.plugin.action.CORE_SERVICE");
		intent.putExtra("subAction", PluginConstants.SUB_ACTION_CHECKUPDATE);
		intent.setPackage(context.getPackageName());
		// startService returns null when no matching service exists, so this records whether the
		// core service could be started.
		coreServiceStarted = (this.context.startService(intent) != null);

		detectCpuAbi();
	}

	// 检测CPU架构
	private void detectCpuAbi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
			File libFile = new File(nativeLibraryDir, "libsteamer.so");
			// Asks the native helper only when its library is present and JniUtils has counted no
			// exceptions.
			if (libFile.exists() && (0 == JniUtils.exceptionCount)) {
				cpuAbi = JniUtils.getApkRunningArc();
			} else {
				Log.e("steamer", "系统版本为：" + Build.VERSION.SDK_INT + ",没有找到libsteamer.so");
				// 从安装包路径来获取ABI
				cpuAbi = new File(nativeLibraryDir).getName();
				if (cpuAbi.startsWith("arm64")) {
					cpuAbi = "arm64";
				} else {
					cpuAbi = Build.CPU_ABI;
				}
			}
		} else {
			// Everything from the first '-' is then cut off, e.g. "armeabi-v7a" becomes "armeabi"
			// and "arm64-v8a" becomes "arm64".
			cpuAbi = Build.CPU_ABI;
		}

		// 去除arm64-v8a后缀
		cpuAbi = cpuAbi.split("-")[0];
	}

	public String getCpuArch() {
		return cpuAbi;
	}

	public Context getAppContext() {
		return context;
	}

	public Resources getResources() {
		return resources;
	}

	private Class<?> loadComponentClass(ComponentInfo info) {
		String clazz = info.name;
		// A leading dot is shorthand for the host package, e.g. ".ProxyService" becomes the
		// package name followed by ".ProxyService".
		if (clazz.startsWith(".")) {
			clazz = context.getPackageName() + clazz;
		}
		try {
			// 用于载入ProxyXXX
			return context.getClassLoader().loadClass(clazz);
		} catch (ClassNotFoundException ex) {
			// Returns null, so the caller skips this component.
			Log.w("STeamer", "ComponentInfo class not found in host: " + info);
		}
		return null;
	}

	/**
	 * Uses the component's process name, falling back to the application's. It returns the part
	 * after ':' only when the name splits into exactly two pieces, so "com.app:plugin" gives
	 * "plugin", while "com.app" or an empty name gives null.
	 */
	private String getProcessSuffix(ComponentInfo info) {
		String process = info.processName;
		if (TextUtils.isEmpty(process)) {
			process = info.applicationInfo.processName;
			if (TextUtils.isEmpty(process)) {
				return null;
			}
		}

		String[] groups = process.split(":");
		if (groups.length != 2) {
			return null;
		}
		return groups[1];
	}

	public void initProxyClassInfo() {
		// A non-empty activity map means setup already ran. If the host declares no proxy
		// activity, each call scans the manifest again.
		if (!proxyActivities.isEmpty()) {
			return;
		}
		PackageInfo packageInfo = null;
		try {
			String taskAffinity = null;
			synchronized (context) {
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_ACTIVITIES
								| PackageManager.GET_RECEIVERS
								| PackageManager.GET_SERVICES);
				taskAffinity = packageInfo.applicationInfo == null ? null
						: packageInfo.applicationInfo.taskAffinity;
			}
			if (packageInfo.activities != null) {
				for (ActivityInfo info : packageInfo.activities) {
					// 遍历所有ProxyActivity
					Class<?> clazz = loadComponentClass(info);
					// Only host classes assignable to BaseProxyActivity are recorded; other
					// activities are skipped.
					if (clazz != null && BaseProxyActivity.class.isAssignableFrom(clazz)) {
						String task = info.taskAffinity;
						if (TextUtils.isEmpty(task)) {
							task = taskAffinity;
						}
						// 透明主题的代理Activity单独记录
						if (info.theme == android.R.style.Theme_Translucent
								|| info.theme == android.R.style.Theme_Translucent_NoTitleBar
								|| info.theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
							// Activities with one of the three platform translucent themes go to a
							// separate map, so one affinity can have both a normal and a
							// translucent proxy.
							transparentActivities.put(task, clazz);
						} else {
							// A later activity with the same affinity replaces the earlier one.
							proxyActivities.put(task, clazz);
						}
					}
				}
			}

			if (packageInfo.services != null) {
				for (ServiceInfo info : packageInfo.services) {
					Class<?> clazz = loadComponentClass(info);
					if (clazz != null
							&& ProxyService.class.isAssignableFrom(clazz)) {
						String process = getProcessSuffix(info);
						// A null suffix, meaning no ':' part, is stored as a valid key.
						proxyServices.put(process, clazz);
					}
				}
			}

			if (packageInfo.receivers != null) {
				for (ActivityInfo info : packageInfo.receivers) {
					Class<?> clazz = loadComponentClass(info);
					if (clazz != null
							&& ProxyBroadcastReceiver.class.isAssignableFrom(clazz)) {
						String process = getProcessSuffix(info);
						proxyReceivers.put(process, clazz);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Failures are only logged, leaving the maps partly or wholly empty; lookups then fall
			// back to the default proxy classes.
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public String getTaskAffinity(ActivityInfo info) {
		String taskAffinity;
		if (TextUtils.isEmpty(info.taskAffinity)) {
			if (info.applicationInfo != null) {
				// Writes the application's affinity back into the info, so later calls with this
				// object take the else branch.
				info.taskAffinity = info.applicationInfo.taskAffinity;
				taskAffinity = info.taskAffinity;
			} else {
				taskAffinity = null;
			}
		} else {
			taskAffinity = info.taskAffinity;
		}
		return taskAffinity;
	}

	/**
	 * An affinity with no recorded proxy falls back to ProxyActivity.
	 */
	public Class<?> getProxyActivityOfTaskAffinity(ActivityInfo info) {
		String taskAffinity = getTaskAffinity(info);
		Class<?> proxyClazz = proxyActivities.get(taskAffinity);
		if (proxyClazz == null) {
			proxyClazz = ProxyActivity.class;
		}
		return proxyClazz;
	}

	public Class<?> getProxyTransparentActivityOfTaskAffinity(ActivityInfo info) {
		String taskAffinity = getTaskAffinity(info);
		Class<?> proxyClazz = transparentActivities.get(taskAffinity);
		if (proxyClazz == null) {
			proxyClazz = ProxyTransparentActivity.class;
		}
		return proxyClazz;
	}

	public Class<?> getProxyService(ServiceInfo info) {
		String process = getProcessSuffix(info);
		Class<?> proxyClazz = proxyServices.get(process);
		if (proxyClazz == null) {
			proxyClazz = ProxyService.class;
		}
		return proxyClazz;
	}

	public Class<?> getProxyBroadcastReceiver(ActivityInfo info) {
		String process = getProcessSuffix(info);
		Class<?> proxyClazz = proxyReceivers.get(process);
		if (proxyClazz == null) {
			proxyClazz = ProxyBroadcastReceiver.class;
		}
		return proxyClazz;
	}

	/**
	 * 插件是否载入过
	 * @param plugin
	 * @return 载入过则返回true，反之为false{@link SHPluginMananger#loadPlugin(String)}
	 */
	public boolean isPluginLoaded(String plugin) {
		// Reflects only this process's loader cache, not whether the plugin is installed.
		return this.loaders.containsKey(plugin);
	}

	/**
	 * 载入插件，如果插件载入过则不重新载入
	 * @param plugin
	 * @return 插件加载器{@link SHPluginLoader}
	 */
	public synchronized SHPluginLoader loadPlugin(String plugin) {
		// The method is synchronized on the manager, so concurrent callers get the same loader for
		// a name.
		SHPluginLoader loader = this.loaders.get(plugin);
		if (loader == null) {
			loader = new SHPluginLoader(this.context, plugin);
			this.loaders.put(plugin, loader);
			// CoreService未启动时在本进程检查升级
			if (!this.coreServiceStarted) {
				// Without the core service, this process itself schedules a delayed upgrade check
				// for each newly created loader.
				PluginUpdateManager.getInstance(context)
						.checkUpgradeDelayed(plugin);
			}
		}
		return loader;
	}

	/**
	 * 后台初始化插件
	 * @param plugin
	 * @param callback
	 */
	public void initPluginInBackground(String plugin,
			final InitPluginFeatureResult callback) {
		this.initOrUpgradePluginFromServer(plugin, new InitFromServerListener() {
			@Override
			public void onStateChanged(int state) {
			}

			@Override
			public void onPluginInited(SHPluginLoader loader, boolean result) {
				// The callback fires only on success; a failed init reaches it not at all.
				if (result)
					callback.onPluginLoaded(loader);
			}
		});
	}

	/**
	 * 检查升级并初始化插件
	 * @param plugin 
	 * 插件名
	 * @param listener
	 * 插件初始化监听器
	 */
	public void initOrUpgradePluginFromServer(String plugin,
			InitFromServerListener listener) {
		initOrUpgradePluginFromServer(plugin, listener, false, false);
	}

	/**
	 * 初始化指定插件
	 * @param plugin
	 *            插件名
	 * @param listener
	 *            插件初始化监听器
	 */
	public void initOrUpgradePluginFromServer(String plugin,
			final InitFromServerListener listener, boolean showDownloadUI,
			boolean forceDownload) {
		final SHPluginLoader loader = this.loadPlugin(plugin);
		// Built-in or installed plugins are initialised without contacting the update manager.
		if (loader.isBuildIn() || loader.isInstalled()) {
			// 如果目标插件已安装，直接初始化
			loader.initInBackground(listener);
		} else {
			loader.addPluginInitFromServerCallback(new SHPluginLoader.StateChangeCallback() {
				@Override
				public void onStateChanged(int state) {
					switch (state) {
					case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR:
					case PluginConstants.PLUGIN_UPGRADED_STATE_DOWNLOADED_FAILURE:
					case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_FAILURE:
					case PluginConstants.PLUGIN_UPGRADED_STATE_NO_UPGRAD_INFO:
						// Terminal failure states unregister this callback, and the state is still
						// forwarded to the listener below.
						loader.removePluginInitFromServerCallback(this);
						break;
					case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS:
						// Initialisation starts before the success state is forwarded, and the
						// callback then unregisters itself.
						loader.initInBackground(listener);
						loader.removePluginInitFromServerCallback(this);
						break;
					// Other states keep the callback registered for later updates.
					default:
						break;
					}
					// 状态都回传给监听器
					listener.onStateChanged(state);
				}
			});
			PluginUpdateManager.getInstance(context).checkUpgrades(plugin,
					showDownloadUI, forceDownload);
		}
	}

	/**
	 * 初始化
	 */
	public interface InitPluginFeatureResult {
		/**
		 * 插件加载完成
		 * @param loader
		 */
		public void onPluginLoaded(SHPluginLoader loader);
	}

	/**
	 * 获取插件管理器中指定插件的ClassLoader，可用于加载插件的Class
	 * @param plugins
	 *            插件列表
	 * @return
	 * 插件CLassLoader
	 */
	public ClassLoader getClassLoaderOfPlugins(String... plugins) {
		// No names gives the manager's own class loader; a single name gives that plugin's loader
		// without touching the set cache.
		if (plugins == null || plugins.length == 0) {
			return this.getClass().getClassLoader();
		}

		if (plugins.length == 1) {
			return this.loadPlugin(plugins[0]).getClassLoader();
		}

		HashSet<String> pluginsSet = new HashSet<String>(Arrays.asList(plugins));
		ClassLoader loader = classLoaderCache.get(pluginsSet);
		if (loader == null) {
			synchronized (classLoaderCache) {
				// Re-checks inside the lock so two callers do not build separate loaders for the
				// same set.
				if ((loader = classLoaderCache.get(pluginsSet)) == null) {
					loader = new MultiPluginClassLoader(this, this.getClass()
							.getClassLoader(), plugins);
					classLoaderCache.put(pluginsSet, loader);
				}
			}
		}
		return loader;
	}

	/**
	 * 获取内置插件列表
	 * @return
	 * 内置插件列表
	 */
	public List<String> getAllBuildInPlugins() {
		if (this.buildInPlugins == null) {
			try {
				// Each entry under the SHPlugins asset folder counts as a built-in plugin;
				// Arrays.asList gives a fixed-size list.
				this.buildInPlugins = Arrays.asList(this.context.getAssets()
						.list("SHPlugins"));
			} catch (Throwable e) {
				e.printStackTrace();
				// Nothing is cached on error, so the next call tries again.
				return null;
			}
		}
		return this.buildInPlugins;
	}

	/**
	 * 获取插件共同所在目录
	 * @return
	 * 插件所在目录
	 */
	public File getSTeamerDir() {
		// getDir creates the private directory if it does not exist yet.
		return this.context.getDir("steamer", Context.MODE_PRIVATE);
	}

	/**
	 * SD卡下插件目录
	 * @return
	 * File
	 */
	public File getExternalSTeamerDir() {
		File dir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				dir = context.getExternalFilesDir("steamer");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Before Froyo, or when the platform call fails, the same path is built by hand under
		// external storage and created.
		if (dir == null) {
			// 创建外部插件目录
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ context.getPackageName()
					+ File.separator + "files" + File.separator + "steamer");
			FileUtils.mkdirs(dir);
		}
		return dir;
	}

	/**
	 * 安装目录下的所有插件
	 * @return List
	 */
	public List<String> getAllInstalledPlugins() {
		if (this.installedPlugins == null) {
			// A set removes names present in both the internal and external directories.
			Set<String> pluginSet = new HashSet<String>();
			File pluginDir = getSTeamerDir();
			String[] dirPlugins = pluginDir.list();
			if (dirPlugins != null) {
				pluginSet.addAll(Arrays.asList(dirPlugins));
			}
			pluginDir = getExternalSTeamerDir();
			String[] externalPlugin=pluginDir.list();
			if (externalPlugin!= null) {
				pluginSet.addAll(Arrays.asList(externalPlugin));
			}
			// Copied into an ArrayList so installPlugin can add to it later.
			this.installedPlugins = new ArrayList<String>(pluginSet);
		}
		return this.installedPlugins;
	}

	/**
	 * 获取所有的插件
	 * 包括内置的和已安装的
	 * @return Collection
	 */
	public Collection<String> getAllPlugins() {
		if (this.allPlugins == null) {
			// Computed once; later installs are added by installPlugin.
			this.allPlugins = new HashSet<String>(4);
			this.allPlugins.addAll(this.getAllBuildInPlugins());
			this.allPlugins.addAll(this.getAllInstalledPlugins());
		}
		return this.allPlugins;
	}

	/**
	 * SHPlugin 加载到内存的插件
	 */
	public Collection<String> getLoadedPlugins() {
		// A live view of the loader map's keys, so it grows as plugins are loaded.
		return this.loaders.keySet();
	}

	// 安装插件。
	public void installPlugin(String plugin, InputStream fromStream)
			throws Exception {
		loadPlugin(plugin).installFromStream(fromStream);
		// Updates the cached lists only after the stream installs without error.
		if (!getAllInstalledPlugins().contains(plugin)) {
			getAllInstalledPlugins().add(plugin);
		}
		// getAllPlugins fills its set on first use, so the plugin is either already included or
		// added here.
		getAllPlugins().add(plugin);
	}

	/**
	 * Merges the init and state callbacks so one listener receives both progress states and the
	 * final init result.
	 */
	public interface InitFromServerListener extends SHPluginLoader.PluginInitCallback,
			SHPluginLoader.StateChangeCallback {
	}
}
