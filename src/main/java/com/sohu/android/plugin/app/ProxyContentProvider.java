/*
 * Forwards content provider calls to content providers that live inside plugins. Each operation
 * reads the plugin name and the real target URI from query parameters of the incoming URI. It then
 * finds a plugin provider whose authorities match the target URI's host and passes the call on
 * with the target URI. Plugin providers are created on first use and kept in a list for later
 * calls, and the lookup and creation run under the instance lock. When no provider is found,
 * query, getType and insert return null, and delete and update return 0.
 */
package com.sohu.android.plugin.app;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.internal.PluginPackageManager;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

import java.util.ArrayList;
import java.util.List;

public class ProxyContentProvider extends ContentProvider {

    private final String authority = "com.sohu.steamer.contentprovider";
    // 已加载的插件 ContentProvider
    private List<PluginContentProvider> providers = new ArrayList<PluginContentProvider>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String pluginName = uri.getQueryParameter(PluginConstants.PLUGIN_NAME);
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));
        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            // The plugin provider gets the target URI, not the proxy URI, so it sees its own
            // authority.
            return provider.query(pluginUri, projection, selection,
                    selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        String pluginName = uri.getQueryParameter(PluginConstants.PLUGIN_NAME);
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));
        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.getType(pluginUri);
        }
        return null;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.w("contentprovider", uri.toString());
        String pluginName = uri.getQueryParameter(PluginConstants.PLUGIN_NAME);
        String pluginContentProviderUri = uri.getQueryParameter("pluginUri");
        Log.w("pluginname", pluginName);
        Log.w("pluginUri", pluginContentProviderUri);
        Uri pluginUri = Uri.parse(pluginContentProviderUri);
        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.insert(pluginUri, values);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String pluginName = uri.getQueryParameter(PluginConstants.PLUGIN_NAME);
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));
        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.delete(pluginUri, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String pluginName = uri.getQueryParameter(PluginConstants.PLUGIN_NAME);
        Uri pluginUri = Uri.parse(uri.getQueryParameter("pluginUri"));
        PluginContentProvider provider = findProvider(pluginUri, pluginName);
        if (provider != null) {
            return provider.update(pluginUri, values, selection, selectionArgs);
        }
        return 0;
    }

    /**
     * Resolves the authority through PluginPackageManager to a plugin component, loads that
     * plugin, looks up its ProviderInfo, creates the provider through the loader and caches it. It
     * returns null and caches nothing when no component or ProviderInfo is found, so a later call
     * with the same authority repeats the search. It is only called from findProvider, under its
     * lock.
     */
    private PluginContentProvider loadProvider(Uri pluginUri, String pluginName) {
        String pluginAuthority = pluginUri.getHost();
        // 获取插件provider
        ComponentName providerCN = PluginPackageManager.queryPluginProviderInfo(getContext(), pluginAuthority, pluginName);
        if (providerCN == null) {
            return null;
        }
        PluginContentProvider resultProvider = null;
        SHPluginLoader loader = SHPluginMananger.sharedInstance(getContext()).loadPlugin(providerCN.getPackageName());
        ProviderInfo pi = loader.getPluginProviderInfo(providerCN.getClassName());
        if (pi != null) {
            try {
                resultProvider = loader.newPluginInstance(pi.name);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure to create the provider is rethrown unchecked to whoever called the
                // proxy operation.
                throw new RuntimeException(e);

            }
            // Gives the provider the plugin's base context and its ProviderInfo before it is
            // cached and first used.
            resultProvider.attachInfo(loader.getPluginBaseContext(), pi);
            providers.add(resultProvider);
        }
        return resultProvider;
    }

    /**
     * Scans the cache for the first provider matching the target host and loads one on a miss. It
     * is synchronized so that concurrent calls cannot each create and add a provider for the same
     * authority.
     */
    private synchronized PluginContentProvider findProvider(Uri pluginUri, String pluginName) {
        PluginContentProvider found = null;
        String pluginAuthority = pluginUri.getHost();
        if (providers.size() != 0) {
            for (PluginContentProvider provider : providers) {
                if (provider.matchesPluginOurAuthorities(pluginAuthority)) {
                    found = provider;
                    break;
                }
            }
        }
        if (found == null) {
            found = loadProvider(pluginUri, pluginName);
        }
        return found;
    }


}
