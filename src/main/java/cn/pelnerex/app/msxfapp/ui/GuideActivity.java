/*
 * Shows a three-page swipe guide and, while it is open, asks for phone-state and network
 * permissions and starts background preloads. onCreate builds the pager, then checks permissions,
 * then launches six worker threads. Each thread makes one ApiClient call: five fetch page data by
 * key and one fetches settings. No threads start when there is no network. Every way out, whether
 * the last page's start button or any page's skip button, goes through enterWorkActivity, which
 * opens WorkActivity and finishes this activity.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.AppException;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.ApiClient;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.permission.PermissionActivity;
import cn.pelnerex.app.msxfapp.permission.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    private final String logTag = "GuideActivity";

    AppContext appContext = AppContext.getInstance();

    /**
     * Filled once in setupPages with the three inflated pages. The pager adapter hands out these
     * same view objects rather than building new ones.
     */
    private final List<View> pageViews = new ArrayList<View>();

    /**
     * startBackgroundTasks
     */
    private void startBackgroundTasks() {
        // Without a network no preload thread is started.
        if (!this.appContext.isNetworkAvailable()) {
            return;
        }

        Logger.debug(this.logTag, "startBackgroundTasks");

        (
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        GuideActivity.this.preloadMmData();
                    }
                }
            )
        ).start();

        (new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        GuideActivity.this.preloadBoyData();
                    }
                }
        )).start();

        (
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                GuideActivity.this.preloadDmData();
                            }
                        }
                )
        ).start();

        (
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        GuideActivity.this.preloadBookshelfData();
                    }
                }
            )
        ).start();

        (
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        GuideActivity.this.preloadDiscoveryData();
                    }
                }
            )
        ).start();

        (
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GuideActivity.this.preloadSettings();
                }
            })
        ).start();

    }




    /**
     * setupPages
     */
    private void setupPages() {
        ViewPager viewPager = findViewById(R.id.view_pager);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with a null parent, so each layout's root layout params are not applied until
        // the pager adds the view.
        View view1 = inflater.inflate(R.layout.guidance01, null);
        View view2 = inflater.inflate(R.layout.guidance02, null);
        View view3 = inflater.inflate(R.layout.guidance03, null);

        this.pageViews.add(view1);
        this.pageViews.add(view2);
        this.pageViews.add(view3);

        // The adapter serves positions 0 to 2 from pageViews. instantiateItem attaches the stored
        // view and returns it as the key, destroyItem detaches it, and isViewFromObject compares
        // by identity. This lets a page be removed and re-added without re-inflating.
        viewPager.setAdapter(
                new PagerAdapter() {
                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView(
                                GuideActivity.this.pageViews.get(position)
                        );
                    }

                    @Override
                    public int getCount() {
                        return GuideActivity.this.pageViews.size();
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        View pageView = GuideActivity.this.pageViews.get(position);
                        container.addView(pageView);

                        return pageView;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }
                }
        );

        Button startButton = view3.findViewById(R.id.start_btn);
        // setTextSize with a single float uses sp units, so this is 22sp.
        startButton.setTextSize(22.0F);
        startButton.setTextColor(Color.parseColor("#ffc66d"));
        startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GuideActivity.this.enterWorkActivity();
                    }
                }
        );

        // Each page layout has its own skip button under the same id, so it is looked up per page
        // view. The last page has both skip and start.
        Button skipButton1 = view1.findViewById(R.id.skip_btn);
        skipButton1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GuideActivity.this.enterWorkActivity();
                    }
                }
        );

        Button skipButton2 = view2.findViewById(R.id.skip_btn);
        skipButton2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GuideActivity.this.enterWorkActivity();
                    }
                }
        );

        Button skipButton3 = view3.findViewById(R.id.skip_btn);
        skipButton3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GuideActivity.this.enterWorkActivity();
                    }
                }
        );
    }


    /**
     * 预加载MM数据
     */
    private void preloadMmData() {
        // Fetches the "mm" page data. An AppException is printed and swallowed, so a failed
        // preload leaves the guide running. The sibling methods below follow the same pattern with
        // other keys.
        try {
            ApiClient.fetchPageData(this.appContext, "mm");
        } catch (AppException e) {
            e.printStackTrace();
        }
    }


    private void preloadBoyData() {
        try {
            ApiClient.fetchPageData(this.appContext, "boy");
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    private void preloadDmData() {
        try {
            ApiClient.fetchPageData(this.appContext, "dm");
        } catch (AppException e) {
            e.printStackTrace();
        }
    }


    /**
     * 预加载bookshelfmenu数据
     */
    private void preloadBookshelfData() {
        try {
            ApiClient.fetchPageData(this.appContext, "bookshelf");
        } catch (AppException e) {
            e.printStackTrace();
        }
    }


    /**
     * 预加载discoverymenu数据
     */
    private void preloadDiscoveryData() {
        try {
            ApiClient.fetchPageData(this.appContext, "discovery");
        } catch (AppException e) {
            e.printStackTrace();
        }
    }


    /**
     * 预加载setting数据
     */
    private void preloadSettings() {
        try {
            // Settings go through fetchSettings rather than fetchPageData; failures are handled
            // the same way.
            ApiClient.fetchSettings(this.appContext);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * requestPhonePermissions
     *
     * 请求读取手机权限
     */
    public void requestPhonePermissions() {
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
        PermissionChecker permissionChecker = new PermissionChecker(this);
        // PermissionActivity is opened only when at least one of the three permissions is missing;
        // request code 6000 identifies the request.
        if (permissionChecker.lacksPermissions(permissions)) {
            askPermissions(permissions);
        }
    }


    /**
     * askPermissions
     * <p>
     * 实际请求权限动作
     */
    public void askPermissions(String[] permissions) {
        PermissionActivity.start(this, 6000, permissions);
    }

    /**
     * 进入 work activity
     */
    public void enterWorkActivity() {
        Intent msgIntent = new Intent(this, WorkActivity.class);
        this.startActivity(msgIntent);
        // Finishing right after the start removes the guide from the back stack, so Back from
        // WorkActivity does not return here.
        this.finish();
    }




    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        // Preloads start right after the permission request is issued, without waiting for its
        // result.
        this.setupPages();

        this.requestPhonePermissions();

        this.startBackgroundTasks();
    }
}
