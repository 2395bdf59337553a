/*
 * Reuses BaseProxyActivity unchanged under a separate class name of its own.
 */
package com.sohu.android.plugin.app;

public class ProxyTransparentActivity extends BaseProxyActivity {
}
