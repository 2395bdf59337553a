/*
 * Builds a content URI for one fixed provider's search path, putting the plugin name and URI in as
 * query values exactly as given, with no encoding.
 */
package com.sohu.android.plugin.utils;

import android.net.Uri;

public class UriGenerator {

    public static Uri generateUri(String pluginName, Uri pluginUri) {
        String uri = "content://com.sohu.steamer.contentprovider/search?pluginName=" + pluginName + "&pluginUri=" + pluginUri.toString();
        return Uri.parse(uri);
    }
}
