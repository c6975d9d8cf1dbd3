/*
 * Builds a dialog from dialog_recorder_count that shows a count text over a background image that
 * spins without stopping. The constructor inflates the views and creates the dialog once, and
 * setTvContentText changes the count at any time. show sets the content, sizes the window to three
 * quarters of the screen width and starts a new rotation animator. The dismiss listener cancels
 * that animator, whether the dialog closes through demiss or through a touch outside.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.solveren.enen.R;

/**
 * 驾驶行为统计动画
 */
public class CountRecorderDialogBuilder {

    private TextView tvHead;

    private TextView tvFoot;

    private TextView tvContent;

    private View rootView;

    private Dialog mDialog;

    private Activity activity;
    
    private ImageView ivBg;
    
    /**
     * A new animator is created on each show. It stays null until the first show.
     */
    private ObjectAnimator animator ;
    
    

    public CountRecorderDialogBuilder(Activity activity) {
        this.activity = activity;
        init(activity);
    }

    private void init(Activity activity) {
        rootView = View.inflate(activity, R.layout.dialog_recorder_count, null);
        tvHead = (TextView) rootView.findViewById(R.id.tv_head);
        tvContent = (TextView) rootView.findViewById(R.id.tv_count);
        tvFoot = (TextView) rootView.findViewById(R.id.tv_foot);
        ivBg = (ImageView) rootView.findViewById(R.id.iv_bg);
        mDialog = new Dialog(activity, R.style.PopContextMenu);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Guards the case where the animator was never created.
                if (animator != null) {
                    animator.cancel();
                }
            }
        });
    }
    
    public void setTvContentText(String count){
        tvContent.setText(count);
    }


    public void show() {
        mDialog.setContentView(rootView);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
        // The window attributes are changed after mDialog.show(), so the width applies to the
        // window that is showing.
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a 1080-pixel-wide screen this gives 810 pixels. The height wraps the content.
        layoutParams.width = (int) (dm.widthPixels * 0.75);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        initRotation(ivBg);
    }
    
    /**
     * Closes the dialog and stops the rotation. The dismiss listener also cancels the animator, so
     * it is cancelled twice, which has no further effect.
     */
    public void demiss(){
        mDialog.dismiss();
        animator.cancel();
    }
    
    public boolean isShow(){
        return mDialog.isShowing();
    }
    
    private void initRotation(View v){
        // Turns the view through a full circle every 5 seconds. The linear interpolator keeps the
        // speed constant, and INFINITE with RESTART jumps from 360 back to 0, which looks the
        // same, so the spin looks seamless.
        animator =ObjectAnimator.ofFloat(v, "rotation", 0 , 360);
        animator.setDuration(5000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }
}
