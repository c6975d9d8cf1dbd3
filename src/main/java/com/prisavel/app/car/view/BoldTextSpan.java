/*
 * Character span that draws its text in fake bold on the paint.
 */
package com.prisavel.app.car.view;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class BoldTextSpan extends CharacterStyle {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setFakeBoldText(true);
    }
}
