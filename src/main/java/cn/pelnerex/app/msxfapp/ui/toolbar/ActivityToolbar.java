/*
 * Applies toolbar, status bar and menu settings that arrive as JSON-like objects through the
 * JavaScript bridge to the activity's toolbar views. The styling calls change the title, back
 * button, background, bottom shadow line and status bar right away. setOptionMenuConfig and
 * setOptionMenuVisible only store menuMode, menuItems, preventDefault and menuHidden and then
 * invalidate the options menu, so the stored state takes effect when buildOptionMenu fills the
 * rebuilt menu. Remote icons and backgrounds are fetched on worker threads and applied on the UI
 * thread. showPopMenu builds a one-off popup and reports the picked index, or -1 on dismissal,
 * back through the bridge.
 */
package cn.pelnerex.app.msxfapp.ui.toolbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.pelnerex.app.macolib.StatusBarHelper;
import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.common.AppInfoProvider;
import cn.pelnerex.app.msxfapp.common.BitmapSaver;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityToolbar {

    private final String TAG = "ActivityCommon";

    private final Activity activity;
    /**
     * These views are looked up once in initViews and may be null if the layout lacks them, which
     * is why most methods check them before use.
     */
    FrameLayout toolbarFrame;
    Toolbar toolbar;
    TextView titleView;
    TextView backTextView;
    private final Context context;
    private final AppContext appContext = AppContext.getInstance();

    /**
     * "default" after a reset config and "custom" otherwise; it stays null until the first
     * setOptionMenuConfig call, and buildOptionMenu then takes the custom branch.
     */
    private String menuMode;
    /**
     * Holds the last non-empty items array; a custom config with a missing or empty array keeps
     * the previous list.
     */
    private JSONArray menuItems;
    /**
     * Set only by a reset config, where it becomes true just for preventDefault "1"; custom
     * configs leave it unchanged.
     */
    public boolean preventDefault;
    /**
     * Starts false; after setOptionMenuVisible it is false only when the last status was "show".
     */
    public boolean menuHidden;

    private final WebViewJavascriptBridge jsBridge;

    /**
     * The views are resolved immediately, so the activity's content view must already be set;
     * before that, findViewById returns null and the view fields stay null.
     */
    public ActivityToolbar(Context context,Activity activity , WebViewJavascriptBridge jsBridge){
        this.context = context;
        this.activity = activity;
        this.jsBridge = jsBridge;

        initViews();
    }

    // looks up a drawable resource id by its name, -1 if there is none
    private int getDrawableResId(String drawableName){
        // Reads the static field of the generated R.drawable class, so getInt takes null as its
        // target; "navigation_more", for example, yields the id of R.drawable.navigation_more.
        try {
            Class res = R.drawable.class;
            Field field = res.getField(drawableName);
            return field.getInt(null);
        } catch (SecurityException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Each lookup returns null when the current layout has no view with that id.
     */
    private void initViews() {
        this.toolbarFrame = activity.findViewById(R.id.toolbarFrame);
        this.toolbar = activity.findViewById(R.id.toolbar);
        this.titleView = activity.findViewById(R.id.toolbar_title);
        this.backTextView = activity.findViewById(R.id.toolbar_backtext);
    }

    /**
     * A null drawable from a failed load is ignored, so the old background stays.
     */
    private void setToolbarBackground(Drawable drawable){
        if(drawable != null)
            toolbar.setBackground(drawable);
    }

    /**
     * A null drawable is ignored here too, keeping the current navigation icon.
     */
    private void setNavigationIcon(Drawable drawable) {
        if(drawable != null)
            toolbar.setNavigationIcon(drawable);
    }

    /**
     * Called from a worker thread in setBackButton; the load runs on that thread and the icon
     * change is posted to the toolbar so the view is touched on the UI thread.
     */
    private void loadNavigationIcon(final String imageUrl){
        Drawable newIcon = BitmapSaver.loadDrawable(imageUrl);
        toolbar.post(()->setNavigationIcon(newIcon));
    }

    /**
     * Same pattern as loadNavigationIcon: the load runs on the caller's worker thread, the
     * background is set through post.
     */
    private void loadToolbarBackground(final String imageUrl){
        Drawable background = BitmapSaver.loadDrawable(imageUrl);
        toolbar.post(()->setToolbarBackground(background));
    }

    /**
     * Moves the web view frame down by the toolbar height so page content starts below an opaque
     * toolbar; nothing happens while the toolbar frame is missing or not VISIBLE.
     */
    private void adjustContentTopMargin(){
        try {
            if(this.toolbarFrame == null || this.toolbarFrame.getVisibility() != View.VISIBLE){ // not visible
                return;
            }

            FrameLayout webviewFrame =  activity.findViewById(R.id.webviewFrame);
            if(webviewFrame != null){
                int contentMargin = 0;
                TypedValue tv = new TypedValue();
                // The theme's actionBarSize is used when it resolves; complexToDimensionPixelSize
                // turns its dimension value into pixels.
                if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, appContext.getResources().getDisplayMetrics());
                    contentMargin = actionBarHeight;
                } else {
                    float density = AppInfoProvider.getInstance(context).getDensity();
                    // Fallback in pixels: at density 3.0 this gives 56 * 3 = 168 px.
                    contentMargin = (int)(56 * density); // 56dp is standard ActionBar height
                }
                // The copy keeps only the width and height of the old params, and setMargins sets
                // the left, right and bottom margins to zero.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webviewFrame.getLayoutParams());
                params.setMargins(0, contentMargin, 0, 0);
                webviewFrame.setLayoutParams(params);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls MenuBuilder's hidden setOptionalIconsVisible through reflection so popup items can
     * show their icons next to titles; if the class or method cannot be reached, the exception is
     * printed and the menu is left as it was.
     */
    private void setOptionalIconsVisible(final Menu menu, boolean visible) {
        try {
            String className = "com.android.internal.view.menu.MenuBuilder";
            Class<?> clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, visible);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null leaves the status bar alone, "transparent" makes it transparent, and any other value
     * goes to Color.parseColor, such as "#FF0000"; a value it cannot parse throws from here.
     */
    private void setStatusBarColor(String statusBarColor){
        Logger.debug(TAG, "setStatusBarColor :" + statusBarColor);
        if(statusBarColor != null) {
            if(statusBarColor.equals("transparent"))
                StatusBarHelper.setTransparentStatusBar(activity, true);
            else
                StatusBarHelper.setStatusBarColor(activity, Color.parseColor(statusBarColor));
        }
    }

    /**
     * Only the exact string "black" turns on dark status bar icons; null, "white" or any other
     * value selects light ones.
     */
    private void setStatusFontColor(String fontColor){
        Logger.debug(TAG, "setStatusFontColor :" + fontColor);
        if(fontColor != null && fontColor.equals("black"))
            StatusBarHelper.setDarkFont(activity, true);
        else
            StatusBarHelper.setDarkFont(activity, false);
    }

    /**
     * Fills the menu the activity is building from the stored mode; it returns the same menu
     * object it was given.
     */
    public Menu buildOptionMenu(Menu menu){
        // Default mode shows a single "more" icon with id 999, always in the toolbar.
        if(menuMode != null && menuMode.equals("default")){
            MenuItem optionMenu = menu.add(0, 999, 1, "").setIcon(R.drawable.navigation_more);
            optionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else{
            // In custom mode each item's id and order equal its index in menuItems, so a click
            // maps back to the array position; skipped elements still use up their index.
            if(menuItems != null && !menuItems.isEmpty()) {
                for (int i = 0; i < menuItems.size(); i++) {
                    Object object = menuItems.get(i);
                    if (object != null) {
                        // Serialising and reparsing turns the element into a JSONObject whatever
                        // map type it was stored as.
                        JSONObject config = JSON.parseObject(JSON.toJSONString(object));

                        String badge = config.getString("badge");
                        String title = config.getString("title");
                        String width = config.getString("width");
                        String fontSize = config.getString("fontSize");
                        String fontWeight = config.getString("fontWeight");
                        String color = config.getString("color");
                        String type = config.getString("type");
                        String iconUrl = config.getString("icon");

                        // A title makes a text item; icon and type are then ignored.
                        if (!StringUtils.isEmpty(title)) {
                            // Defaults are black text at 18; a colour that Color.parseColor
                            // rejects throws and stops the menu build.
                            if (StringUtils.isEmpty(color))
                                color = "#000000";

                            if (StringUtils.isEmpty(fontSize))
                                fontSize = "18";

                            SpannableString strTitle = new SpannableString(title);
                            strTitle.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The true flag makes the size dp, so "18" gives 18dp text.
                            if(!StringUtils.isEmpty(fontSize))
                                strTitle.setSpan(new AbsoluteSizeSpan(StringUtils.toInt(fontSize), true), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Only "bold" and "italic", in any case, change the style; other
                            // values leave the text normal.
                            if (!StringUtils.isEmpty(fontWeight)) {
                                StyleSpan span = null;
                                if (fontWeight.equalsIgnoreCase("bold")) {
                                    span = new StyleSpan(Typeface.BOLD);
                                    strTitle.setSpan(span, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                else if(fontWeight.equalsIgnoreCase("italic")){
                                    span = new StyleSpan(Typeface.ITALIC);
                                    strTitle.setSpan(span, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            MenuItem item = menu.add(0, i, i, strTitle);
                            // Indexes 0 and 1 may sit on the toolbar when there is room; from
                            // index 2 on, items go to the overflow menu.
                            if(i > 1)
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            else
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                        else if(!StringUtils.isEmpty(type) || !StringUtils.isEmpty(iconUrl)) {
                            //图标
                            MenuItem item = null;

                            if(!StringUtils.isEmpty(iconUrl)){
                                // The item is added at once with no title so it holds its place,
                                // and the icon is set later on the UI thread; a failed load or
                                // null drawable leaves it without an icon.
                                final MenuItem menuItem = menu.add(0, i, i, "");
                                item = menuItem;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Drawable iconDrawable = BitmapSaver.loadDrawable(iconUrl);
                                            if(iconDrawable != null){
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        menuItem.setIcon(iconDrawable);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                                // An icon URL takes precedence over type; the placement rule
                                // matches text items: indexes 0 and 1 if room, later ones
                                // overflow.
                                if(i <= 1)
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                                else
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                            else if(!StringUtils.isEmpty(type)){
                                // Type "Search" maps to "navigation_search", or
                                // "navigation_searchwhite" when color is exactly "white".
                                String drawableName = "navigation_" + type.toLowerCase();
                                if(color !=null && color.equals("white"))
                                    drawableName = "navigation_" + type.toLowerCase() + "white";
                                item = menu.add(0, i, i, "");
                                // A type without a drawable leaves the item without an icon.
                                int iconResId = getDrawableResId(drawableName);
                                if(iconResId != -1)
                                    item.setIcon(iconResId);

                                if(i <= 1)
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                                else
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                        }
                    }
                    // Logged for every element, including null ones that added nothing.
                    Logger.debug(TAG, "setOptionButton customMenu item: " + object);
                }
            }
        }

        return menu;
    }

    //设置返回按钮
    public void setBackButton(Object jsonObject){
        // The icon choice goes by precedence: hideIcon, then icon URL, then systemIconColor, then
        // type; only the first present key acts. The text settings are applied separately below.
        JSONObject config = JSON.parseObject(JSON.toJSONString(jsonObject));
        Logger.debug(TAG,"setBackButton config: "+jsonObject);
        String title = config.getString("text");
        String titleColor = config.getString("textColor");
        String icon = config.getString("icon");
        String systemIcon= config.getString("systemIconColor");
        String hideIcon = config.getString("hideIcon");
        String width = config.getString("width");
        String type = config.getString("type");

        // Any non-empty hideIcon value removes the icon.
        if(!StringUtils.isEmpty(hideIcon)){
            if(toolbar != null)
                toolbar.setNavigationIcon(null);

            Toolbar.LayoutParams params = (Toolbar.LayoutParams) backTextView.getLayoutParams();
            // With no icon the back text gets a 40 px left margin.
            params.leftMargin = 40;
            if(backTextView != null)
                backTextView.setLayoutParams(params);
        }
        else if(!StringUtils.isEmpty(icon) && toolbar != null){
            // The download runs on a new thread; loadNavigationIcon posts the result back to the
            // toolbar.
            new Thread(()->{
                loadNavigationIcon(icon);
            }).start();
        }
        else if(!StringUtils.isEmpty(systemIcon)){
            // Only "white" picks the white arrow; any other value gives the standard one.
            if(systemIcon.equals("white")){
                if(toolbar != null)
                    toolbar.setNavigationIcon(R.drawable.navigation_backwhite);
            }
            else{
                if(toolbar != null)
                    toolbar.setNavigationIcon(R.drawable.navigation_back);
            }
        }
        else if(!StringUtils.isEmpty(type)){
            String iconName = "navigation_" + type.toLowerCase();
            int iconResId = getDrawableResId(iconName);
            // A type without a drawable keeps the current icon.
            if(toolbar != null && iconResId != -1){
                toolbar.setNavigationIcon(iconResId);
            }
        }

        // With text, the label is shown and restyled; without it, the label is hidden with GONE
        // and takes no space.
        if(!StringUtils.isEmpty(title)){
            if(backTextView != null)
                backTextView.setText(title);

            if(backTextView != null)
                backTextView.setVisibility(View.VISIBLE);

            // Missing textColor resets the label to black rather than keeping an earlier colour.
            if(!StringUtils.isEmpty(titleColor)){
                if(backTextView != null)
                    backTextView.setTextColor(Color.parseColor(titleColor));
            }
            else{
                if(backTextView != null)
                    backTextView.setTextColor(Color.BLACK);
            }

            if(!StringUtils.isEmpty(width)){
                // Width is in pixels; zero, negative or unparsable-to-positive values leave the
                // width as it is.
                int w = StringUtils.toInt(width);
                if( w > 0 ) {
                    if(backTextView != null)
                        backTextView.getLayoutParams().width = w;
                }
            }

            //fontSize
            String fontSize = config.getString("fontSize");
            String fontWeight = config.getString("fontWeight");

            // setTextSize with a bare float uses sp, so the default gives 16sp and "20" gives
            // 20sp.
            float size = 16f;
            if(!StringUtils.isEmpty(fontSize))
                size = StringUtils.toFloat(fontSize);
            if(backTextView != null)
                backTextView.setTextSize(size);

            //font weight
            if(!StringUtils.isEmpty(fontWeight)){
                // Matching here is case-sensitive, unlike the menu items' fontWeight check.
                if(fontWeight.equals("bold")){
                    if(backTextView != null)
                        backTextView.setTypeface(backTextView.getTypeface(), Typeface.BOLD);
                }
                else if(fontWeight.equals("italic")){
                    if(backTextView != null)
                        backTextView.setTypeface(backTextView.getTypeface(), Typeface.ITALIC);
                }
            }

        }
        else{
            if(backTextView != null)
                backTextView.setVisibility(View.GONE);
        }
    }

    //设置导航组件
    public void setNavigationBar(Object json){
        // Applies settings in a fixed order: back button, title, title width, reset, then
        // background. Because reset runs before the background step, a config with reset "1" and a
        // backgroundColor ends with the given colour.
        JSONObject config = JSON.parseObject(JSON.toJSONString(json));

        //title
        String title = config.getString("title");
        String image = config.getString("image");
        String width = config.getString("width");
        String backgroundColor = config.getString("backgroundColor");

        //透明度
        float backgroundAlpha = 1f;
        // Expected from 0 to 1; it is later multiplied by 255, so "0.5" gives alpha 127.
        String alpha = config.getString("backgroundColorAlpha");
        if(!StringUtils.isEmpty(alpha))
            backgroundAlpha = StringUtils.toFloat(alpha);

        String borderBottomColor = config.getString("borderBottomColor");   //下边框颜色
        String reset = config.getString("reset");
        if(StringUtils.isEmpty(reset))
            reset = "";

        //backButtonConfig
        String backButtonConfig = config.getString("backButtonConfig");
        if(!StringUtils.isEmpty(backButtonConfig)){
            JSONObject backConfig = JSON.parseObject(backButtonConfig);
            setBackButton(backConfig);
        }

        if(!StringUtils.isEmpty(title)) {
            if (titleView != null)
                titleView.setText(title);
        }
        else{
            // A missing title clears any earlier title text.
            if (titleView != null)
                titleView.setText("");
        }

        if(!StringUtils.isEmpty(width)){
            int w = StringUtils.toInt(width);
            if( w > 0 ) {
                if (titleView != null)
                    titleView.getLayoutParams().width = w;
            }
        }

        // Reset restores a white toolbar, dark back arrow and black title, then overrides the
        // status bar that setToolbarColor just set with a transparent one and light icons.
        if(reset.equals("1")){      //恢复默认组件
            setToolbarColor("#FFFFFF", 1f, "#FFFFFF");
            if(toolbar != null)
                toolbar.setNavigationIcon(R.drawable.navigation_back);

            if(titleView != null)
                titleView.setTextColor(Color.parseColor("#000000"));

            setStatusBarColor("transparent");
            setStatusFontColor("white");
        }

        // An image takes precedence over backgroundColor; with an image the shadow line changes
        // only when borderBottomColor is given.
        if(!StringUtils.isEmpty(image)){
            loadBackgroundImage(image);
            if(!StringUtils.isEmpty(borderBottomColor))
                setShadowColor(borderBottomColor, backgroundAlpha);
        }
        else if(!StringUtils.isEmpty(backgroundColor)) {
            setToolbarColor(backgroundColor, backgroundAlpha, borderBottomColor);
        }
        else if(!StringUtils.isEmpty(borderBottomColor)){
            setShadowColor(borderBottomColor, backgroundAlpha);
        }
    }

    //設置背景顏色
    public void setToolbarColor(String color, float alpha, String bottomColor){
        // Transparent mode turns the title, back text and arrow white and makes the status bar
        // transparent; it does not move the content or touch the shadow line.
        if(color != null && color.equals("transparent")){
            if(titleView != null)
                titleView.setTextColor(Color.parseColor("#FFFFFF"));
            if(backTextView !=null)
                backTextView.setTextColor(Color.parseColor("#FFFFFF"));

            if(toolbar != null)
                toolbar.setBackgroundColor(Color.TRANSPARENT);
            setStatusBarColor("transparent");
            setStatusFontColor("white");
            if(toolbar != null)
                toolbar.setNavigationIcon(R.drawable.navigation_backwhite);
        }
        else{
            // The content is pushed below the toolbar only for opaque colours.
            adjustContentTopMargin();

            setStatusBarColor(color);

            // Only "#FFFFFF" in any case counts as light, giving black title text and dark status
            // bar icons; every other colour gives white text.
            if(color != null && color.equalsIgnoreCase("#FFFFFF")){
                setStatusFontColor("black");
                if(titleView != null)
                    titleView.setTextColor(Color.parseColor("#000000"));
            }
            else{
                setStatusFontColor("white");
                if(titleView != null)
                    titleView.setTextColor(Color.parseColor("#FFFFFF"));
            }

            // backgroundColorAlpha (1 when missing) fades the toolbar and its shadow line alike.
            if(toolbar != null) {
                toolbar.setBackgroundColor(Color.parseColor(color));
                // The cast truncates, so alpha 0.5 gives 127.5 and then 127.
                toolbar.getBackground().setAlpha((int) (alpha * 255));
            }

            // Without borderBottomColor the shadow line takes the background colour.
            if(StringUtils.isEmpty(bottomColor))
                setShadowColor(color, alpha);
            else
                setShadowColor(bottomColor, alpha);
        }
    }

    //設置背景圖片
    public void loadBackgroundImage(String imageUrl){
       // The image is fetched on a new thread; loadToolbarBackground posts the result to the
       // toolbar.
       if(imageUrl != null && !StringUtils.isEmpty(imageUrl) && toolbar != null){
           new Thread(()->{
               loadToolbarBackground(imageUrl);
           }).start();
       }
    }

    /**
     * Looks the shadow view up on every call and does nothing if it is absent; its background must
     * be a GradientDrawable for the cast, and the colour must be one Color.parseColor accepts.
     */
    public void setShadowColor(String color, float alpha){
        View shadowView = activity.findViewById(R.id.toolbar_shadow_view);
        if(shadowView != null) {
            GradientDrawable drawable = (GradientDrawable)shadowView.getBackground() ;
            int shadowColor = Color.parseColor(color);
            drawable.setColor(shadowColor);
            drawable.setAlpha((int) (alpha * 255));
        }
    }

    /**
     * Stores the menu mode and items; nothing is drawn until the activity rebuilds its options
     * menu.
     */
    public void setOptionMenuConfig(Object json){
        JSONObject config = JSON.parseObject(JSON.toJSONString(json));
        String reset = config.getString("reset");
        if(StringUtils.isEmpty(reset))
            reset = "";

        // Only reset "1" selects the default menu; any other or missing value selects custom.
        if(reset.equals("1")){
            menuMode = "default";

            String disableFlag = config.getString("preventDefault");
            preventDefault = false;
            if(disableFlag != null && disableFlag.equals("1"))
                preventDefault = true;
        }
        else {
            menuMode = "custom";

            JSONArray items =  config.getJSONArray("items");
            if(items != null && !items.isEmpty())
                menuItems = items;
        }

        // Invalidation makes the activity rebuild its options menu, where buildOptionMenu applies
        // the new state.
        activity.invalidateOptionsMenu();
    }

    /**
     * Only "show" makes the frame visible; null or any other value hides it with GONE.
     */
    public void setToolbarVisible(String status){
        if(status != null && status.equals("show")){
            if(toolbarFrame != null)
                toolbarFrame.setVisibility(View.VISIBLE);
        }
        else{
            if(toolbarFrame != null)
                toolbarFrame.setVisibility(View.GONE);
        }
    }

    public void setOptionMenuVisible(String status){
        // Only "show" clears menuHidden; null or any other value sets it.
        if(status != null && status.equals("show"))
            menuHidden = false;
        else
            menuHidden = true;

        activity.invalidateOptionsMenu();
    }

    public void showPopMenu(Object itemConfig) {
        if(toolbar == null)
            return;

        // The popup is anchored to the toolbar, aligned to its end edge and styled with the
        // toolbar popup theme.
        PopupMenu popup = new PopupMenu(context, toolbar, Gravity.END, R.attr.popupMenuStyle, R.style.ToolbarPopupTheme);
        Menu menu = popup.getMenu();
        // Icon display is requested before items are added.
        setOptionalIconsVisible(menu, true);

        JSONObject json = JSON.parseObject(JSON.toJSONString(itemConfig));
        // Each popup item's id is its index in items, so the index sent back matches the array
        // position; elements with neither title nor icon are skipped but keep their index.
        JSONArray items = json.getJSONArray("items");
        if(items != null && !items.isEmpty()){
            for (int i=0; i<items.size(); i++) {
                Object object = items.get(i);
                if(object == null)
                    continue;

                JSONObject config = JSON.parseObject(JSON.toJSONString(object));
                String title = config.getString("title");
                String iconUrl = config.getString("icon");

                if(!StringUtils.isEmpty(title) || !StringUtils.isEmpty(iconUrl)) {
                    if(StringUtils.isEmpty(title))
                        title = "";
                    // A title-less item with an icon gets an empty title; its icon is loaded on a
                    // worker thread and set on the UI thread.
                    final MenuItem menuItem = menu.add(0, i, i, title);

                    if(!StringUtils.isEmpty(iconUrl)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Drawable iconDrawable = BitmapSaver.loadDrawable(iconUrl);
                                    if(iconDrawable != null){
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                menuItem.setIcon(iconDrawable);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                JSONObject callbackParam = new JSONObject();
                callbackParam.put("index", item.getItemId());
                // Both clicks and dismissal go to the same bridge handler, so the page tells them
                // apart by index -1.
                jsBridge.callHandler("customNavigation.showPopMenuOnClickLinstener",callbackParam.toJSONString());
                return false;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                JSONObject callbackParam = new JSONObject();
                callbackParam.put("index", -1);
                jsBridge.callHandler("customNavigation.showPopMenuOnClickLinstener",callbackParam.toJSONString());
            }
        });

        // The popup is shown at once; icons being downloaded appear when their loads finish.
        popup.show();
    }
}
