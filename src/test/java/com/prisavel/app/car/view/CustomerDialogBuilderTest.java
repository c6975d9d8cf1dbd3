/*
 * Tests how the common dialog builder handles its buttons: disabling hides a button and setting it
 * again shows it, a button with a listener leaves closing to that listener, and a button without
 * one closes the dialog.
 */
package com.prisavel.app.car.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.solveren.enen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The common dialog as ObdLockStatusActivity reuses it: listeners decide, a bare button closes. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDialogBuilderTest {

    @Test
    public void buttonsCloseOnlyWithoutAListenerAndComeBackWhenSetAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<Integer>();
        CustomerDialogBuilder builder = new CustomerDialogBuilder(activity);
        // Both buttons are disabled before show(), so the dialog first appears without them.
        builder.setTitle("提示").setMessage("终端正在处理消息，请勿退出页面").disableRightButton().disableLeftButton();
        builder.show();
        View root = builder.getRootView();
        assertEquals(View.GONE, root.findViewById(R.id.dialog_left_button).getVisibility());

        // Setting the buttons on the dialog already shown makes them visible again; the right
        // button gets no listener.
        builder.setLeftButton("确定", (dialog, which) -> clicks.add(which)).setRightButton("取消", null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialog_left_button).getVisibility());
        root.findViewById(R.id.dialog_left_button).performClick();
        assertTrue(builder.isShowing());
        // The listener receives -1, the value of DialogInterface.BUTTON_POSITIVE, and the dialog
        // stays open because closing is left to it.
        assertEquals("[-1]", clicks.toString());

        // With no listener, the button dismisses the dialog itself.
        root.findViewById(R.id.dialog_right_button).performClick();
        assertFalse(builder.isShowing());
    }
}
