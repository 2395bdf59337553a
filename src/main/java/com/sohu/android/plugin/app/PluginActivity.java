/*
 * Presents plugin code with an Activity-like object that is really a themed Context wrapper
 * standing between two Activities. Window, view, navigation, result and task calls go to
 * hostActivity, while lifecycle, input-dispatch and menu callbacks go to proxyActivity's proxyXxx
 * methods. setProxy fills both fields with the same BaseProxyActivity, and it must run before the
 * delegations that have no null check; theme, override configuration and system-service lookups
 * fall back to the superclass while no proxy is set. Activity launches funnel into
 * startActivityForResult, where the plugin loader may swap in an intent for a host proxy activity,
 * and finish and onDestroy remove this instance from the optional PluginActivityStack.
 */
package com.sohu.android.plugin.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.SharedElementCallback;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toolbar;

import com.sohu.android.plugin.content.PluginThemeContext;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.PluginActivityStack;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Implements the key, inflater-factory, context-menu and window callback interfaces with methods
 * named like Activity's own, so plugin code can be written against the familiar Activity API. It
 * is a Context wrapper, not an Activity, so APIs that demand a real Activity must be given
 * getHostActivity or getProxy instead.
 */
public class PluginActivity extends PluginThemeContext
        implements KeyEvent.Callback, LayoutInflater.Factory, View.OnCreateContextMenuListener, Window.Callback {
    /**
     * Receives the window, view, navigation, menu, result and task calls. It is package-private
     * and set by setProxy or setHostActivity; every delegating method dereferences it without a
     * null check, so one of those setters must run first.
     */
    Activity hostActivity;

    /**
     * Receives lifecycle, dispatch and menu callbacks through its proxyXxx methods, and holds the
     * plugin intent. Only setProxy assigns it. Theme, configuration and system-service lookups
     * fall back to the superclass while it is null, but every lifecycle, dispatch and intent
     * method dereferences it directly.
     */
    private BaseProxyActivity proxyActivity;

    /**
     * Optional stack that this activity unregisters from in finish and onDestroy; while it is
     * null, both places skip the removal.
     */
    private PluginActivityStack pluginActivityManager;

    /**
     * Builds the wrapper without a base context or theme; PluginThemeContext's no-argument
     * constructor decides the initial state.
     */
    public PluginActivity() {
        super();
    }

    /**
     * Wraps base with the given theme resource id through PluginThemeContext.
     */
    public PluginActivity(Context base, int themeID) {
        super(base, themeID);
    }

    /**
     * Binds both roles to one object, because the proxy is itself the host Activity, so window
     * calls and lifecycle callbacks reach the same instance. This is the setup every
     * proxy-dependent method below assumes.
     */
    public void setProxy(BaseProxyActivity activity) {
        this.hostActivity = activity;
        this.proxyActivity = activity;
    }

    /**
     * Replaces only the host; proxyActivity keeps its earlier value and stays null if setProxy
     * never ran, so lifecycle, dispatch and intent methods still need setProxy.
     */
    public void setHostActivity(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public Activity getHostActivity() {
        return this.hostActivity;
    }

    /**
     * Returns the class of the host, not of this plugin class; for a proxy-backed instance that is
     * the BaseProxyActivity subclass.
     */
    public Class getHostClass() {
        return this.hostActivity.getClass();
    }

    public BaseProxyActivity getProxy() {
        return this.proxyActivity;
    }

    /**
     * Public, and passes straight to the superclass with no added behaviour.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void setPluginActivityManager(PluginActivityStack pluginActivityManager) {
        this.pluginActivityManager = pluginActivityManager;
    }

    /**
     * With a proxy, the override goes to the proxy's configuration and so affects the host
     * Activity's resources, not this wrapper's; without one, the superclass applies it to this
     * context.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (proxyActivity != null) proxyActivity.applyOverrideConfiguration(overrideConfiguration);
        else super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Uses the same proxy-or-super split as getTheme below: once a proxy is set, the theme is
     * applied to the host Activity and getTheme reads it back from there, so both calls agree only
     * while proxyActivity does not change between them.
     */
    @Override
    public void setTheme(int resid) {
        if (proxyActivity != null) this.proxyActivity.setTheme(resid);
        else super.setTheme(resid);
    }

    @Override
    public Resources.Theme getTheme() {
        if (this.proxyActivity != null) return this.proxyActivity.getTheme();
        else return super.getTheme();
    }

    /**
     * The window belongs to the host; this wrapper has none of its own.
     */
    public Window getWindow() {
        return this.hostActivity.getWindow();
    }

    /**
     * Prefers the intent the proxy stores for the plugin and falls back to the host's launch
     * intent when the proxy holds none. setIntent writes only the proxy's copy, so the host's own
     * intent is never changed here.
     */
    public Intent getIntent() {
        Intent intent = this.proxyActivity.getPluginIntent();
        return intent != null ? intent : this.hostActivity.getIntent();
    }

    public void setIntent(Intent newIntent) {
        this.proxyActivity.setPluginIntent(newIntent);
    }

    /**
     * From here on, most methods are plain forwards to hostActivity, so their results and side
     * effects are those of the host Activity.
     */
    public void closeContextMenu() {
        this.hostActivity.closeContextMenu();
    }

    public void closeOptionsMenu() {
        this.hostActivity.closeOptionsMenu();
    }

    /**
     * Input and accessibility dispatch goes to the proxy's proxyDispatchXxx methods, not to the
     * host's dispatchXxx, and the boolean returned is whatever the proxy reports as consumed.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return this.proxyActivity.proxyDispatchGenericMotionEvent(ev);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return this.proxyActivity.proxyDispatchKeyEvent(event);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.proxyActivity.proxyDispatchKeyShortcutEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.proxyActivity.proxyDispatchPopulateAccessibilityEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return this.proxyActivity.proxyDispatchTouchEvent(ev);
    }

    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return this.proxyActivity.proxyDispatchTrackballEvent(ev);
    }

    /**
     * The dump is written by the proxy, not by the host's dump.
     */
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        this.proxyActivity.proxyDump(prefix, fd, writer, args);
    }

    /**
     * Searches the host's view hierarchy, which holds everything set through this class's
     * setContentView and addContentView, because those land on the host too.
     */
    public View findViewById(int id) {
        return this.hostActivity.findViewById(id);
    }

    /**
     * Finishes the host first, then drops this instance from the stack. onDestroy removes it as
     * well, so an activity that finishes and is later destroyed is removed twice.
     */
    public void finish() {
        this.hostActivity.finish();
        if (pluginActivityManager != null) pluginActivityManager.removeActivity(this);
    }

    public void finishActivity(int requestCode) {
        this.hostActivity.finishActivity(requestCode);
    }

    public void finishActivityFromChild(Activity child, int requestCode) {
        this.hostActivity.finishActivityFromChild(child, requestCode);
    }

    /**
     * Plugin-typed overload: the host only knows Activities, so the child's proxy is passed in its
     * place, and the child must already have had setProxy called.
     */
    public void finishActivityFromChild(PluginActivity activity, int requestCode) {
        this.hostActivity.finishActivityFromChild(activity.getProxy(), requestCode);
    }

    /**
     * TargetApi only silences lint. Below the named API level the host method does not exist, so
     * the call fails at run time; only startActivityForResult checks SDK_INT itself.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void finishAffinity() {
        this.hostActivity.finishAffinity();
    }

    public void finishFromChild(Activity child) {
        this.hostActivity.finishFromChild(child);
    }

    /**
     * As with finishActivityFromChild, the child's proxy is the Activity the host receives.
     */
    public void finishFromChild(PluginActivity child) {
        this.hostActivity.finishFromChild(child.getProxy());
    }

    /**
     * The action bar belongs to the host window, so its items and title are shared with whatever
     * else runs in the host.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ActionBar getActionBar() {
        return this.hostActivity.getActionBar();
    }

    public ComponentName getCallingActivity() {
        return this.hostActivity.getCallingActivity();
    }

    public String getCallingPackage() {
        return this.hostActivity.getCallingPackage();
    }

    public int getChangingConfigurations() {
        return this.hostActivity.getChangingConfigurations();
    }

    public View getCurrentFocus() {
        return this.hostActivity.getCurrentFocus();
    }

    /**
     * This is the host component's name, not this plugin class's; getLocalClassName below behaves
     * the same way.
     */
    public ComponentName getComponentName() {
        return this.hostActivity.getComponentName();
    }

    /**
     * Fragments are managed by the host; attach notifications reach this object through
     * onAttachFragment, which forwards to the proxy.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FragmentManager getFragmentManager() {
        return this.hostActivity.getFragmentManager();
    }

    @Deprecated
    public Object getLastNonConfigurationInstance() {
        return this.hostActivity.getLastNonConfigurationInstance();
    }

    /**
     * Clones the host inflater with this wrapper as its context, so layouts inflated through it
     * resolve themes and resources through this object rather than through the host.
     */
    public LayoutInflater getLayoutInflater() {
        return this.hostActivity.getLayoutInflater()
                .cloneInContext(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LoaderManager getLoaderManager() {
        return this.hostActivity.getLoaderManager();
    }

    public String getLocalClassName() {
        return this.hostActivity.getLocalClassName();
    }

    /**
     * Unlike getLayoutInflater, returns the host's menu inflater unchanged, still bound to the
     * host's context.
     */
    public MenuInflater getMenuInflater() {
        return this.hostActivity.getMenuInflater();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Intent getParentActivityIntent() {
        return this.hostActivity.getParentActivityIntent();
    }

    /**
     * Activity.getPreferences names the file after the host's local class name, so every plugin
     * activity running in the same host class shares one preferences file.
     */
    public SharedPreferences getPreferences(int mode) {
        return this.hostActivity.getPreferences(mode);
    }

    /**
     * Window and search services come from the host Activity, whose instances are tied to its
     * window. Any other name goes to the proxy when one is set, and otherwise to the superclass.
     * Example: "window" returns the host's window manager, while "layout_inflater" is answered by
     * the proxy's getSystemService.
     */
    @Override
    public Object getSystemService(String name) {
        Object service;
        if (!Context.WINDOW_SERVICE.equals(name) && !Context.SEARCH_SERVICE.equals(name)) {
            if (this.proxyActivity != null) {
                service = this.proxyActivity.getSystemService(name);
            } else {
                service = super.getSystemService(name);
            }
        } else {
            service = this.hostActivity.getSystemService(name);
        }

        return service;
    }

    /**
     * Same window manager the "window" branch of getSystemService returns.
     */
    public WindowManager getWindowManager() {
        return this.hostActivity.getWindowManager();
    }

    public int getRequestedOrientation() {
        return this.hostActivity.getRequestedOrientation();
    }

    public boolean hasWindowFocus() {
        return this.hostActivity.hasWindowFocus();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void invalidateOptionsMenu() {
        this.hostActivity.invalidateOptionsMenu();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean isChangingConfigurations() {
        return this.hostActivity.isChangingConfigurations();
    }

    /**
     * Reflects the host's state, so it turns true after finish has called the host's finish.
     */
    public boolean isFinishing() {
        return this.hostActivity.isFinishing();
    }

    public boolean isTaskRoot() {
        return this.hostActivity.isTaskRoot();
    }

    public boolean moveTaskToBack(boolean nonRoot) {
        return this.hostActivity.moveTaskToBack(nonRoot);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean navigateUpTo(Intent upIntent) {
        return this.hostActivity.navigateUpTo(upIntent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
        return this.hostActivity.navigateUpToFromChild(child, upIntent);
    }

    public void openContextMenu(View view) {
        this.hostActivity.openContextMenu(view);
    }

    public void openOptionsMenu() {
        this.hostActivity.openOptionsMenu();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void recreate() {
        this.hostActivity.recreate();
    }

    public void registerForContextMenu(View view) {
        this.hostActivity.registerForContextMenu(view);
    }

    /**
     * The layout id is inflated by the host with its own context and resources, not through the
     * rebound clone from getLayoutInflater.
     */
    public void setContentView(int layoutResID) {
        this.hostActivity.setContentView(layoutResID);
    }

    public void setContentView(View view) {
        this.hostActivity.setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.hostActivity.setContentView(view, params);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setFinishOnTouchOutside(boolean finish) {
        this.hostActivity.setFinishOnTouchOutside(finish);
    }

    /**
     * Changes the orientation of the host window, and with it of every view shown there.
     */
    public void setRequestedOrientation(int requestedOrientation) {
        this.hostActivity.setRequestedOrientation(requestedOrientation);
    }

    public void setTitle(CharSequence title) {
        this.hostActivity.setTitle(title);
    }

    public void setTitle(int titleId) {
        this.hostActivity.setTitle(titleId);
    }

    @Deprecated
    public void setTitleColor(int textColor) {
        this.hostActivity.setTitleColor(textColor);
    }

    public void setVisible(boolean visible) {
        this.hostActivity.setVisible(visible);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        return this.hostActivity.shouldUpRecreateTask(targetIntent);
    }

    /**
     * The action mode runs on the host window; its start and finish callbacks reach this object
     * through onActionModeStarted and onActionModeFinished, which forward to the proxy.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return this.hostActivity.startActionMode(callback);
    }

    /**
     * Unlike startActivityForResult, these launch methods hand their intents to the host without
     * asking the plugin loader for a proxy intent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startActivities(Intent[] intents) {
        this.hostActivity.startActivities(intents);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivities(Intent[] intents, Bundle options) {
        this.hostActivity.startActivities(intents, options);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        this.hostActivity.startActivityFromFragment(fragment, intent, requestCode);
    }

    /**
     * Passes the intents to the host without the loader mapping that startActivityForResult
     * applies.
     */
    public void startActivityFromChild(Activity activity, Intent intent, int requestCode) {
        this.hostActivity.startActivityFromChild(activity, intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivityFromChild(Activity child,
                                       Intent intent, int requestCode, Bundle options) {
        this.hostActivity.startActivityFromChild(child, intent, requestCode, options);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivityFromFragment(Fragment fragment, Intent intent,
                                          int requestCode, Bundle options) {
        this.hostActivity.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    /**
     * Also skips the loader mapping; the host decides whether a launch is needed.
     */
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        return this.hostActivity.startActivityIfNeeded(intent, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        return this.hostActivity.startActivityIfNeeded(intent, requestCode, options);
    }

    /**
     * Intent senders go straight to the host; the fill-in intent is not mapped through the plugin
     * loader.
     */
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask,
                                  int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask,
                                  int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSender(intent, fillInIntent, flagsMask,
                flagsValues, extraFlags, options);
    }

    public void startIntentSenderForResult(IntentSender intent, int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSenderForResult(intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startIntentSenderForResult(IntentSender intent, int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues,
                                           int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSenderForResult(intent, requestCode, fillInIntent,
                flagsMask, flagsValues, extraFlags, options);
    }

    public void startIntentSenderFromChild(Activity child, IntentSender intent,
                                           int requestCode, Intent fillInIntent, int flagsMask, int flagsValues,
                                           int extraFlags) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSenderFromChild(child, intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Plugin-typed child: its proxy is the Activity the host receives.
     */
    public void startIntentSenderFromChild(PluginActivity child, IntentSender intent,
                                           int requestCode, Intent fillInIntent, int flagsMask, int flagsValues,
                                           int extraFlags) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSenderFromChild(child.getProxy(), intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startIntentSenderFromChild(Activity child, IntentSender intent,
                                           int requestCode, Intent fillInIntent, int flagsMask, int flagsValues,
                                           int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSenderFromChild(child, intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startIntentSenderFromChild(PluginActivity child, IntentSender intent,
                                           int requestCode, Intent fillInIntent, int flagsMask, int flagsValues,
                                           int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        this.hostActivity.startIntentSenderFromChild(child.getProxy(), intent, requestCode,
                fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    /**
     * The search runs against the host activity's search configuration.
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery,
                            Bundle appSearchData, boolean globalSearch) {
        this.hostActivity.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    @Deprecated
    public void startManagingCursor(Cursor c) {
        this.hostActivity.startManagingCursor(c);
    }

    /**
     * Handed to the host without loader mapping, like startActivities.
     */
    public boolean startNextMatchingActivity(Intent intent) {
        return this.hostActivity.startNextMatchingActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        return this.hostActivity.startNextMatchingActivity(intent, options);
    }

    @Deprecated
    public void stopManagingCursor(Cursor c) {
        this.hostActivity.stopManagingCursor(c);
    }

    public void takeKeyEvents(boolean get) {
        this.hostActivity.takeKeyEvents(get);
    }

    public void triggerSearch(String query, Bundle appSearchData) {
        this.hostActivity.triggerSearch(query, appSearchData);
    }

    public void unregisterForContextMenu(View view) {
        this.hostActivity.unregisterForContextMenu(view);
    }

    /**
     * Starts the activity through {@link #startActivityForResult(Intent, int, Bundle)},
     * which swaps in the plugin loader's proxy activity intent when one exists.
     * @param intent
     */
    @Override
    public void startActivity(Intent intent) {
        this.startActivity(intent, null);
    }

    /**
     * Picks the two- or three-argument form by whether options is null; both end in the
     * three-argument startActivityForResult with -1, which tells Android no result is expected.
     * Trace: startActivity(i) calls this with null, which calls startActivityForResult(i, -1),
     * which calls startActivityForResult(i, -1, null).
     */
    public void startActivity(Intent intent, Bundle options) {
        if (options != null) this.startActivityForResult(intent, -1, options);
        else this.startActivityForResult(intent, -1);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        this.startActivityForResult(intent, requestCode, null);
    }

    /**
     * The plugin loader may map the intent to one that targets a host proxy activity; a null reply
     * launches the intent unchanged. getPluginLoader is used here without a null check, so a
     * loader is required, whereas overridePendingTransition tolerates its absence.
     */
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Intent proxyIntent = getPluginLoader().getProxyActivityIntent(intent);
        intent = proxyIntent != null ? proxyIntent : intent;
        // Below Jelly Bean the options bundle is dropped, because the host lacks the
        // three-argument overload there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) this.hostActivity.startActivityForResult(intent, requestCode, options);
        else this.hostActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Lifecycle callbacks below hand the event to the proxy's matching proxyXxx method. A subclass
     * that overrides one must call super, otherwise the proxy never receives that event.
     */
    protected void onNewIntent(Intent intent) {
        this.proxyActivity.proxyNewIntent(intent);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        this.proxyActivity.proxyPostCreate(savedInstanceState);
    }

    public void onActionModeFinished(ActionMode mode) {
        this.proxyActivity.proxyActionModeFinished(mode);
    }

    public void onActionModeStarted(ActionMode mode) {
        this.proxyActivity.proxyActionModeStarted(mode);
    }

    /**
     * The request code arrives as the host got it, so it matches the value given to
     * startActivityForResult.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.proxyActivity.proxyActivityResult(requestCode, resultCode, data);
    }

    /**
     * Theme application is routed like setTheme: with a proxy it goes through
     * proxyApplyThemeResource, otherwise it is applied to this wrapper's own theme.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        if (this.proxyActivity != null) this.proxyActivity.proxyApplyThemeResource(theme, resid, first);
        else super.onApplyThemeResource(theme, resid, first);
    }

    public void onAttachedToWindow() {
        this.proxyActivity.proxyAttachedToWindow();
    }

    public void onAttachFragment(Fragment fragment) {
        this.proxyActivity.proxyAttachFragment(fragment);
    }

    public void onBackPressed() {
        this.proxyActivity.proxyBackPressed();
    }

    protected void onChildTitleChanged(Activity child, CharSequence title) {
        this.proxyActivity.proxyChildTitleChanged(child, title);
    }

    /**
     * Plugin-typed child: its proxy stands in as the Activity the proxy callback expects.
     */
    protected void onChildTitleChanged(PluginActivity child, CharSequence title) {
        this.proxyActivity.proxyChildTitleChanged(child.getProxy(), title);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        this.proxyActivity.proxyConfigurationChanged(newConfig);
    }

    public void onContentChanged() {
        this.proxyActivity.proxyContentChanged();
    }

    public boolean onContextItemSelected(MenuItem item) {
        return this.proxyActivity.proxyContextItemSelected(item);
    }

    public void onContextMenuClosed(Menu menu) {
        this.proxyActivity.proxyContextMenuClosed(menu);
    }

    /**
     * Does not set a content view or touch the host itself; the proxy's proxyCreate decides what
     * happens. The PersistableBundle overload below also ends here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        this.proxyActivity.proxyCreate(savedInstanceState);
    }

    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        this.proxyActivity.proxyCreateContextMenu(menu, view, menuInfo);
    }

    public CharSequence onCreateDescription() {
        return this.proxyActivity.proxyCreateDescription();
    }

    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return this.proxyActivity.proxyCreateDialog(id);
    }

    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        return this.proxyActivity.proxyCreateDialog(id, args);
    }

    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder) {
        this.proxyActivity.proxyCreateNavigateUpTaskStack(builder);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return this.proxyActivity.proxyCreateOptionsMenu(menu);
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.proxyActivity.proxyCreatePanelMenu(featureId, menu);
    }

    public View onCreatePanelView(int featureId) {
        return this.proxyActivity.proxyCreatePanelView(featureId);
    }

    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        return this.proxyActivity.proxyCreateThumbnail(outBitmap, canvas);
    }

    /**
     * LayoutInflater.Factory hooks go to the proxy; under the factory contract, a null return lets
     * the inflater build the view itself.
     */
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return this.proxyActivity.proxyCreateView(name, context, attrs);
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return this.proxyActivity.proxyCreateView(parent, name, context, attrs);
    }

    /**
     * Unregisters only after the proxy's destroy work, so the stack still lists this instance
     * while proxyDestroy runs.
     */
    protected void onDestroy() {
        this.proxyActivity.proxyDestroy();
        if (pluginActivityManager != null) pluginActivityManager.removeActivity(this);
    }

    public void onDetachedFromWindow() {
        this.proxyActivity.proxyDetachedFromWindow();
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.proxyActivity.proxyGenericMotionEvent(event);
    }

    /**
     * Key callbacks return the proxy's verdict on whether the event was handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.proxyActivity.proxyKeyDown(keyCode, event);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return this.proxyActivity.proxyKeyLongPress(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return this.proxyActivity.proxyKeyMultiple(keyCode, repeatCount, event);
    }

    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return this.proxyActivity.proxyKeyShortcut(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.proxyActivity.proxyKeyUp(keyCode, event);
    }

    public void onLowMemory() {
        this.proxyActivity.proxyLowMemory();
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.proxyActivity.proxyMenuItemSelected(featureId, item);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.proxyActivity.proxyMenuOpened(featureId, menu);
    }

    public boolean onNavigateUp() {
        return this.proxyActivity.proxyNavigateUp();
    }

    public boolean onNavigateUpFromChild(Activity child) {
        return this.proxyActivity.proxyNavigateUpFromChild(child);
    }

    /**
     * Plugin-typed child: its proxy is passed on.
     */
    public boolean onNavigateUpFromChild(PluginActivity child) {
        return this.proxyActivity.proxyNavigateUpFromChild(child.getProxy());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return this.proxyActivity.proxyOptionsItemSelected(item);
    }

    public void onOptionsMenuClosed(Menu menu) {
        this.proxyActivity.proxyOptionsMenuClosed(menu);
    }

    public void onPanelClosed(int featureId, Menu menu) {
        this.proxyActivity.proxyPanelClosed(featureId, menu);
    }

    protected void onPause() {
        this.proxyActivity.proxyPause();
    }

    protected void onPostResume() {
        this.proxyActivity.proxyPostResume();
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        this.proxyActivity.proxyPrepareDialog(id, dialog);
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        this.proxyActivity.proxyPrepareDialog(id, dialog, args);
    }

    public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {
        this.proxyActivity.proxyPrepareNavigateUpTaskStack(builder);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return this.proxyActivity.proxyPrepareOptionsMenu(menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.proxyActivity.proxyPreparePanel(featureId, view, menu);
    }

    protected void onRestart() {
        this.proxyActivity.proxyRestart();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.proxyActivity.proxyRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        this.proxyActivity.proxyResume();
    }

    /**
     * Whatever the proxy returns is what getLastNonConfigurationInstance later reads from the
     * host.
     */
    public Object onRetainNonConfigurationInstance() {
        return this.proxyActivity.proxyRetainNonConfigurationInstance();
    }

    /**
     * State is written into the bundle the host saves, so it comes back through
     * onRestoreInstanceState after recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        this.proxyActivity.proxySaveInstanceState(outState);
    }

    public boolean onSearchRequested() {
        return this.proxyActivity.proxySearchRequested();
    }

    /**
     * Event-taking overload, API 23 only.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean onSearchRequested(SearchEvent event) {
        return this.proxyActivity.proxySearchRequested(event);
    }

    protected void onStart() {
        this.proxyActivity.proxyStart();
    }

    protected void onStop() {
        this.proxyActivity.proxyStop();
    }

    protected void onTitleChanged(CharSequence title, int color) {
        this.proxyActivity.proxyTitleChanged(title, color);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return this.proxyActivity.proxyTouchEvent(event);
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return this.proxyActivity.proxyTrackballEvent(event);
    }

    public void onTrimMemory(int level) {
        this.proxyActivity.proxyTrimMemory(level);
    }

    public void onUserInteraction() {
        this.proxyActivity.proxyUserInteraction();
    }

    protected void onUserLeaveHint() {
        this.proxyActivity.proxyUserLeaveHint();
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        this.proxyActivity.proxyWindowAttributesChanged(params);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        this.proxyActivity.proxyWindowFocusChanged(hasFocus);
    }

    /**
     * Returning null lets the window start its default action mode, as Window.Callback specifies.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.proxyActivity.proxyWindowStartingActionMode(callback);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.proxyActivity.proxyWindowStartingActionMode(callback, type);
    }

    /**
     * Transition calls act on the host window and need API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void finishAfterTransition() {
        this.hostActivity.finishAfterTransition();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        this.hostActivity.setEnterSharedElementCallback(callback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setExitSharedElementCallback(SharedElementCallback callback) {
        this.hostActivity.setExitSharedElementCallback(callback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void postponeEnterTransition() {
        this.hostActivity.postponeEnterTransition();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startPostponedEnterTransition() {
        this.hostActivity.startPostponedEnterTransition();
    }

    /**
     * No-op: nothing is forwarded to the proxy or the host, so only a subclass override does any
     * work.
     */
    public void onActivityReenter(int resultCode, Intent data) {

    }

    /**
     * Ignores persistentState and runs the single-bundle onCreate, so a subclass that overrides
     * only that method still receives the call.
     */
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        this.onCreate(savedInstanceState);
    }

    /**
     * No-op, with no forwarding to the proxy or the host.
     */
    public void onEnterAnimationComplete() {

    }

    /**
     * Drops persistentState and reuses the single-bundle onPostCreate, which forwards to the
     * proxy.
     */
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        this.onPostCreate(savedInstanceState);
    }

    /**
     * No-op: the assist bundle is left unchanged here.
     */
    public void onProvideAssistData(Bundle data) {

    }

    /**
     * Skips the restore when savedInstanceState is null, so onRestoreInstanceState(Bundle) never
     * receives null by this path; persistentState is dropped either way.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        if (savedInstanceState != null) this.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Unlike the empty callbacks around it, this one reaches the proxy.
     */
    public void onVisibleBehindCanceled() {
        this.proxyActivity.proxyVisibleBehindCanceled();
    }

    /**
     * The loader translates the plugin's animation ids to host ids before the host plays them;
     * without a loader the ids pass through untouched. Example: plugin ids e and x become
     * loader.getHostAnimId(e) and loader.getHostAnimId(x).
     */
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        SHPluginLoader loader = getPluginLoader();
        if (null != loader) this.hostActivity.overridePendingTransition(loader.getHostAnimId(enterAnim), loader.getHostAnimId(exitAnim));
        else this.hostActivity.overridePendingTransition(enterAnim, exitAnim);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.hostActivity.addContentView(view, params);
    }

    /**
     * The host creates the PendingIntent, so its result goes to the host's onActivityResult with
     * this requestCode, and from there to onActivityResult here through the proxy.
     */
    public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        return this.hostActivity.createPendingResult(requestCode, data, flags);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void finishAndRemoveTask() {
        this.hostActivity.finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Scene getContentScene() {
        return this.hostActivity.getContentScene();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TransitionManager getContentTransitionManager() {
        return this.hostActivity.getContentTransitionManager();
    }

    public int getTaskId() {
        return this.hostActivity.getTaskId();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isDestroyed() {
        return this.hostActivity.isDestroyed();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isImmersive() {
        return this.hostActivity.isImmersive();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean releaseInstance() {
        return this.hostActivity.releaseInstance();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void reportFullyDrawn() {
        this.hostActivity.reportFullyDrawn();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setActionBar(Toolbar toolbar) {
        this.hostActivity.setActionBar(toolbar);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setContentTransitionManager(TransitionManager tm) {
        this.hostActivity.setContentTransitionManager(tm);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTaskDescription(ActivityManager.TaskDescription taskDescription) {
        this.hostActivity.setTaskDescription(taskDescription);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setImmersive(boolean i) {
        this.hostActivity.setImmersive(i);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestVisibleBehind(boolean visible) {
        return this.hostActivity.requestVisibleBehind(visible);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLockTask() {
        this.hostActivity.startLockTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopLockTask() {
        this.hostActivity.stopLockTask();
    }

    /**
     * Methods from here on are final, so plugin subclasses cannot override them; most forward to
     * the host.
     */
    public final void dismissDialog(int id) {
        this.hostActivity.dismissDialog(id);
    }

    /**
     * The application comes from the plugin loader, not from the host, and is typed as
     * PluginApplication; a loader must be present.
     */
    public final PluginApplication getApplication() {
        return this.getPluginLoader().getApplication();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final MediaController getMediaController() {
        return this.hostActivity.getMediaController();
    }

    /**
     * Maps the host's parent back to a plugin activity only when that parent is a
     * BaseProxyActivity. Example: a host whose parent is a plain Activity, or which has no parent,
     * yields null, even though isChild may then return true.
     */
    public final PluginActivity getParent() {
        PluginActivity parent = null;
        Activity hostParent = this.hostActivity.getParent();
        if (hostParent instanceof BaseProxyActivity) {
            parent = ((BaseProxyActivity) hostParent).getPluginActivity();
        }

        return parent;
    }

    public final CharSequence getTitle() {
        return this.hostActivity.getTitle();
    }

    public final int getTitleColor() {
        return this.hostActivity.getTitleColor();
    }

    public final int getVolumeControlStream() {
        return this.hostActivity.getVolumeControlStream();
    }

    public final boolean isChild() {
        return this.hostActivity.isChild();
    }

    /**
     * The cursor's lifecycle is managed by the host activity.
     */
    public final Cursor managedQuery(Uri uri, String[] projection,
                                     String selection, String[] selectionArgs, String sortOrder) {
        return this.hostActivity.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Deprecated
    public final void removeDialog(int id) {
        this.hostActivity.removeDialog(id);
    }

    /**
     * Android requires this before the content view is set, which here means before setContentView
     * on this class.
     */
    public final boolean requestWindowFeature(int featureId) {
        return this.hostActivity.requestWindowFeature(featureId);
    }

    /**
     * Runs on the host's UI thread, which is also where every callback above arrives.
     */
    public final void runOnUiThread(Runnable action) {
        this.hostActivity.runOnUiThread(action);
    }

    public final void setDefaultKeyMode(int mode) {
        this.hostActivity.setDefaultKeyMode(mode);
    }

    public final void setFeatureDrawable(int featureId, Drawable drawable) {
        this.hostActivity.setFeatureDrawable(featureId, drawable);
    }

    public final void setFeatureDrawableAlpha(int featureId, int alpha) {
        this.hostActivity.setFeatureDrawableAlpha(featureId, alpha);
    }

    public final void setFeatureDrawableResource(int featureId, int resId) {
        this.hostActivity.setFeatureDrawableResource(featureId, resId);
    }

    public final void setFeatureDrawableUri(int featureId, Uri uri) {
        this.hostActivity.setFeatureDrawableUri(featureId, uri);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void setMediaController(MediaController controller) {
        this.hostActivity.setMediaController(controller);
    }

    public final void setProgress(int value) {
        this.hostActivity.setProgress(value);
    }

    public final void setProgressBarIndeterminate(boolean indeterminate) {
        this.hostActivity.setProgressBarIndeterminate(indeterminate);
    }

    public final void setProgressBarIndeterminateVisibility(boolean visible) {
        this.hostActivity.setProgressBarIndeterminateVisibility(visible);
    }

    public final void setProgressBarVisibility(boolean visible) {
        this.hostActivity.setProgressBarVisibility(visible);
    }

    /**
     * The result is set on the host, which is the Activity the caller started, so it reaches the
     * caller when the host finishes.
     */
    public final void setResult(int resultCode) {
        this.hostActivity.setResult(resultCode);
    }

    public final void setResult(int resultCode, Intent data) {
        this.hostActivity.setResult(resultCode, data);
    }

    public final void setSecondaryProgress(int secondaryProgress) {
        this.hostActivity.setSecondaryProgress(secondaryProgress);
    }

    public final void setVolumeControlStream(int streamType) {
        this.hostActivity.setVolumeControlStream(streamType);
    }

    @Deprecated
    public final void showDialog(int id) {
        this.hostActivity.showDialog(id);
    }

    @Deprecated
    public final boolean showDialog(int id, Bundle args) {
        return this.hostActivity.showDialog(id, args);
    }

    /**
     * Permission calls go through the host, and Activity.requestPermissions delivers its results
     * to the host's onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return this.hostActivity.shouldShowRequestPermissionRationale(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean showAssist(Bundle args) {
        return this.hostActivity.showAssist(args);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] permissions, int requestCode) {
        this.hostActivity.requestPermissions(permissions, requestCode);
    }

    /**
     * No-op: only a subclass override here sees permission results.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
