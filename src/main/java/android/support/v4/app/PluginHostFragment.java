/*
 * Base class for fragments whose code and resources come from a plugin. A loader looked up by the
 * runtime class chooses the mode. Without a loader it acts as a plain fragment on the host
 * activity. With one, it routes inflation, menus, resources, animations and started intents
 * through a plugin context. That context is the BaseProxyActivity's plugin activity when hosted
 * there, or else a PluginHostActivity wrapper built lazily and cached until onDetach. The
 * framework view and menu callbacks are final and forward to onPlugin* hooks for subclasses. When
 * a ProxyFragment hosts it, startActivityForResult goes through that proxy so results return
 * through it.
 */
package android.support.v4.app;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.app.PluginHostActivity;
import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * 插件Fragment的基类，一般情况下用{@link ProxyFragment}组装
 */
public class PluginHostFragment extends CompatFragment {
    private MenuInflater menuInflater;
    /**
     * Looked up once, at construction, by the runtime class; every null check below treats a
     * missing loader as ordinary fragment behaviour.
     */
    private SHPluginLoader pluginLoader = SHPluginLoader.getPluginLoader(getClass());

    /**
     * Real host activity, set in onAttach before anything reads it and cleared in onDetach; while
     * it is null, getPluginActivity returns null.
     */
    private Activity activity;
    /**
     * Cached wrapper, used only when the host is not a BaseProxyActivity.
     */
    private PluginActivity pluginActivity;

    /**
     * Set by ProxyFragment after instantiation; when non-null, startActivityForResult is sent
     * through it.
     */
    private ProxyFragment proxyFragment;

    public void setProxyFragment(ProxyFragment proxyFragment) {
        this.proxyFragment = proxyFragment;
    }

    public ProxyFragment getProxyFragment() {
        return proxyFragment;
    }

    /**
     *
     * 和{@link Activity#onNewIntent(Intent)} 功能一样
     */
    public void onNewIntent(Intent intent){

    }

    /**
     * 插件Fragment使用的主题，子类可覆盖此方法
     */
    public int getThemeResId() {
        // Applied only to the PluginHostActivity wrapper created in getPluginActivity.
        return android.R.style.Theme_Light;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (pluginLoader != null) {
            // The clone takes the plugin context, so layouts inflated in onPluginCreateView
            // resolve resources through it.
            inflater = inflater.cloneInContext(getPluginContext());
        }
        return onPluginCreateView(inflater, container, savedInstanceState);
    }

    public View onPluginCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        onPluginViewCreated(view, savedInstanceState);
        // A pending intent stored under pluginIntent by ProxyFragment.sendIntent reaches
        // onNewIntent once, after the subclass view hook. It is then removed so a later
        // onViewCreated does not deliver it again.
        if (getArguments() != null){
            Intent intent = getArguments().getParcelable("pluginIntent");
            if (intent != null){
                onNewIntent(intent);
                getArguments().remove("pluginIntent");
            }
        }
    }

    public void onPluginViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (pluginLoader != null) {
            // The platform inflater is swapped for one bound to the plugin context.
            inflater = getPluginMenuInflater();
        }
        onPluginCreateOptionsMenu(menu, inflater);
    }

    public void onPluginCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Stored first because getPluginActivity reads this field.
        this.activity = activity;
        if (pluginLoader == null) {
            super.onAttach(activity);
        } else {
            // Plugin mode goes through the overload below, which subclasses can override; its
            // default still passes the real activity to the framework.
            onAttach(getPluginActivity());
        }
    }

    public void onAttach(PluginActivity activity) {
        super.onAttach(this.activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onDetach() {
        super.onDetach();
        // Clearing both makes the next attach build a fresh wrapper for the new host.
        activity = null;
        pluginActivity = null;
    }

    /**
     * 
     * <p>如果PluginFragment是插件，则返回 {@link PluginActivity}
     */
    public Context getPluginContext(){
        if (pluginLoader == null) {
            return activity;
        } else {
            return getPluginActivity();
        }
    }

    /**
     * 如果PluginFragment是插件，则返回 {@link PluginActivity}
     */
    private PluginActivity getPluginActivity() {
        if (activity == null) {
            return null;
        }
        // A proxy host already owns a plugin activity, so no wrapper is made.
        if (activity instanceof BaseProxyActivity) {
            BaseProxyActivity proxyActivity = (BaseProxyActivity) activity;
            return proxyActivity.getPluginActivity();
        } else {
            // The wrapper combines the host activity, the loader's application and getThemeResId.
            if (pluginActivity == null) {
                pluginActivity = new PluginHostActivity(activity,
                        pluginLoader.getApplication(), getThemeResId());
            }
            return pluginActivity;
        }
    }

    protected MenuInflater getPluginMenuInflater(){
        if (menuInflater == null) {
            // Created on first use and kept; onDetach does not clear it.
            menuInflater = new MenuInflater(getPluginContext());
        }
        return menuInflater;
    }
    
    /**
     * 获得 Plugin Resources
     */
    public final Resources getPluginResources(){
        // Needs an attached fragment: with no activity, getPluginContext returns null.
        return getPluginContext().getResources();
    }

    public final CharSequence getPluginText(int resId){
        return getPluginResources().getText(resId);
    }
    
    /**
     * <p>获得 plugin 的字符串
     */
    public final String getPluginString(int resId){
        return getPluginResources().getString(resId);
    }
    
    /**
     * <p>获得 plugin 的字符串
     */
    public final String getPluginString(int resId, Object... formatArgs){
        return getPluginResources().getString(resId, formatArgs);
    }

    @Override
    public void startActivity(Intent intent) {
        if (pluginLoader != null) {
            // The loader may map the intent to a proxy activity intent; a null result starts the
            // original intent unchanged.
            Intent proxyIntent = pluginLoader.getProxyActivityIntent(intent);
            if (proxyIntent != null) {
                intent = proxyIntent;
            }
        }
        super.startActivity(intent);
    }
    
    /**
     * 把intent发送给实现了{@link IHostFragmentActivity}的宿主Activity
     */
    public void sendIntentToHost(Intent intent){
    	// Dropped when the host does not implement IHostFragmentActivity or the fragment is
    	// detached.
    	if (activity instanceof IHostFragmentActivity){
    		((IHostFragmentActivity) activity).onNewPluginIntent(this, intent);
    	}
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (pluginLoader != null) {
            Intent proxyIntent = pluginLoader.getProxyActivityIntent(intent);
            if (proxyIntent != null) {
                intent = proxyIntent;
            }
        }
        // Going through the proxy makes the result arrive at ProxyFragment.onActivityResult, which
        // sets the plugin class loader and forwards it here.
        if (proxyFragment != null) {
            proxyFragment.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        try {
            // Resolved against the plugin context; an id it cannot find gives null, meaning no
            // animation.
            return AnimationUtils.loadAnimation(getPluginContext(), nextAnim);
        } catch (Resources.NotFoundException exception) {
            return null;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        try {
            // Same lookup as onCreateAnimation, for property animators.
            return AnimatorInflater.loadAnimator(getPluginContext(),
                    nextAnim);
        } catch (Resources.NotFoundException exception) {
            return null;
        }
    }

    /**
     * 跟 {@link Activity#onActivityResult(int, int, Intent)} 的作用一样，
     * 返回的intent会使用插件的ClassLoader
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // Uses this class's loader so that Parcelable extras of plugin classes can be
            // unmarshalled.
            data.setExtrasClassLoader(getClass().getClassLoader());
        }
    }

}
