/*
 * Adds a default onCreateAnimation that returns null, meaning no animation, which
 * PluginHostFragment overrides. Also adds a child-manager accessor: the child fragment manager on
 * API 17 and later, otherwise the fragment's own manager.
 */
package android.support.v4.app;

import android.app.FragmentManager;
import android.os.Build;
import android.view.animation.Animation;

public class CompatFragment extends android.app.CompatFragment{
    public Animation onCreateAnimation(int transit, boolean enter,
            int nextAnim) {
        return null;
    };

    public final FragmentManager getSupportChildFragmentManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.getChildFragmentManager();
        }else{
            return super.getFragmentManager();
        }
    }
}
