/*
 * A draggable float-ball view living in its own WindowManager window. Touches that move more than
 * 3 px reposition the window, and a press released at its starting X counts as a click and calls
 * the registered FloatIconCallback. setParams must supply the window's LayoutParams before the
 * first drag, because drags write into them and pass them to updateViewLayout. setIcon loads the
 * image off the main thread and applies it on the view's thread.
 */
package cn.pelnerex.app.msxfapp.floatball.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.common.BitmapSaver;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.floatwindow.AudioPlayerListener;

/***
 * 自定义 FloatBall
 */
public class FloatLayout extends FrameLayout {

    private final WindowManager windowManager;
    private final ImageView iconView;   //FloatBall图标

    private WindowManager.LayoutParams layoutParams;
    private Context context;

    /**
     * Touch position inside the view at ACTION_DOWN, in view-local pixels, kept as the offset
     * between finger and window origin while dragging.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;

    /**
     * Set true only on ACTION_UP and cleared at the next ACTION_DOWN, so the callback fires once
     * per qualifying release.
     */
    private boolean clicked;
    private AudioPlayerListener.FloatIconCallback iconCallback;  //悬浮球点击事件监听

    private long touchDownTime;

    private String logTag = "floatball_FloatLayout";

    public FloatLayout(Context context) {
        this(context, null);
        this.context = context;
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.floatball_layout, this);
        this.iconView = findViewById(R.id.floatball_id);
    }


    /***
     * 拖动时移动悬浮球位置，点击时回调点击事件
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;
        int rawX = (int) event.getRawX();    //当屏幕滑动的时，获取触摸屏幕的横坐标
        int rawY = (int) event.getRawY();    //获取触摸屏幕该手势的纵向坐标
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                clicked = false;    // a new touch is no click until its up
                touchStartX = event.getX();
                touchStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                // Either axis moving more than 3px drags the window, so a purely horizontal or
                // vertical drag moves it too. Returning false here skips the click check below.
                if (Math.abs(touchStartX - x) > 3 || Math.abs(touchStartY - y) > 3) {
                    // Subtracting the local start offset keeps the grabbed point under the finger:
                    // rawX 300 with touchStartX 20 puts the window at x 280.
                    layoutParams.x = (int) (rawX - touchStartX);   //重新设置悬浮位置x坐标
                    //重新设置悬浮位置y坐标
                    layoutParams.y = (int) (rawY - touchStartY);
                    windowManager.updateViewLayout(this, layoutParams);   //更新布局显示
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                Logger.log(logTag, "mTouchStartX: " + touchStartX + " upX: " + upX);
                // Only X is compared, and exactly: a release that drifted vertically but kept the
                // same X still counts as a click, while a 1 px horizontal drift does not.
                if (touchStartX == upX) {
                    clicked = true; //抬起与按下的X坐标相同，视为点击
                } else {
                    clicked = false;
                }
                break;
        }

        //视为点击时回调点击事件
        if (clicked && (null != iconCallback)) {
            Logger.log(logTag, "mFloatIconCallBack clickEvent");
            iconCallback.onClick();
        }
        // Consuming ACTION_DOWN is what keeps the later MOVE and UP events of the gesture coming
        // to this view.
        return true;
    }


    public void setIcon(final String iconPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs on a fresh thread, and the result is posted back because view
                // properties must be set on the view's own thread.
                final Drawable drawable = BitmapSaver.loadDrawable(iconPath);
                iconView.post(new Runnable() {
                    @Override
                    public void run() {
                        iconView.setBackground(drawable);
                    }
                });
            }
        }).start();

    }

    /***
     * 为悬浮球图标设置点击事件
     *
     * @param iconCallback 点击事件回调
     */
    public void setIconEventCallback(AudioPlayerListener.FloatIconCallback iconCallback) {
        this.iconCallback = iconCallback;
    }

    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }
}
