/*
 * Shows a full-screen, non-cancelable dialog that steps through three guide images on each tap,
 * once per page name. showFirstGuide reads a per-page flag from the "guide" preferences and builds
 * the dialog only while the flag is 0. Each image view is tagged with its drawable id, and a tap
 * maps that id back to its index so the listener knows which image to show next. The last tap
 * stores 1 for the page and dismisses the dialog.
 */
package com.prisavel.app.car.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solveren.enen.R;

public class FirstOPenGuideDialogBuilder {

    /**
     * Guide images in display order; tap handling relies on indices 0 to 2 matching this order.
     */
    private static final int[] imageRes = new int[]{
            R.drawable.bg_first_guide_1,
            R.drawable.bg_first_guide_2,
            R.drawable.bg_first_guide_3,
    };

    private ImageView ivGuide;
    private Dialog dialog;

    private FirstOPenGuideDialogBuilder(Context context){
        init(context);
    }

    private void init(Context context){
        ivGuide = new ImageView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ivGuide.setLayoutParams(params);
        dialog = new Dialog(context,R.style.Dialog_Fullscreen_Guide);
        // Back presses cannot close it, so the user must tap through all three images.
        dialog.setCancelable(false);

    }

    private FirstOPenGuideDialogBuilder setImage(int ResId){
        ivGuide.setImageResource(ResId);
        ivGuide.setScaleType(ImageView.ScaleType.FIT_XY);
        // The resource id is kept on the view so a click can find which image is showing.
        ivGuide.setTag(ResId);
        return this;
    }

    private FirstOPenGuideDialogBuilder setImageClickListener(final DialogInterface.OnClickListener listener){
        ivGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog,getResPosition((Integer)v.getTag()));
            }
        });
        return this;
    }

    /**
     * Returns the image's index in imageRes, or -1 if the id is not in the list.
     */
    private int getResPosition(int Res){
        for (int i=0;i < imageRes.length ;i++){
            if(Res == imageRes[i])return i;
        }
        return -1;
    }

    public void show(){
        Window window = dialog.getWindow();
        // Sizes the window to fill the screen before the content is set and the dialog shown.
        if(window != null){
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            dialog.setContentView(ivGuide);
            dialog.show();
        }
    }

    public static void showFirstGuide(Context context,String pageName ){
        SharedPreferences preferences = context.getSharedPreferences("guide",
                Context.MODE_PRIVATE);
        // 0 means the guide has not been finished for this page; 1 is stored once it is.
        int isFirstOpen = preferences.getInt(pageName, 0);
        switch (isFirstOpen){
            case 0:
                showDialog(context, pageName);
                break;
            case 1:
                break;
        }
    }

    private static void showDialog( final Context context, final String pageName){
        final FirstOPenGuideDialogBuilder builder = new FirstOPenGuideDialogBuilder(context);
        builder.setImage(imageRes[0]).setImageClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 or 1 advances to the next image in the same dialog; index 2 finishes the
                // guide.
                switch (which){
                    case 0:
                        builder.setImage(imageRes[1]);
                        break;
                    case 1:
                        builder.setImage(imageRes[2]);
                        break;
                    case 2:
                        SharedPreferences preferences = context.getSharedPreferences("guide",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Marks this page done so later showFirstGuide calls skip the dialog.
                        editor.putInt(pageName, 1);
                        editor.apply();
                        dialog.dismiss();
                        break;
                }
            }
        }).show();
    }


}
