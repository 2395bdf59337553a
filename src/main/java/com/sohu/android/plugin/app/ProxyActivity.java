package com.sohu.android.plugin.app;

/**
 * Adds nothing to BaseProxyActivity; all behaviour is inherited.
 */
public class ProxyActivity extends BaseProxyActivity {
}
