package com.prisavel.app.car.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisavel.app.car.adapter.MyFragmentPagerAdapter;
import com.solveren.enen.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 自动播放的viewpager<br>
 */
public class BannerViewEx extends FrameLayout {

    private LinearLayout dotslayout;
    private int normal_resid,unormal_resid;  //indicator显示的图片
    private ViewPager viewPager;
    private Handler handler=null;
    private int image_num=0;
    private long mTime;
    private FragmentManager fragmentManager;

    public BannerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dotslayout= (LinearLayout) findViewById(R.id.dotslayout);
        viewPager= (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * 初始化
     *
     * @param activity       上下文
     * @param fragmentArray      ImageView要显示的图片资源数组,传进来的是fragment
     * @param time           播放时间
     * @param normal_resid   指示器默认状态显示的图片(小圆点)
     * @param unormal_resid  指示器选中状态显示的图片
     * @param gravity        Gravity.LEFT,Gravity.CENTER....
     * @param onClickListener item监听器
     */
    public void init(FragmentActivity activity, final Object[] fragmentArray, final long time, int normal_resid, int unormal_resid, int gravity, final OnImageItemClickListener onClickListener) {
        fragmentManager = activity.getSupportFragmentManager();
        if (fragmentArray.length != 0) {
            this.normal_resid = normal_resid;
            this.unormal_resid = unormal_resid;
            image_num = fragmentArray.length;
            mTime = time;
            if (time > 0) {
                handler = new MyHandler(this, time);
            }
            if (image_num > 1) {
                setCurrentDot(0);  //初始化第一个被选中
                FrameLayout.LayoutParams dotsParams = (LayoutParams) dotslayout
                        .getLayoutParams();
                dotsParams.gravity = gravity | Gravity.BOTTOM;  //gravity不仅限于BOTTOM
                int left = 0, right = 0;
                if (gravity == Gravity.LEFT) {
                    left = 40;
                } else if (gravity == Gravity.RIGHT) {
                    right = 40;
                }
                dotsParams.setMargins(left, 0, right, 20);
                dotslayout.setLayoutParams(dotsParams);
            }

            List<Fragment> list =   new ArrayList<Fragment>();
            for(int i = 0;i < fragmentArray.length;i++)
            {
                list.add((Fragment)fragmentArray[i]);
            }
            FragmentPagerAdapter fragAdpter = new MyFragmentPagerAdapter(fragmentManager, list);
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(fragAdpter);
            viewPager.setCurrentItem((image_num * 100)+1);
            if(image_num>1){
                if(handler!=null){ //开始播放
                    handler.sendEmptyMessage(0);
                }
            }
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (image_num > 1) {
                        setCurrentDot(position % image_num);
                    }
                }
            });
            if(handler!=null){
                viewPager.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //滑动暂停
                        handler.removeMessages(0);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                //滑动结束
                                handler.sendEmptyMessageDelayed(0, time);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
            }
        }
    }

    public void setAutoPlay(boolean autoPlay){
        if(handler != null){
            if(autoPlay ){
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, mTime);
            }else{
                handler.removeMessages(0);
            }
        }
    }
    //设置指示当前状态
    private void setCurrentDot(int curDot) {
        if(dotslayout.getChildCount() == 0){
            for (int i = 0; i < image_num; i++) {
                ImageView view = new ImageView(getContext());
                if (i == 0) {
                    view.setImageResource(unormal_resid);
                } else {
                    view.setImageResource(normal_resid);
                }
                dotslayout.addView(view);
                LinearLayout.LayoutParams dotParams = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                dotParams.setMargins(0, 0, 5, 0);
                view.setLayoutParams(dotParams);
            }
        }else{
            for (int i = 0; i < image_num; i++) {
                ImageView view = (ImageView)dotslayout.getChildAt(i);
                if (i == curDot) {
                    view.setImageResource(unormal_resid);
                } else {
                    view.setImageResource(normal_resid);
                }
            }
        }
    }

    //自动轮播
    private static class MyHandler extends Handler {
        private final long time;
        private WeakReference<BannerViewEx> ref;

        public MyHandler(BannerViewEx view, long time) {
            ref = new WeakReference<>(view);
            this.time = time;
        }

        @Override
        public void handleMessage(Message msg) {
            BannerViewEx banner = ref.get();
            if(banner != null){
                switch (msg.what) {
                    case 0:
                        // 滚动到下一页
                        banner.viewPager.setCurrentItem(banner.viewPager.getCurrentItem() + 1, true);
                        banner.setCurrentDot(banner.viewPager.getCurrentItem() % banner.image_num);

                        sendEmptyMessageDelayed(0, time);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    public interface OnImageItemClickListener{
        void onImageItemClick(int position);
    }
}
