/*
 * Reads AndroidManifest.xml through the given AssetManager and indexes its components. Intent
 * filters of activities, services and receivers map to the full class name that declared them, and
 * provider authorities map to a ComponentName. parse must run before the getters, which return
 * null until then, and each call rebuilds all the maps. parseManifest, parseComponent and
 * parseIntentFilter share one pull parser. Each consumes events only up to the end tag of the
 * element it was entered on, then hands control back to its caller.
 */
package com.sohu.android.plugin.helper;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.sohu.android.plugin.utils.IOUtils;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ManifestParser {
	private AssetManager assetManager;
	private String packageName;
	Map<String,ComponentName> providerComponents;
	/**
	 * Index 0 holds activities, 1 services and 2 receivers; each map is keyed by the IntentFilter
	 * object, with the component class name as the value.
	 */
	Map<IntentFilter,String>[] componentFilters;
	public String getPackageName() {
		return packageName;
	}
	public Map<IntentFilter, String>[] getComponentFilters() {
		return componentFilters;
	}
	public Map<String, ComponentName> getProviderComponents() {
		return providerComponents;
	}

	public ManifestParser(AssetManager assetManager) {
		this.assetManager = assetManager;
	}
	public void parse() {
		componentFilters = new Map[3];
		componentFilters[0] = new HashMap<IntentFilter, String>();//activity
		componentFilters[1] = new HashMap<IntentFilter, String>();//service
		componentFilters[2] = new HashMap<IntentFilter, String>();//receiver
		providerComponents = new HashMap<String, ComponentName>();//authority , component
		XmlResourceParser xml = null;
		try {
			xml = assetManager.openXmlResourceParser("AndroidManifest.xml");
			parseManifest(xml);
		} catch (Exception e) {
			// Any failure, including a missing manifest, ends parsing quietly; the maps keep
			// whatever entries were added before the failure.
			return;
		}
		finally {
			// Runs on both the normal and the failure path, so the parser is released either way.
			IOUtils.closeQuietly(xml);
		}
	}
	
	private void parseManifest(XmlResourceParser xml) throws Exception {
		// Records the depth on entry; the loop stops at the END_TAG that returns to this depth, or
		// at end of document. At the start of the document this depth is 0, so the whole file is
		// read.
		int depth = xml.getDepth();
		int event = 0;
		while(((event = xml.next()) != XmlPullParser.END_DOCUMENT)
				&& ((event != XmlPullParser.END_TAG) || (xml.getDepth() > depth))) {
			if (event == XmlPullParser.END_TAG || event == XmlPullParser.TEXT) { 
				continue;
			}
			String tag = xml.getName();
			if (tag == null) {
				continue;
			}
			if (tag.equals("manifest")) {
				// The root tag comes first, so packageName is set before any component name below
				// needs it as a prefix.
				packageName = xml.getAttributeValue(null, "package");
			}
			String comp = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
			if (tag.equals("activity")) {
				if (comp != null) {
					// parseComponent consumes the component's child elements itself, so this loop
					// resumes after the component's end tag.
					parseComponent(comp, componentFilters[0], xml);
				}
			}
			else if (tag.equals("service")) {
				if (comp != null) {
					parseComponent(comp, componentFilters[1], xml);
				}
			}
			else if (tag.equals("receiver")) {
				if (comp != null) {
					parseComponent(comp, componentFilters[2], xml);
				}
			} else if (tag.equals("provider") && comp != null) {
				String authorities = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "authorities");
				if (authorities != null) {
					// Only names that begin with a dot are prefixed here; other provider names are
					// used as written.
					if (comp.startsWith(".")) {
						comp = packageName + comp;
					}
					ComponentName cn = new ComponentName(packageName, comp);
					if (authorities.indexOf(';') == -1 ) {
						providerComponents.put(authorities, cn);
					}
					else {
						// Several authorities separated by ';' each map to the same component, so
						// "a.one;a.two" gives two entries.
						String[] asStrings = authorities.split(";");
						for(int i = 0; i < asStrings.length; i++) {
							providerComponents.put(asStrings[i], cn);
						}
					}
				}
			}
		}
	}
	
	private void parseComponent(String comp, Map<IntentFilter,String> map,XmlResourceParser xml) throws Exception {
		int depth = xml.getDepth();
		int event = 0;
		// Expands short names against the package: with package com.example, ".Main" and "Main"
		// both become com.example.Main, while "x.Main" stays unchanged.
		if (comp.startsWith(".")) {
			comp = packageName + comp;
		} else if (comp.indexOf('.') < 0) {
			comp = packageName + "." + comp;
		}
		while(((event = xml.next()) != XmlPullParser.END_DOCUMENT)
				&& ((event != XmlPullParser.END_TAG) || (xml.getDepth() > depth))) {
			if (event == XmlPullParser.END_TAG || event == XmlPullParser.TEXT) { 
				continue;
			}
			String tag = xml.getName();
			if (tag == null) {
				continue;
			}
			// Each intent-filter gets its own IntentFilter entry, so a component with two filters
			// appears twice in the map.
			if (tag.equals("intent-filter")) {
				IntentFilter filter = new IntentFilter();
				parseIntentFilter(filter, xml);
				map.put(filter, comp);
			}
		}
	}
	
	/**
	 * The warning is suppressed because the scheme-specific-part calls below run only behind the
	 * KITKAT check.
	 */
	@SuppressLint("NewApi")
	private void parseIntentFilter(IntentFilter filter, XmlResourceParser xml) throws Exception {
		int depth = xml.getDepth();
		int event = 0;
		while(((event = xml.next()) != XmlPullParser.END_DOCUMENT)
				&& ((event != XmlPullParser.END_TAG) || (xml.getDepth() > depth))) {
			if (event == XmlPullParser.END_TAG || event == XmlPullParser.TEXT) { 
				continue;
			}
			String tag = xml.getName();
			if (tag == null) {
				continue;
			}
			// Missing or empty attributes are skipped throughout, so an empty action or category
			// is never added.
			if (tag.equals("action")) {
				String action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
				if (!TextUtils.isEmpty(action)) {
					filter.addAction(action);
				}
			} 
			else if (tag.equals("category")) {
				String category = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
				if (!TextUtils.isEmpty(category)) {
					filter.addCategory(category);
				}
			} 
			else if (tag.equals("data")) {
				String host = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "host");
				String port = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "port");
				if (!TextUtils.isEmpty(host)) {
					// The port goes in together with the host and is null when the attribute is
					// absent.
					filter.addDataAuthority(host, port != null ? port : null);
				}
				String scheme = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "scheme");
				if (!TextUtils.isEmpty(scheme)) {
					filter.addDataScheme(scheme);
				}
				String path = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "path");
				if (!TextUtils.isEmpty(path)) {
					// path, pathPrefix and pathPattern map to literal, prefix and simple-glob
					// matching, so one data element can add up to three path entries.
					filter.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
				}
				String pathPrefix = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "pathPrefix");
				if (!TextUtils.isEmpty(pathPrefix)) {
					filter.addDataPath(pathPrefix, PatternMatcher.PATTERN_PREFIX);
				}
				String pathPattern = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "pathPattern");
				if (!TextUtils.isEmpty(pathPattern)) {
					filter.addDataPath(pathPattern, PatternMatcher.PATTERN_SIMPLE_GLOB);
				}
				String mimeType = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "mimeType");
				if (!TextUtils.isEmpty(mimeType)) {
					filter.addDataType(mimeType);
				}
				// addDataSchemeSpecificPart exists only from API 19, so ssp, sspPrefix and
				// sspPattern are ignored on older devices.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					String ssp = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "ssp");
					if (!TextUtils.isEmpty(ssp)) {
						filter.addDataSchemeSpecificPart(ssp, PatternMatcher.PATTERN_LITERAL);
					}
					String sspPrefix = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "sspPrefix");
					if (!TextUtils.isEmpty(sspPrefix)) {
						filter.addDataSchemeSpecificPart(sspPrefix, PatternMatcher.PATTERN_PREFIX);
					}
					String sspPattern = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "sspPattern");
					if (!TextUtils.isEmpty(sspPattern)) {
						filter.addDataSchemeSpecificPart(sspPattern, PatternMatcher.PATTERN_SIMPLE_GLOB);
					}
					
				}
			} 
		}
	}
}
