/*
 * Placeholder fragment that loads a named plugin and then hosts that plugin's PluginHostFragment
 * as a child inside its own FrameLayout. All settings travel in the arguments bundle, built by
 * newPluginBundle or, for XML declarations, by onInflate. onCreate fetches the plugin loader.
 * onCreateView then either attaches the plugin fragment at once, when the loader is already
 * inited, or shows a loading view, message and progress bar and calls loadPlugin. Loading proceeds
 * through server callbacks and download broadcasts to onStateChanged and onPluginInited, which
 * call attachPluginFragment. Afterwards the proxy forwards intents, hidden changes and activity
 * results to the plugin fragment.
 */
package android.support.v4.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.internal.PluginUpdateManager;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.widget.PluginUpgradeStateTextViewController;

/**
 * 代理fragment
 * 加载插件，并把插件的 {@link PluginHostFragment} 装入容器中
 *
 */
public class ProxyFragment extends CompatFragment implements SHPluginMananger.InitFromServerListener {
    public static final String PLUGIN_FRAGMENT_TAG = "steamer:support:fragments";

    private ProgressBar progressBar = null;
    private PluginHostFragment pluginFragment;
    private SHPluginLoader pluginLoader;
    private ViewGroup container;

    /**
     * 替代 Fragment 的 instantiate，返回 ProxyFragment
     */
    public static ProxyFragment instantiate(Context context, String fname) {
        // Throws ClassCastException when fname names a class that is not a ProxyFragment.
        return (ProxyFragment) CompatFragment.instantiate(context, fname);
    }
    
    /**
     * return ProxyFragment rather than Fragment
     */
    public static ProxyFragment instantiate(Context context, String fname,
            Bundle args) {
        return (ProxyFragment) CompatFragment.instantiate(context, fname, args);
    }

    /**
     * Public no-argument constructor lets the framework recreate the fragment; its settings then
     * come from the saved arguments.
     */
    public ProxyFragment() {
    }

    /**
     * 
     * @param pluginName the name of plugin
     * @param pluginFragmentName the fqcn of plugin's Fragment
     */
    public ProxyFragment(String pluginName, String pluginFragmentName, Bundle pluginArgs, int loadingLayoutId) {
        // Arguments survive recreation, unlike constructor fields, so every setting is stored
        // there.
        Bundle args = newPluginBundle(pluginName, pluginFragmentName, pluginArgs, loadingLayoutId);
        setArguments(args);
    }

    public static Bundle newPluginBundle(String pluginName, String pluginFragmentName, Bundle pluginArgs) {
        // A loading layout id of 0 selects the view from onCreateLoadingView in onCreateView.
        return newPluginBundle(pluginName, pluginFragmentName, pluginArgs, 0);
    }

    public static Bundle newPluginBundle(String pluginName, String pluginFragmentName, Bundle pluginArgs, int loadingLayoutId) {
        Bundle args = new Bundle();
        args.putString("pluginName", pluginName);
        args.putString("pluginFragmentName", pluginFragmentName);
        args.putBundle("pluginArgs", pluginArgs);
        args.putInt("loadingLayoutId", loadingLayoutId);
        return args;
    }

    private String getPluginName() {
        // These getters need arguments to be set; a null arguments bundle throws
        // NullPointerException.
        return getArguments().getString("pluginName");
    }

    /**
     * 得到pluginFragment name
     */
    private String getPluginFragmentName() {
        return getArguments().getString("pluginFragmentName");
    }

    public Bundle getPluginArgs() {
        // An empty bundle is created and stored when absent. Values put into the result, such as a
        // pending intent from sendIntent, therefore persist in the arguments and reach the plugin
        // fragment.
        Bundle bundle = getArguments().getBundle("pluginArgs");
        if (bundle == null){
            bundle = new Bundle();
            getArguments().putBundle("pluginArgs", bundle);
        }
        return bundle;
    }

    private int getLoadingLayoutId() {
        // getInt yields 0 when the key is missing, which selects the code-built loading view.
        return getArguments().getInt("loadingLayoutId");
    }

    /**
     * 用xml配置 ProxyFragment 时使用
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // 用xml配置ProxyFragment, 没有用newPluginBundle,就把args都放在android:name中,
        // 格式为 pluginName/pluginFragmentName，以'.'开头时加上插件名前缀
        if (getArguments() == null) {
            // Read from android:name only when no arguments were set in code.
            String fname = attrs
                    .getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "name");
            // The name needs a '/' with a non-empty part after it, or names[1] or charAt(0)
            // throws. Example: "a.b/.ui.C" gives plugin a.b and fragment a.b.ui.C, while "a.b/x.C"
            // keeps x.C as it is.
            String[] names = fname.split("/");

            // android:src optionally supplies a loading layout resource; the value is 0 when
            // absent.
            int loadingLayoutId = attrs
                    .getAttributeResourceValue(
                            "http://schemas.android.com/apk/res/android",
                            "src",
                                    0);

            String pluginName = (names[0]);
            String pluginFragmentName = names[1];
            if (pluginFragmentName.charAt(0) == '.') {
                pluginFragmentName = pluginName + pluginFragmentName;
            }
            Bundle args = newPluginBundle(pluginName, pluginFragmentName, null, loadingLayoutId);
            setArguments(args);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public PluginHostFragment getPluginFragment() {
        return pluginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 手动销毁fragment 的状态
        if (savedInstanceState != null) {
            // Saved child fragment state is stripped before super.onCreate sees the bundle.
            // attachPluginFragment rebuilds the plugin fragment instead, and onSaveInstanceState
            // below saves nothing.
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
        }
        // Looked up before super.onCreate so that onCreateView can query it; needs the activity,
        // since lookupPluginLoader passes getActivity().
        pluginLoader = lookupPluginLoader();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View loadingLayout = null;
        // 容器
        container = new FrameLayout(getActivity());
        // The container parameter is replaced by a new full-size FrameLayout that holds the
        // loading views and later the plugin fragment.
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 容器的 view id
        container.setId(2131230721);
        // Kept in the field for attachPluginFragment and for the null check in onPluginInited.
        this.container = container;

        // 1.插件已初始化，直接装入插件Fragment
        if (pluginLoader.isInited()) {
            attachPluginFragment();
        } else {
            // 2.装载插件
            int loadingLayoutId = getLoadingLayoutId();
            // With id 0, the default onCreateLoadingView returns a centered TextView that fills
            // the container, and findMessageLableView reuses it as the message view.
            if (loadingLayoutId == 0) {
                // 使用代码配置的loading layout
                loadingLayout = onCreateLoadingView(inflater, container,
                        savedInstanceState);
                if (loadingLayout != null) {
                    container.addView(loadingLayout);
                }
            } else {
                // 使用xml配置的loading layout
                loadingLayout = inflater.inflate(
                        loadingLayoutId, container, true);
            }
            // 3.查找可更新的TextView 与 ProgressBar.
            loadMsgTextView = findMessageLableView(loadingLayout);
            // With an XML layout, inflate with attachToRoot true returns the container itself.
            // That is a FrameLayout, so findMessageLableView returns null and this bottom-centered
            // TextView with a 50 px bottom margin is added.
            if (loadMsgTextView == null) {
                loadMsgTextView = new TextView(getActivity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                params.setMargins(0, 0, 0, 50);
                container.addView(loadMsgTextView, params);
            }

            // The message starts in the upgrading state before loading begins.
            PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRADING);

            // 加载失败时点击重新加载; without a loading view the container takes the click.
            (loadingLayout != null ? loadingLayout : container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginUpgradeStateTextViewController.isStateFailed(loadMsgTextView)) {
                        loadPlugin();
                    }
                }
            });

            // The default findProgressBar returns null, so a hidden bar from onCreateProgressView
            // is added; download progress broadcasts make it visible.
            progressBar = findProgressBar(loadingLayout);
            if (progressBar == null) {
                progressBar = onCreateProgressView(inflater, container,
                        savedInstanceState);
                if (progressBar != null) {
                    container.addView(progressBar);
                }
            }

            // Null by default, so no percent text is shown unless a subclass returns a view.
            progressTextView = findProgressTextView(loadingLayout);

            // Called after all loading views exist, since its callbacks and broadcasts update
            // them.
            loadPlugin();
        }

        return container;
    }

    /**
     * 如果没有找到TextView，添加一个在提示
     * 
     * @param view 使用自定义loading View时，可重写此方法，返回显示提示信息的TextView
     */
    protected TextView findMessageLableView(View view) {
        // Recognizes only a loading view that is itself a TextView; subclasses with composite
        // layouts override this.
        if (view instanceof TextView) {
            return (TextView) view;
        } else {
            return null;
        }
    }

    /**
     * 如果没有找到ProgressBar，添加一个来显示
     * 
     * @param view 使用自定义loading View时，可重写此方法，返回显示提示信息的ProgressBar
     */
    protected ProgressBar findProgressBar(View view) {
        return null;
    }
    
    /**
     * Optional percent label, filled by the download progress broadcast.
     */
    TextView progressTextView;
    
    /**
     * Message view updated through PluginUpgradeStateTextViewController; its failed state enables
     * the click retry.
     */
    TextView loadMsgTextView = null;
    protected TextView findProgressTextView(View view) {
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Still registered if loading never reached attachPluginFragment; since it is registered
        // on the application context, it is removed here.
        if (downloadReceiver != null) {
            Context context = getActivity().getApplicationContext();
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // The loader is fetched again by plugin name so that this proxy stops receiving server
        // init callbacks.
        SHPluginLoader loader = lookupPluginLoader();
        loader.removePluginInitFromServerCallback(this);
    }

    /**
     * 加载插件
     */
    protected void loadPlugin() {
        // Passes true for both showUpdateDialog and increDownload.
        initOrUpgradePluginFromServer(true, true);
    }

    /**
     * 显示 更新下载进度条
     */
    public ProgressBar onCreateProgressView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ProgressBar progressBar;
        // From Lollipop on, the four-argument constructor applies overrideProgressBarStyle as the
        // default style resource; earlier versions use the horizontal style attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            progressBar = new ProgressBar(getActivity(), null ,0, overrideProgressBarStyle());
        }else{
            progressBar = new ProgressBar(getActivity(), null ,android.R.attr.progressBarStyleHorizontal);
        }
        
        // Full width, 8 px tall, at the bottom of the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 8,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.setMargins(0, 0, 0, 0);
        progressBar.setLayoutParams(params);
        // A max of 100 matches the percent values sent in progress broadcasts.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        return progressBar;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int overrideProgressBarStyle(){
        return android.R.style.Widget_ProgressBar_Horizontal;
    }
    
    /**
     * 替换 ProxyFragment 内置的等待视图。
     * 
     * @param inflater 可用以加载layout
     * @return  返回的视图将被添加到ProxyFragment的容器中
     */
    public View onCreateLoadingView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The default loading view is an empty centered TextView; being a TextView, it also
        // becomes the message view.
        TextView loadingView = new TextView(getActivity());
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView.setGravity(Gravity.CENTER);
        return loadingView;
    }

    /**
     * Set once a child transaction is committed and never reset, so each ProxyFragment instance
     * attaches at most once.
     */
    private boolean pluginAttached;
    /**
     * 插件装载完成，把代理的pluginHostFragment装入拥有容器中
     */
    private void attachPluginFragment() {
        // Loading is over by the time of attaching, so the download receiver is removed.
        if (downloadReceiver != null) {
            Context context = getActivity()
                    .getApplicationContext();
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        // Created only once; the plugin args bundle becomes the child's arguments, carrying any
        // pending intent from sendIntent.
        if (pluginFragment == null) {
            Bundle args = getPluginArgs();
            // Instantiated with the loader's application context; a class that is not a
            // PluginHostFragment throws ClassCastException.
            pluginFragment = (PluginHostFragment) PluginHostFragment
                    .instantiate(pluginLoader.getApplication(),
                            getPluginFragmentName(), args);
                            // The back-link lets the child route startActivityForResult through
                            // this proxy.
                            pluginFragment.setProxyFragment(this);
        }

        // activity已销毁或插件Fragment已装入时不再装入
        Activity activity = getActivity();
        // Skips attaching when detached, when the activity is gone or finishing, or when already
        // attached.
        if(isDetached() || activity == null 
                || activity.isFinishing() || pluginFragment.isAdded() || pluginAttached){
            return;
        }

        // Clears the loading, message and progress views before the plugin fragment takes the
        // container.
        container.removeAllViews();

        // On API 17 and later this is the child fragment manager; on earlier versions it is the
        // proxy's own fragment manager.
        android.app.FragmentTransaction ft = getSupportChildFragmentManager()
                .beginTransaction();

        // The child reuses the proxy's own tag.
        ft.add(container.getId(), pluginFragment, getTag());
        // commitAllowingStateLoss does not throw if the host has already saved its state when a
        // late callback arrives.
        ft.commitAllowingStateLoss();
        pluginAttached = true;
    }

    @Override
    public void onPluginInited(SHPluginLoader pluginLoader, boolean result) {
        if (result) {
            // Before onCreateView has built the container, attaching is left to onCreateView,
            // which attaches when the loader reports inited.
            if (container != null){
                attachPluginFragment();
            }
        } else {
            // A failure shows the install error state in the message view.
            PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, PluginConstants.PLUGIN_UPGRADED_STATE_INSTALL_ERROR);
        }
    }

    @Override
    public void onStateChanged(int state) {
        // Every state change is shown in the message view.
        PluginUpgradeStateTextViewController.refreshText(loadMsgTextView, state);
        SHPluginLoader pluginLoader = lookupPluginLoader();
        switch (state) {
        case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS:
            // After a successful upgrade, the plugin is inited in the background and reports back
            // through onPluginInited; server callbacks are then no longer needed.
            pluginLoader.initInBackground(this);
            pluginLoader.removePluginInitFromServerCallback(this);
            break;

        default:
            break;
        }
    }

    /**
     * 给fragment发送的intent,
     * 如果没有attach，则和 Fragment.setArguments(android.os.Bundle) 功能一样。
     * <br/>
     * 如果已经attach,则和 Activity.onNewIntent(android.content.Intent) 功能一样。
     */
    public void sendIntent(Intent intent) {
        // Once the plugin fragment exists, the intent goes straight to onNewIntent. Before that,
        // it is stored as pluginIntent in the plugin args and delivered once in
        // PluginHostFragment.onViewCreated. A second call before creation replaces the stored
        // intent.
        if (pluginFragment != null) {
            pluginFragment.onNewIntent(intent);
        } else {
            getPluginArgs().putParcelable("pluginIntent", intent);
        }
    }

    // 显示正在下载进度
    private BroadcastReceiver downloadReceiver;

    private void registerDownloadReceiver() {
        // At most one receiver is registered per instance; attachPluginFragment and onDestroy
        // unregister it.
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // The plugin name is the scheme-specific part of the data URI, so
                    // pluginupgrade:foo yields foo; only broadcasts for this proxy's plugin are
                    // handled.
                    String plugin = intent.getData()
                            .getSchemeSpecificPart();
                    if (getPluginName().equals(plugin)) {
                        if (action
                                .equals("com.sohu.plugin.action.DOWNLOAD_PROGRESS")) {
                            // 显示正在下载进度
                            int progress = intent
                                    .getIntExtra(
                                            "extra_download_progress",
                                                    0);
                            // Progress arrives as a percent, default 0, and is shown on the bar
                            // and the optional label.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                            }
                            if (progressTextView != null) {
                                progressTextView.setText(progress + "%");
                            }
                        } else if (action
                                .equals("com.sohu.plugin.action.DOWNLOAD_START")) {
                            // 显示正在同步数据
                            if (loadMsgTextView != null) {
                                loadMsgTextView.setText("正在同步数据...");
                                loadMsgTextView.setTextColor(Color.GRAY);
                            }

                        } else if (action.equals("com.sohu.steamer.action.UPDATE_SUCCESS")) {
                            // A finished update runs loadPlugin again, which rechecks the built-in
                            // and installed state.
                            loadPlugin();
                        }

                    }
                }

            };
            IntentFilter filter = new IntentFilter(
                    "com.sohu.plugin.action.DOWNLOAD_PROGRESS");
            filter.addAction("com.sohu.plugin.action.DOWNLOAD_FAILED");
            filter.addAction("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
            filter.addAction("com.sohu.plugin.action.DOWNLOAD_START");
            filter.addAction("com.sohu.steamer.action.UPDATE_SUCCESS");
            // A broadcast matches only if its data uses the pluginupgrade scheme and it carries
            // one of the listed actions.
            filter.addDataScheme("pluginupgrade");

            // Registered on the application context, so it stays active until it is explicitly
            // unregistered.
            Context context = getActivity().getApplicationContext();
            context.registerReceiver(downloadReceiver, filter);
        }

    }

    public void initOrUpgradePluginFromServer(boolean showUpdateDialog,
            boolean increDownload) {
        String pluginName = getPluginName();
        SHPluginLoader loader = lookupPluginLoader();
        // Built-in or installed plugins skip the server and init directly. Other plugins register
        // for download broadcasts and server callbacks, then ask the update manager to check for
        // upgrades.
        boolean upgradable = !loader.isBuildIn() && !loader.isInstalled();// 如果build-in或installed, 直接装载
        if (upgradable) {
            registerDownloadReceiver();
            loader.addPluginInitFromServerCallback(this);
            PluginUpdateManager.getInstance(getActivity()).checkUpgrades(pluginName, showUpdateDialog, increDownload);
        } else {
            // The result arrives through onPluginInited.
            loader.initInBackground(this);
        }

    }

    private SHPluginLoader lookupPluginLoader() {
        // Fetched from the shared manager by plugin name on each call, not from the cached field;
        // requires the fragment to have an activity.
        return SHPluginMananger.sharedInstance(getActivity())
                .loadPlugin(getPluginName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Lets the plugin fragment react to its proxy being hidden or shown; ignored before the
        // plugin fragment exists.
        if (pluginFragment != null) {
            pluginFragment.onHiddenChanged(hidden);
        }
    }

    // disable super
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pluginFragment != null){
            if (data != null){
                // Extras get the plugin's class loader before forwarding, so plugin Parcelables in
                // results can be read; results are dropped while no plugin fragment exists.
                data.setExtrasClassLoader(lookupPluginLoader().getClassLoader());
            }
            pluginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
