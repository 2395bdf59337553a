/*
 * Keeps one static cache of parsed plugin manifests, keyed by plugin name and shared by all
 * instances, and fills it lazily through three getManifest overloads. The overloads take either
 * this manager's own loader or a loader obtained through SHPluginMananger.loadPlugin, and may
 * deploy a built-in plugin on the way. queryPluginIntentBundle and queryPluginProviderInfo walk
 * the candidate plugins in order, check each manifest's filters or provider authorities, and
 * collect or return components named with the plugin name. Package and application lookups try the
 * loader first and fall back to the host. Every other override calls the host's PackageManager
 * with the same arguments.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VerifierDeviceIdentity;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;

import com.sohu.android.plugin.helper.ManifestParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PackageManager handed to plugin code. It resolves implicit intents against the intent
 * filters declared in the plugins' manifests, answers getPackageInfo/getApplicationInfo for the
 * plugin's own name from the plugin's PackageInfo, and hands everything else on to the host's
 * PackageManager.
 */
public class PluginPackageManager extends PackageManager {
	/** Component types accepted by {@link #queryPluginIntentBundle(Intent, int)}. */
	private static final int TYPE_ACTIVITY = 0;
	/**
	 * Each type value is also the index into the array returned by
	 * ManifestParser.getComponentFilters, so TYPE_RECEIVER, which is 2, picks the receiver filters
	 * in getReceiverIntentFilters and the type argument picks the map in matchFilters.
	 */
	private static final int TYPE_SERVICE = 1;
	private static final int TYPE_RECEIVER = 2;
	private static final int TYPE_PROVIDER = 3;

	/**
	 * Parsed manifests by plugin name, shared by all instances. Only manifests read from a plugin
	 * that was installed at the time are cached, so a plugin installed later is picked up on the
	 * next query. A plugin upgraded in place keeps its old entry until the process restarts.
	 */
	private static final Map<String, ManifestParser> manifests = new ConcurrentHashMap<String, ManifestParser>();

	/**
	 * Used to get the content resolver in resolveType, and to reach the plugin manager through
	 * sharedInstance when the manager's static field is not set yet.
	 */
	private final Context hostContext;
	/**
	 * Taken once from the host context in the constructor; every forwarding override below calls
	 * it with unchanged arguments, and the plugin-aware lookups fall back to it.
	 */
	private final PackageManager host;
	/**
	 * The plugin this manager answers for: its name comes first among the candidates and its
	 * PackageInfo answers lookups of its own package.
	 */
	private final SHPluginLoader loader;

	public PluginPackageManager(Context hostContext, SHPluginLoader loader) {
		this.hostContext = hostContext;
		this.host = hostContext.getPackageManager();
		this.loader = loader;
	}

	private String pluginName() {
		// Read from the loader on every call rather than stored, so it always matches the loader's
		// current plugin info.
		return loader.getPluginInfo().pluginName;
	}

	/**
	 * Resolves an implicit intent against the plugins' manifests.
	 *
	 * @param intent the intent to resolve; its component is ignored
	 * @param type 0 activity, 1 service, 2 receiver, 3 provider
	 * @return matching components, those of this loader's plugin first; the package of each
	 *         component is the plugin name. Never null.
	 */
	public List<ComponentName> queryPluginIntentBundle(Intent intent, int type) {
		// A new list on every call; a null intent or an out-of-range type such as -1 or 4 returns
		// it empty, never null.
		List<ComponentName> result = new ArrayList<ComponentName>();
		if (intent == null || type < TYPE_ACTIVITY || type > TYPE_PROVIDER) {
			return result;
		}
		// When the intent names a package, only plugins whose plugin name or manifest package
		// equals it are searched; a null or empty package searches every candidate.
		String wanted = intent.getPackage();
		String resolvedType = null;
		// Provider matching uses only the data URI's authority, so the MIME type is resolved only
		// for activity, service and receiver filters.
		if (type != TYPE_PROVIDER) {
			resolvedType = resolveType(intent);
		}
		// This loader's plugin comes first, so its components come first in the result; a plugin
		// whose manifest can't be read is skipped and the others are still searched.
		for (String plugin : candidatePlugins()) {
			ManifestParser parser = getManifest(plugin);
			if (parser == null) {
				continue;
			}
			// For example, package "com.example.a" skips plugin "b" unless b's parsed manifest
			// declares the package "com.example.a".
			if (!TextUtils.isEmpty(wanted) && !wanted.equals(plugin) && !wanted.equals(parser.getPackageName())) {
				continue;
			}
			if (type == TYPE_PROVIDER) {
				// A null data URI adds nothing for this plugin; otherwise its authority is looked
				// up in the plugin's provider table.
				matchProvider(plugin, parser, intent.getData(), result);
			} else {
				matchFilters(plugin, parser, type, intent, resolvedType, result);
			}
		}
		return result;
	}

	/**
	 * @return the receivers declared in the named plugin's manifest, filter to receiver class
	 *         name; null when the manifest cannot be read
	 */
	public Map<IntentFilter, String> getReceiverIntentFilters(String pluginName) {
		// Goes through getManifest, so it may load the plugin or deploy a built-in plugin just to
		// read its manifest.
		ManifestParser parser = getManifest(pluginName);
		if (parser == null || parser.getComponentFilters() == null) {
			return null;
		}
		return parser.getComponentFilters()[TYPE_RECEIVER];
	}

	/**
	 * Finds the provider declaring the authority, in the named plugin or, when pluginName is null
	 * or empty, in any plugin the manager knows (loaded plugins first).
	 *
	 * @return the provider component, whose package is the plugin name; null when none
	 */
	public static ComponentName queryPluginProviderInfo(Context context, String authority, String pluginName) {
		// A null or empty authority returns before the manager is fetched, so no plugin is loaded
		// for it.
		if (TextUtils.isEmpty(authority)) {
			return null;
		}
		SHPluginMananger manager = SHPluginMananger.sharedInstance(context);
		Collection<String> plugins;
		// A named plugin is the only one searched, whether or not it is loaded yet; its manifest
		// is read through the cache or the manager.
		if (!TextUtils.isEmpty(pluginName)) {
			plugins = Collections.singletonList(pluginName);
		} else {
			// Loaded plugins go first and the LinkedHashSet drops repeats, so a plugin that is
			// both loaded and in the full set is checked once, in its loaded place.
			Set<String> all = new LinkedHashSet<String>(manager.getLoadedPlugins());
			all.addAll(safeAllPlugins(manager));
			plugins = all;
		}
		for (String plugin : plugins) {
			// Being static, this path always uses the manager overload of getManifest, reaching
			// each plugin through the cache or the manager's loadPlugin.
			ComponentName cn = providerComponent(plugin, getManifest(manager, plugin), authority);
			// The first match wins: when two plugins declare the same authority, the one earlier
			// in the order above is returned.
			if (cn != null) {
				return cn;
			}
		}
		return null;
	}

	private String resolveType(Intent intent) {
		// Resolving through the host's content resolver lets a content URI yield its provider's
		// MIME type; a null resolver or any exception falls back to the type set on the intent,
		// which may be null.
		try {
			ContentResolver resolver = hostContext.getContentResolver();
			if (resolver != null) {
				return intent.resolveType(resolver);
			}
		} catch (Exception ignore) {
		}
		return intent.getType();
	}

	/** This loader's plugin first, then the other plugins the manager knows. */
	private Collection<String> candidatePlugins() {
		// Insertion order keeps this loader's plugin first, and the set drops the second copy when
		// the manager's collection also holds it.
		Set<String> plugins = new LinkedHashSet<String>();
		plugins.add(pluginName());
		plugins.addAll(safeAllPlugins(manager()));
		return plugins;
	}

	private SHPluginMananger manager() {
		// Uses the manager the static field already holds; only when it is null does this fall
		// back to sharedInstance with the host context.
		SHPluginMananger manager = SHPluginMananger.mananger;
		return manager != null ? manager : SHPluginMananger.sharedInstance(hostContext);
	}

	private static Collection<String> safeAllPlugins(SHPluginMananger manager) {
		// A null collection or any exception yields an empty list, so a failing manager narrows
		// the search to the caller's own plugin instead of failing the whole query.
		try {
			Collection<String> all = manager.getAllPlugins();
			if (all != null) {
				// Copied, since installPlugin may add to the manager's set meanwhile.
				return new ArrayList<String>(all);
			}
		} catch (Exception ignore) {
		}
		return Collections.emptyList();
	}

	private static void matchFilters(String plugin, ManifestParser parser, int type, Intent intent, String resolvedType,
			List<ComponentName> result) {
		// Each filter maps to one component class name, so one class with several matching filters
		// yields one entry.
		Map<IntentFilter, String>[] filters = parser.getComponentFilters();
		// A null array, an array too short for this type index, or a null map for this type gives
		// no matches.
		if (filters == null || filters.length <= type || filters[type] == null) {
			return;
		}
		for (Map.Entry<IntentFilter, String> entry : filters[type].entrySet()) {
			// IntentFilter.match returns a negative code on a mismatch and a positive value on a
			// match; the last argument is only a log tag.
			int match = entry.getKey().match(intent.getAction(), resolvedType, intent.getScheme(), intent.getData(),
					intent.getCategories(), "PluginPackageManager");
			if (match >= 0) {
				// The package part is the plugin name, not the manifest package, the same naming
				// providerComponent uses.
				ComponentName cn = new ComponentName(plugin, entry.getValue());
				// ComponentName equality compares package and class, so a class reached from two
				// filters, or listed twice, is added once.
				if (!result.contains(cn)) {
					result.add(cn);
				}
			}
		}
	}

	private static void matchProvider(String plugin, ManifestParser parser, Uri data, List<ComponentName> result) {
		ComponentName cn = data == null ? null : providerComponent(plugin, parser, data.getAuthority());
		if (cn != null && !result.contains(cn)) {
			result.add(cn);
		}
	}

	/** The plugin's provider declaring the authority, named with the plugin name; null when none. */
	private static ComponentName providerComponent(String plugin, ManifestParser parser, String authority) {
		// A null parser is accepted because queryPluginProviderInfo passes getManifest results,
		// which may be null, straight in.
		if (authority == null || parser == null || parser.getProviderComponents() == null) {
			return null;
		}
		// The table is keyed by the exact authority string; the stored class is kept and its
		// package is swapped for the plugin name.
		ComponentName cn = parser.getProviderComponents().get(authority);
		return cn == null ? null : new ComponentName(plugin, cn.getClassName());
	}

	private ManifestParser getManifest(String plugin) {
		if (plugin == null) {
			return null;
		}
		// The loader's own plugin is read from this loader directly; other names go through the
		// cache and then the manager.
		if (plugin.equals(pluginName())) {
			return getManifest(loader);
		}
		return getManifest(manager(), plugin);
	}

	private static ManifestParser getManifest(SHPluginMananger manager, String plugin) {
		// Null or empty names never reach the cache or the manager.
		if (TextUtils.isEmpty(plugin)) {
			return null;
		}
		// A cache hit avoids loading anything; on a miss the manager supplies a loader whose
		// manifest is then read and cached.
		ManifestParser parser = manifests.get(plugin);
		if (parser != null) {
			return parser;
		}
		try {
			// Any Throwable from loading the plugin or reading its manifest turns into null, so
			// one broken plugin doesn't stop the others being searched.
			return getManifest(manager.loadPlugin(plugin));
		} catch (Throwable ignore) {
			return null;
		}
	}

	/**
	 * Reads and caches the loader's manifest. Only plugins that are installed, or built in and
	 * deployable, are read; any failure yields null and nothing is cached.
	 */
	private static ManifestParser getManifest(SHPluginLoader pluginLoader) {
		// The cache key is the plugin name, the same key the other overloads use for their
		// lookups.
		String plugin = pluginLoader.getPluginInfo().pluginName;
		ManifestParser parser = manifests.get(plugin);
		if (parser != null) {
			return parser;
		}
		try {
			// A plugin that is neither installed nor built in has no file to read, so null is
			// returned without caching and a later call tries again.
			if (!pluginLoader.isInstalled()) {
				if (!pluginLoader.isBuildIn()) {
					return null;
				}
				// Deploys the built-in jar, as getPluginPackageInfo() does, so its assets can be
				// opened.
				pluginLoader.installBuildInPlugin(false);
			}
			// The plugin file must exist even after install or deployment; a null path or a
			// missing file gives null and nothing is cached.
			String file = pluginLoader.getPluginInfo().pluginFile;
			if (file == null || !new File(file).exists()) {
				return null;
			}
			// The manifest is parsed from the loader's asset manager.
			parser = new ManifestParser(pluginLoader.getAsset());
			parser.parse();
			// A parse that yields no filter array counts as failure and isn't cached, so the next
			// query parses again.
			if (parser.getComponentFilters() == null) {
				return null;
			}
			// Two threads that miss together may both parse; the concurrent map lets the later put
			// simply replace the earlier entry.
			manifests.put(plugin, parser);
			return parser;
		} catch (Throwable ignore) {
			return null;
		}
	}

	private boolean isPluginPackage(String packageName) {
		if (packageName == null) {
			return false;
		}
		// The plugin name counts as this plugin's package even when the manifest declares a
		// different package.
		if (packageName.equals(pluginName())) {
			return true;
		}
		// The manifest package is compared only once the loader has its PackageInfo, so this check
		// never triggers that load; before then only the plugin name matches.
		if (loader.isPluginPackageInfoLoaded()) {
			PackageInfo info = loader.getPluginPackageInfo();
			return info != null && packageName.equals(info.packageName);
		}
		return false;
	}

	private PackageInfo pluginPackageInfo(String packageName) {
		if (!isPluginPackage(packageName)) {
			return null;
		}
		// An exception while getting the plugin's PackageInfo gives null, and the caller then asks
		// the host instead.
		try {
			return loader.getPluginPackageInfo();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		// Null here means the name isn't this plugin's or its PackageInfo couldn't be had, so the
		// host answers and may throw NameNotFoundException.
		PackageInfo info = pluginPackageInfo(packageName);
		return info != null ? info : host.getPackageInfo(packageName, flags);
	}

	@Override
	public PackageInfo getPackageInfo(String packageName, PackageInfoFlags flags) throws NameNotFoundException {
		// Same plugin-first rule as the int overload; the flags are passed only to the host and
		// play no part in the plugin answer.
		PackageInfo info = pluginPackageInfo(packageName);
		return info != null ? info : host.getPackageInfo(packageName, flags);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
		PackageInfo info = pluginPackageInfo(packageName);
		// Needs both the plugin's PackageInfo and its applicationInfo; a PackageInfo without
		// applicationInfo falls back to the host lookup.
		return info != null && info.applicationInfo != null ? info.applicationInfo : host.getApplicationInfo(packageName, flags);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, ApplicationInfoFlags flags) throws NameNotFoundException {
		PackageInfo info = pluginPackageInfo(packageName);
		// Same rule as the int-flags overload above, with the flags object passed only to the
		// host.
		return info != null && info.applicationInfo != null ? info.applicationInfo : host.getApplicationInfo(packageName, flags);
	}

	// ---- The remaining abstract methods hand on to the host's PackageManager. ----

	@Override public PackageInfo getPackageInfo(VersionedPackage a, int b) throws NameNotFoundException {
		// The versioned lookup skips the plugin check, so a plugin name here goes to the host like
		// any other package name.
		return host.getPackageInfo(a, b);
	}
	@Override public PackageInfo getPackageInfoAsUser(String a, int b, int c) throws NameNotFoundException {
		// The per-user lookup also skips the plugin check and goes straight to the host.
		return host.getPackageInfoAsUser(a, b, c);
	}
	@Override public String[] currentToCanonicalPackageNames(String[] a) {
		return host.currentToCanonicalPackageNames(a);
	}
	@Override public String[] canonicalToCurrentPackageNames(String[] a) {
		return host.canonicalToCurrentPackageNames(a);
	}
	@Override public Intent getLaunchIntentForPackage(String a) {
		return host.getLaunchIntentForPackage(a);
	}
	@Override public Intent getLeanbackLaunchIntentForPackage(String a) {
		return host.getLeanbackLaunchIntentForPackage(a);
	}
	@Override public Intent getCarLaunchIntentForPackage(String a) {
		return host.getCarLaunchIntentForPackage(a);
	}
	@Override public int[] getPackageGids(String a) throws NameNotFoundException {
		return host.getPackageGids(a);
	}
	@Override public int[] getPackageGids(String a, int b) throws NameNotFoundException {
		return host.getPackageGids(a, b);
	}
	@Override public int getPackageUid(String a, int b) throws NameNotFoundException {
		return host.getPackageUid(a, b);
	}
	@Override public int getPackageUidAsUser(String a, int b) throws NameNotFoundException {
		return host.getPackageUidAsUser(a, b);
	}
	@Override public int getPackageUidAsUser(String a, int b, int c) throws NameNotFoundException {
		return host.getPackageUidAsUser(a, b, c);
	}
	@Override public PermissionInfo getPermissionInfo(String a, int b) throws NameNotFoundException {
		return host.getPermissionInfo(a, b);
	}
	@Override public List<PermissionInfo> queryPermissionsByGroup(String a, int b) throws NameNotFoundException {
		return host.queryPermissionsByGroup(a, b);
	}
	@Override public boolean arePermissionsIndividuallyControlled() {
		return host.arePermissionsIndividuallyControlled();
	}
	@Override public boolean isWirelessConsentModeEnabled() {
		return host.isWirelessConsentModeEnabled();
	}
	@Override public PermissionGroupInfo getPermissionGroupInfo(String a, int b) throws NameNotFoundException {
		return host.getPermissionGroupInfo(a, b);
	}
	@Override public List<PermissionGroupInfo> getAllPermissionGroups(int a) {
		return host.getAllPermissionGroups(a);
	}
	@Override public ApplicationInfo getApplicationInfoAsUser(String a, int b, int c) throws NameNotFoundException {
		return host.getApplicationInfoAsUser(a, b, c);
	}
	@Override public ActivityInfo getActivityInfo(ComponentName a, int b) throws NameNotFoundException {
		// Component lookups here consult only the host, so a ComponentName whose package is a
		// plugin name is treated like any other name.
		return host.getActivityInfo(a, b);
	}
	@Override public ActivityInfo getReceiverInfo(ComponentName a, int b) throws NameNotFoundException {
		return host.getReceiverInfo(a, b);
	}
	@Override public ServiceInfo getServiceInfo(ComponentName a, int b) throws NameNotFoundException {
		return host.getServiceInfo(a, b);
	}
	@Override public ProviderInfo getProviderInfo(ComponentName a, int b) throws NameNotFoundException {
		return host.getProviderInfo(a, b);
	}
	@Override public List<PackageInfo> getInstalledPackages(int a) {
		// The list comes only from the host; plugins known to this manager are not added to it.
		return host.getInstalledPackages(a);
	}
	@Override public List<PackageInfo> getPackagesHoldingPermissions(String[] a, int b) {
		return host.getPackagesHoldingPermissions(a, b);
	}
	@Override public List<PackageInfo> getInstalledPackagesAsUser(int a, int b) {
		return host.getInstalledPackagesAsUser(a, b);
	}
	@Override public int checkPermission(String a, String b) {
		// Permission checks use only the host's records; plugin manifests are not consulted.
		return host.checkPermission(a, b);
	}
	@Override public boolean isPermissionRevokedByPolicy(String a, String b) {
		return host.isPermissionRevokedByPolicy(a, b);
	}
	@Override public boolean addPermission(PermissionInfo a) {
		return host.addPermission(a);
	}
	@Override public boolean addPermissionAsync(PermissionInfo a) {
		return host.addPermissionAsync(a);
	}
	@Override public void removePermission(String a) {
		host.removePermission(a);
	}
	@Override public void grantRuntimePermission(String a, String b, UserHandle c) {
		host.grantRuntimePermission(a, b, c);
	}
	@Override public void revokeRuntimePermission(String a, String b, UserHandle c) {
		host.revokeRuntimePermission(a, b, c);
	}
	@Override public int getPermissionFlags(String a, String b, UserHandle c) {
		return host.getPermissionFlags(a, b, c);
	}
	@Override public void updatePermissionFlags(String a, String b, int c, int d, UserHandle e) {
		host.updatePermissionFlags(a, b, c, d, e);
	}
	@Override public boolean shouldShowRequestPermissionRationale(String a) {
		return host.shouldShowRequestPermissionRationale(a);
	}
	/**
	 * Signature checks compare only packages the host knows, with no special case for plugin
	 * names.
	 */
	@Override public int checkSignatures(String a, String b) {
		return host.checkSignatures(a, b);
	}
	@Override public int checkSignatures(int a, int b) {
		return host.checkSignatures(a, b);
	}
	@Override public String[] getPackagesForUid(int a) {
		return host.getPackagesForUid(a);
	}
	@Override public String getNameForUid(int a) {
		return host.getNameForUid(a);
	}
	@Override public String[] getNamesForUids(int[] a) {
		return host.getNamesForUids(a);
	}
	@Override public int getUidForSharedUser(String a) throws NameNotFoundException {
		return host.getUidForSharedUser(a);
	}
	@Override public List<ApplicationInfo> getInstalledApplications(int a) {
		// Installed applications come only from the host; no plugin ApplicationInfo is added.
		return host.getInstalledApplications(a);
	}
	@Override public List<ApplicationInfo> getInstalledApplicationsAsUser(int a, int b) {
		return host.getInstalledApplicationsAsUser(a, b);
	}
	@Override public List<InstantAppInfo> getInstantApps() {
		return host.getInstantApps();
	}
	@Override public Drawable getInstantAppIcon(String a) {
		return host.getInstantAppIcon(a);
	}
	@Override public boolean isInstantApp() {
		return host.isInstantApp();
	}
	@Override public boolean isInstantApp(String a) {
		return host.isInstantApp(a);
	}
	@Override public int getInstantAppCookieMaxBytes() {
		return host.getInstantAppCookieMaxBytes();
	}
	@Override public int getInstantAppCookieMaxSize() {
		return host.getInstantAppCookieMaxSize();
	}
	@Override public byte[] getInstantAppCookie() {
		return host.getInstantAppCookie();
	}
	@Override public void clearInstantAppCookie() {
		host.clearInstantAppCookie();
	}
	@Override public void updateInstantAppCookie(byte[] a) {
		host.updateInstantAppCookie(a);
	}
	@Override public boolean setInstantAppCookie(byte[] a) {
		return host.setInstantAppCookie(a);
	}
	@Override public String[] getSystemSharedLibraryNames() {
		return host.getSystemSharedLibraryNames();
	}
	@Override public List<SharedLibraryInfo> getSharedLibraries(int a) {
		return host.getSharedLibraries(a);
	}
	@Override public List<SharedLibraryInfo> getSharedLibrariesAsUser(int a, int b) {
		return host.getSharedLibrariesAsUser(a, b);
	}
	@Override public String getServicesSystemSharedLibraryPackageName() {
		return host.getServicesSystemSharedLibraryPackageName();
	}
	@Override public String getSharedSystemSharedLibraryPackageName() {
		return host.getSharedSystemSharedLibraryPackageName();
	}
	@Override public ChangedPackages getChangedPackages(int a) {
		return host.getChangedPackages(a);
	}
	@Override public FeatureInfo[] getSystemAvailableFeatures() {
		return host.getSystemAvailableFeatures();
	}
	@Override public boolean hasSystemFeature(String a) {
		return host.hasSystemFeature(a);
	}
	@Override public boolean hasSystemFeature(String a, int b) {
		return host.hasSystemFeature(a, b);
	}
	@Override public ResolveInfo resolveActivity(Intent a, int b) {
		// Activity resolution is done by the host alone; plugin manifest filters are matched only
		// through queryPluginIntentBundle.
		return host.resolveActivity(a, b);
	}
	@Override public ResolveInfo resolveActivityAsUser(Intent a, int b, int c) {
		return host.resolveActivityAsUser(a, b, c);
	}
	@Override public List<ResolveInfo> queryIntentActivities(Intent a, int b) {
		// Only host-registered activities are returned; components declared in plugin manifests
		// never appear here.
		return host.queryIntentActivities(a, b);
	}
	@Override public List<ResolveInfo> queryIntentActivitiesAsUser(Intent a, int b, int c) {
		return host.queryIntentActivitiesAsUser(a, b, c);
	}
	@Override public List<ResolveInfo> queryIntentActivityOptions(ComponentName a, Intent[] b, Intent c, int d) {
		return host.queryIntentActivityOptions(a, b, c, d);
	}
	@Override public List<ResolveInfo> queryBroadcastReceivers(Intent a, int b) {
		// Host receivers only; plugin receiver filters are available through
		// getReceiverIntentFilters.
		return host.queryBroadcastReceivers(a, b);
	}
	@Override public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent a, int b, int c) {
		return host.queryBroadcastReceiversAsUser(a, b, c);
	}
	@Override public ResolveInfo resolveService(Intent a, int b) {
		return host.resolveService(a, b);
	}
	@Override public ResolveInfo resolveServiceAsUser(Intent a, int b, int c) {
		return host.resolveServiceAsUser(a, b, c);
	}
	@Override public List<ResolveInfo> queryIntentServices(Intent a, int b) {
		// Host services only; plugin services are matched by queryPluginIntentBundle with the
		// service type.
		return host.queryIntentServices(a, b);
	}
	@Override public List<ResolveInfo> queryIntentServicesAsUser(Intent a, int b, int c) {
		return host.queryIntentServicesAsUser(a, b, c);
	}
	@Override public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent a, int b, int c) {
		return host.queryIntentContentProvidersAsUser(a, b, c);
	}
	@Override public List<ResolveInfo> queryIntentContentProviders(Intent a, int b) {
		return host.queryIntentContentProviders(a, b);
	}
	@Override public ProviderInfo resolveContentProvider(String a, int b) {
		// Authorities declared in plugin manifests are found through queryPluginProviderInfo, not
		// through this host lookup.
		return host.resolveContentProvider(a, b);
	}
	@Override public ProviderInfo resolveContentProviderAsUser(String a, int b, int c) {
		return host.resolveContentProviderAsUser(a, b, c);
	}
	@Override public List<ProviderInfo> queryContentProviders(String a, int b, int c) {
		return host.queryContentProviders(a, b, c);
	}
	@Override public InstrumentationInfo getInstrumentationInfo(ComponentName a, int b) throws NameNotFoundException {
		return host.getInstrumentationInfo(a, b);
	}
	@Override public List<InstrumentationInfo> queryInstrumentation(String a, int b) {
		return host.queryInstrumentation(a, b);
	}
	@Override public Drawable getDrawable(String a, int b, ApplicationInfo c) {
		return host.getDrawable(a, b, c);
	}
	@Override public Drawable getActivityIcon(ComponentName a) throws NameNotFoundException {
		return host.getActivityIcon(a);
	}
	@Override public Drawable getActivityIcon(Intent a) throws NameNotFoundException {
		return host.getActivityIcon(a);
	}
	@Override public Drawable getActivityBanner(ComponentName a) throws NameNotFoundException {
		return host.getActivityBanner(a);
	}
	@Override public Drawable getActivityBanner(Intent a) throws NameNotFoundException {
		return host.getActivityBanner(a);
	}
	@Override public Drawable getDefaultActivityIcon() {
		return host.getDefaultActivityIcon();
	}
	@Override public Drawable getApplicationIcon(ApplicationInfo a) {
		return host.getApplicationIcon(a);
	}
	@Override public Drawable getApplicationIcon(String a) throws NameNotFoundException {
		// Unlike getApplicationInfo, this by-name lookup has no plugin case, so a plugin name is
		// passed to the host unchanged.
		return host.getApplicationIcon(a);
	}
	@Override public Drawable getApplicationBanner(ApplicationInfo a) {
		return host.getApplicationBanner(a);
	}
	@Override public Drawable getApplicationBanner(String a) throws NameNotFoundException {
		return host.getApplicationBanner(a);
	}
	@Override public Drawable getActivityLogo(ComponentName a) throws NameNotFoundException {
		return host.getActivityLogo(a);
	}
	@Override public Drawable getActivityLogo(Intent a) throws NameNotFoundException {
		return host.getActivityLogo(a);
	}
	@Override public Drawable getApplicationLogo(ApplicationInfo a) {
		return host.getApplicationLogo(a);
	}
	@Override public Drawable getApplicationLogo(String a) throws NameNotFoundException {
		return host.getApplicationLogo(a);
	}
	@Override public Drawable getUserBadgedIcon(Drawable a, UserHandle b) {
		return host.getUserBadgedIcon(a, b);
	}
	@Override public Drawable getUserBadgedDrawableForDensity(Drawable a, UserHandle b, Rect c, int d) {
		return host.getUserBadgedDrawableForDensity(a, b, c, d);
	}
	@Override public Drawable getUserBadgeForDensity(UserHandle a, int b) {
		return host.getUserBadgeForDensity(a, b);
	}
	@Override public Drawable getUserBadgeForDensityNoBackground(UserHandle a, int b) {
		return host.getUserBadgeForDensityNoBackground(a, b);
	}
	@Override public CharSequence getUserBadgedLabel(CharSequence a, UserHandle b) {
		return host.getUserBadgedLabel(a, b);
	}
	@Override public CharSequence getText(String a, int b, ApplicationInfo c) {
		return host.getText(a, b, c);
	}
	@Override public XmlResourceParser getXml(String a, int b, ApplicationInfo c) {
		return host.getXml(a, b, c);
	}
	@Override public CharSequence getApplicationLabel(ApplicationInfo a) {
		return host.getApplicationLabel(a);
	}
	@Override public Resources getResourcesForActivity(ComponentName a) throws NameNotFoundException {
		return host.getResourcesForActivity(a);
	}
	@Override public Resources getResourcesForApplication(ApplicationInfo a) throws NameNotFoundException {
		// Resources are resolved by the host for the given ApplicationInfo, with no
		// plugin-specific handling here.
		return host.getResourcesForApplication(a);
	}
	@Override public Resources getResourcesForApplication(String a) throws NameNotFoundException {
		return host.getResourcesForApplication(a);
	}
	@Override public Resources getResourcesForApplicationAsUser(String a, int b) throws NameNotFoundException {
		return host.getResourcesForApplicationAsUser(a, b);
	}
	@Override public int installExistingPackage(String a) throws NameNotFoundException {
		return host.installExistingPackage(a);
	}
	@Override public int installExistingPackage(String a, int b) throws NameNotFoundException {
		return host.installExistingPackage(a, b);
	}
	@Override public int installExistingPackageAsUser(String a, int b) throws NameNotFoundException {
		return host.installExistingPackageAsUser(a, b);
	}
	@Override public void verifyPendingInstall(int a, int b) {
		host.verifyPendingInstall(a, b);
	}
	@Override public void extendVerificationTimeout(int a, int b, long c) {
		host.extendVerificationTimeout(a, b, c);
	}
	@Override public void verifyIntentFilter(int a, int b, List<String> c) {
		host.verifyIntentFilter(a, b, c);
	}
	@Override public int getIntentVerificationStatusAsUser(String a, int b) {
		return host.getIntentVerificationStatusAsUser(a, b);
	}
	@Override public boolean updateIntentVerificationStatusAsUser(String a, int b, int c) {
		return host.updateIntentVerificationStatusAsUser(a, b, c);
	}
	@Override public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String a) {
		return host.getIntentFilterVerifications(a);
	}
	@Override public List<IntentFilter> getAllIntentFilters(String a) {
		// Filters come only from the host; plugin filters are kept in the static manifest cache.
		return host.getAllIntentFilters(a);
	}
	@Override public String getDefaultBrowserPackageNameAsUser(int a) {
		return host.getDefaultBrowserPackageNameAsUser(a);
	}
	@Override public boolean setDefaultBrowserPackageNameAsUser(String a, int b) {
		return host.setDefaultBrowserPackageNameAsUser(a, b);
	}
	@Override public void setInstallerPackageName(String a, String b) {
		host.setInstallerPackageName(a, b);
	}
	@Override public void setUpdateAvailable(String a, boolean b) {
		host.setUpdateAvailable(a, b);
	}
	@Override public void deletePackage(String a, IPackageDeleteObserver b, int c) {
		host.deletePackage(a, b, c);
	}
	@Override public void deletePackageAsUser(String a, IPackageDeleteObserver b, int c, int d) {
		host.deletePackageAsUser(a, b, c, d);
	}
	@Override public String getInstallerPackageName(String a) {
		return host.getInstallerPackageName(a);
	}
	@Override public void clearApplicationUserData(String a, IPackageDataObserver b) {
		host.clearApplicationUserData(a, b);
	}
	@Override public void deleteApplicationCacheFiles(String a, IPackageDataObserver b) {
		host.deleteApplicationCacheFiles(a, b);
	}
	@Override public void deleteApplicationCacheFilesAsUser(String a, int b, IPackageDataObserver c) {
		host.deleteApplicationCacheFilesAsUser(a, b, c);
	}
	@Override public void freeStorageAndNotify(String a, long b, IPackageDataObserver c) {
		host.freeStorageAndNotify(a, b, c);
	}
	@Override public void freeStorage(String a, long b, IntentSender c) {
		host.freeStorage(a, b, c);
	}
	@Override public void getPackageSizeInfoAsUser(String a, int b, IPackageStatsObserver c) {
		host.getPackageSizeInfoAsUser(a, b, c);
	}
	@Override public void addPackageToPreferred(String a) {
		host.addPackageToPreferred(a);
	}
	@Override public void removePackageFromPreferred(String a) {
		host.removePackageFromPreferred(a);
	}
	@Override public List<PackageInfo> getPreferredPackages(int a) {
		return host.getPreferredPackages(a);
	}
	@Override public void addPreferredActivity(IntentFilter a, int b, ComponentName[] c, ComponentName d) {
		host.addPreferredActivity(a, b, c, d);
	}
	@Override public void replacePreferredActivity(IntentFilter a, int b, ComponentName[] c, ComponentName d) {
		host.replacePreferredActivity(a, b, c, d);
	}
	@Override public void clearPackagePreferredActivities(String a) {
		host.clearPackagePreferredActivities(a);
	}
	@Override public int getPreferredActivities(List<IntentFilter> a, List<ComponentName> b, String c) {
		return host.getPreferredActivities(a, b, c);
	}
	@Override public ComponentName getHomeActivities(List<ResolveInfo> a) {
		return host.getHomeActivities(a);
	}
	@Override public void setComponentEnabledSetting(ComponentName a, int b, int c) {
		host.setComponentEnabledSetting(a, b, c);
	}
	@Override public int getComponentEnabledSetting(ComponentName a) {
		// Enabled state is read from the host, so it reflects host-registered components only.
		return host.getComponentEnabledSetting(a);
	}
	@Override public void setApplicationEnabledSetting(String a, int b, int c) {
		host.setApplicationEnabledSetting(a, b, c);
	}
	@Override public int getApplicationEnabledSetting(String a) {
		return host.getApplicationEnabledSetting(a);
	}
	@Override public void flushPackageRestrictionsAsUser(int a) {
		host.flushPackageRestrictionsAsUser(a);
	}
	@Override public boolean setApplicationHiddenSettingAsUser(String a, boolean b, UserHandle c) {
		return host.setApplicationHiddenSettingAsUser(a, b, c);
	}
	@Override public boolean getApplicationHiddenSettingAsUser(String a, UserHandle b) {
		return host.getApplicationHiddenSettingAsUser(a, b);
	}
	@Override public boolean isSafeMode() {
		return host.isSafeMode();
	}
	@Override public void addOnPermissionsChangeListener(OnPermissionsChangedListener a) {
		host.addOnPermissionsChangeListener(a);
	}
	@Override public void removeOnPermissionsChangeListener(OnPermissionsChangedListener a) {
		host.removeOnPermissionsChangeListener(a);
	}
	@Override public KeySet getKeySetByAlias(String a, String b) {
		return host.getKeySetByAlias(a, b);
	}
	@Override public KeySet getSigningKeySet(String a) {
		return host.getSigningKeySet(a);
	}
	@Override public boolean isSignedBy(String a, KeySet b) {
		return host.isSignedBy(a, b);
	}
	@Override public boolean isSignedByExactly(String a, KeySet b) {
		return host.isSignedByExactly(a, b);
	}
	@Override public boolean isPackageSuspendedForUser(String a, int b) {
		return host.isPackageSuspendedForUser(a, b);
	}
	@Override public void setApplicationCategoryHint(String a, int b) {
		host.setApplicationCategoryHint(a, b);
	}
	@Override public int getMoveStatus(int a) {
		return host.getMoveStatus(a);
	}
	@Override public void registerMoveCallback(MoveCallback a, Handler b) {
		host.registerMoveCallback(a, b);
	}
	@Override public void unregisterMoveCallback(MoveCallback a) {
		host.unregisterMoveCallback(a);
	}
	@Override public int movePackage(String a, VolumeInfo b) {
		return host.movePackage(a, b);
	}
	@Override public VolumeInfo getPackageCurrentVolume(ApplicationInfo a) {
		return host.getPackageCurrentVolume(a);
	}
	@Override public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo a) {
		return host.getPackageCandidateVolumes(a);
	}
	@Override public int movePrimaryStorage(VolumeInfo a) {
		return host.movePrimaryStorage(a);
	}
	@Override public VolumeInfo getPrimaryStorageCurrentVolume() {
		return host.getPrimaryStorageCurrentVolume();
	}
	@Override public List<VolumeInfo> getPrimaryStorageCandidateVolumes() {
		return host.getPrimaryStorageCandidateVolumes();
	}
	@Override public VerifierDeviceIdentity getVerifierDeviceIdentity() {
		return host.getVerifierDeviceIdentity();
	}
	@Override public boolean isUpgrade() {
		return host.isUpgrade();
	}
	@Override public PackageInstaller getPackageInstaller() {
		// The installer is the host's; plugins are installed through SHPluginMananger, not through
		// this object.
		return host.getPackageInstaller();
	}
	@Override public void addCrossProfileIntentFilter(IntentFilter a, int b, int c, int d) {
		host.addCrossProfileIntentFilter(a, b, c, d);
	}
	@Override public void clearCrossProfileIntentFilters(int a) {
		host.clearCrossProfileIntentFilters(a);
	}
	@Override public Drawable loadItemIcon(PackageItemInfo a, ApplicationInfo b) {
		return host.loadItemIcon(a, b);
	}
	@Override public Drawable loadUnbadgedItemIcon(PackageItemInfo a, ApplicationInfo b) {
		return host.loadUnbadgedItemIcon(a, b);
	}
	@Override public boolean isPackageAvailable(String a) {
		return host.isPackageAvailable(a);
	}
	@Override public int getInstallReason(String a, UserHandle b) {
		return host.getInstallReason(a, b);
	}
	@Override public boolean canRequestPackageInstalls() {
		return host.canRequestPackageInstalls();
	}
	@Override public ComponentName getInstantAppResolverSettingsComponent() {
		return host.getInstantAppResolverSettingsComponent();
	}
	@Override public ComponentName getInstantAppInstallerComponent() {
		return host.getInstantAppInstallerComponent();
	}
	@Override public String getInstantAppAndroidId(String a, UserHandle b) {
		return host.getInstantAppAndroidId(a, b);
	}
	@Override public void registerDexModule(String a, DexModuleRegisterCallback b) {
		// The last forwarded call; like the rest of this section it adds no plugin handling.
		host.registerDexModule(a, b);
	}
}
