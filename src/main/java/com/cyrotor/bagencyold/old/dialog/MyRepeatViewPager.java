/*
 * A ViewPager that can advance pages on a timer and, through RepeatPagerAdapter, can present a few
 * data items as a long looping sequence. startAutoPlay starts a background thread that sleeps for
 * the interval and then posts a "next page" step to a Handler owned by the thread that built the
 * view. A touch-down cancels the timer, and touch-up, cancel or outside restarts it unless
 * stopAutoPlay was called. setAdapter reads autoPlayEnabled to decide whether the adapter loops,
 * and toRealPosition maps pager positions back to data indexes.
 */
package com.cyrotor.bagencyold.old.dialog;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotor.cces.data.DataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyRepeatViewPager extends ViewPager {

    private RepeatPagerAdapter adapter;
    /**
     * At most one timer thread is referenced at a time; cancelling it clears this field.
     */
    private AutoPlayThread autoPlayThread; // 自动播放
    private boolean autoPlayEnabled; // 启用自动切换
    private boolean isAutoPlaying; // 正在自动播放
    /**
     * Cleared only by stopAutoPlay, which tells a full stop apart from a touch pause.
     */
    private boolean resumeAfterTouch; // 触屏结束后恢复自动播放
    private boolean noScroll = false; // 禁用用户滑动
    private int intervalMillis; // 轮播节奏（毫秒）
    /**
     * Created with the no-arg constructor, so it posts to the looper of the thread that constructs
     * the view.
     */
    private Handler handler;

    /**
     * Returns false so the pager still gets the event after the auto-play pause or resume.
     */
    private OnMyTouchListener touchListener = new OnMyTouchListener() {
        @Override
        public boolean onTouch(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelAutoPlay();
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (resumeAfterTouch) {
                        startAutoPlay();
                    }
                    break;
            }
            return false;
        }
    };

    public MyRepeatViewPager(Context context) {
        super(context);
        intervalMillis = 5000;
        handler = new Handler();
    }

    public MyRepeatViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        intervalMillis = 5000;
        handler = new Handler();
    }

    /**
     * 启动自动播放
     */
    public void startAutoPlay() {
        startAutoPlay(intervalMillis);
    }

    /**
     * 启动自动播放
     *
     * @param delayMillis 间隔时间
     */
    public void startAutoPlay(final int delayMillis) {
        // Existing threads are cancelled before a new one starts, so repeated calls never leave
        // two timers running.
        resumeAfterTouch = true;
        isAutoPlaying = true;
        intervalMillis = delayMillis;
        cancelAutoPlay();
        // A single page, or auto-play being disabled, leaves the flags set but starts no thread.
        if (autoPlayEnabled && adapter.getCount() > 1) {
            autoPlayThread = new AutoPlayThread() {
                @Override
                public void run() {
                    // Cancellation is checked again after the sleep, so a cancel that arrives
                    // mid-sleep skips the pending page change. Interrupts are swallowed, and the
                    // loop goes on until the flag is seen.
                    while (!isCancelled()) {
                        try {
                            Thread.sleep(delayMillis);
                        } catch (Exception ignored) {
                        }
                        if (isCancelled()) {
                            break;
                        }
                        // setCurrentItem touches views, so the step runs on the handler's thread
                        // rather than on this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setCurrentItem(getCurrentItem() + 1);
                            }
                        });
                    }
                }
            };
            autoPlayThread.start();
        }
    }

    /**
     * 停止自动播放
     */
    public void stopAutoPlay() {
        // Unlike cancelAutoPlay, this also clears resumeAfterTouch, so lifting a finger will not
        // restart the timer.
        isAutoPlaying = false;
        resumeAfterTouch = false;
        if (autoPlayThread != null) {
            autoPlayThread.setCancelled(true);
            autoPlayThread = null;
        }
    }

    /**
     * 取消自动播放
     */
    public void cancelAutoPlay() {
        // Leaves resumeAfterTouch alone; this is the temporary pause that touch-down triggers
        // before touch-up resumes.
        isAutoPlaying = false;
        if (autoPlayThread != null) {
            autoPlayThread.setCancelled(true);
            autoPlayThread = null;
        }
    }

    /**
     * 当前真实选中的项目序号
     */
    public int getCurPosition() {
        // Converts the possibly virtual current item to a data index. For example, item 3007 with
        // 6 items gives 1.
        return adapter.toRealPosition(getCurrentItem());
    }

    /**
     * 真实的项目总数
     */
    public int getTotal() {
        return adapter.getDataCount();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener sees events in both intercept and touch, so gestures that child views
        // consume still pause auto-play.
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        // With noScroll set, returning false keeps the pager from claiming the gesture, so the
        // user cannot swipe.
        if (noScroll) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        if (noScroll) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Callers whose static type is RepeatPagerAdapter resolve to the more specific overload below;
     * only plain PagerAdapter references land here.
     */
    @Override
    @Deprecated
    public final void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    public void setAdapter(RepeatPagerAdapter adapter) {
        // Any running timer is stopped before the adapter is swapped. The looping mode is copied
        // from autoPlayEnabled at this moment.
        stopAutoPlay();
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.setInfinite(autoPlayEnabled);
        }
        super.setAdapter(this.adapter);
    }

    /**
     * 设置触屏监听器
     */
    public void setMyOnTouch(OnMyTouchListener listener) {
        touchListener = listener;
    }

    /**
     * 禁用用户滑动
     */
    public void setNoScroll(boolean isno) {
        noScroll = isno;
    }

    /**
     * 触屏监听器
     */
    public interface OnMyTouchListener {

        boolean onTouch(MotionEvent motionevent);
    }

    /**
     * 新的PagerAdapter
     */
    public static abstract class RepeatPagerAdapter extends PagerAdapter implements View.OnClickListener {

        protected Context context;
        /**
         * Maps a pager position to the view instantiateItem added, so destroyItem can remove
         * exactly that view.
         */
        protected HashMap<Integer, View> viewCache;
        protected List<DataNode> items;
        private boolean infiniteLoop;
        private int virtualCount;

        public RepeatPagerAdapter(Context context, List<DataNode> items) {
            this.context = context;
            viewCache = new HashMap<Integer, View>();
            this.items = items;
            // A null list becomes an empty list. Otherwise setInfinite runs with infiniteLoop
            // still false, which leaves virtualCount at 0.
            if (this.items == null) {
                this.items = new ArrayList<DataNode>();
            } else {
                setInfinite(infiniteLoop);
            }
        }

        /**
         * @param position 循环播放时的位置
         * @return 实际的数据源对象
         */
        public DataNode getItem(int position) {
            // Requires at least one item, because the position is reduced modulo the item count.
            return items.get(position % getDataCount());
        }

        public int getDataCount() {
            return items.size();
        }

        public abstract View createView(ViewGroup container, int position);

        // ------------------------------------------------
        // 重定义，实现无限循环
        // ------------------------------------------------

        /**
         * @param infinite true表示无限循环；否则none。
         */
        public void setInfinite(boolean infinite) {
            infiniteLoop = infinite;
            if (infiniteLoop) {
                // virtualCount is the item count × 500; six items give 3000.
                virtualCount = items.size() * 500;
            } else {
                virtualCount = 0;
            }
        }

        /**
         * 把循环中的位置，转换成实际数据的位置
         */
        public int toRealPosition(int position) {
            // The same modulo mapping as getItem. For example, 3007 % 6 = 1.
            return position % getDataCount();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only views this adapter cached are removed; unknown positions are ignored.
            if (viewCache.get(position) != null) {
                container.removeView(viewCache.get(position));
                viewCache.remove(position);
            }
        }

        @Override
        @Deprecated
        public int getCount() {
            // When looping, 0 items give 0 pages and 1 item gives 1 page so a lone item does not
            // loop. Two or more items report a fixed large count.
            if (infiniteLoop) {
                if (items.size() == 0) {
                    return 0;
                } else if (items.size() == 1) {
                    return 1;
                } else {
                    return 536870911; // 极高的一个数字
                }
            } else {
                return items.size();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = createView(container, position);
            container.addView(v);
            // Caching by position lets destroyItem find the view. instantiateItem returns the view
            // itself, which is why isViewFromObject compares by identity.
            viewCache.put(position, v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * 带有取消标记的线程
     */
    public static class AutoPlayThread extends Thread {

        /**
         * Read by the worker thread and written from the UI thread; volatile, so a cancel is seen
         * at the next check.
         */
        private volatile boolean cancelled;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

    }

}
