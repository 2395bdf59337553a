/*
 * Lets a host activity receive intents forwarded by PluginHostFragment.sendIntentToHost.
 */
package android.support.v4.app;

import android.content.Intent;

public interface IHostFragmentActivity {
    void onNewPluginIntent(PluginHostFragment pluginHostFragment, Intent intent);
}
