/*
 * Shows a banner's detail page from intent extras: the title, issuer and time as text, and the
 * HTML body in a WebView. Before loading, every "<img" in the HTML gains width='100%' so images
 * fit the view width. The booking button opens a confirmation dialog with the phone number
 * highlighted. Confirming places a direct call unless the call permission still has to be
 * requested.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prisavel.app.car.util.PermissionUtils;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.solveren.enen.R;

public class BannerInfoActivity extends HeaderActivity {
    /**
     * Intent extra keys read in onCreate; BANNER_CCNM supplies the title.
     */
    public static String BANNER_DETAIL = "banner_info";
    public static String BANNER_TIME = "banner_time";
    public static String BANNER_ISSUER = "banner_issuer";
    public static String BANNER_TEL = "banner_tel";
    public static String BANNER_CCNM = "banner_ccnm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bannerinfo);
        Intent it = getIntent();
        setTitle(it.getStringExtra(BANNER_CCNM));
        if (null != it) {
            ((TextView) findViewById(R.id.bi_issuer)).setText(it.getStringExtra(BANNER_ISSUER));
            ((TextView) findViewById(R.id.bi_time)).setText(it.getStringExtra(BANNER_TIME));
            WebView view = findViewById(R.id.bi_webview);

            // The detail extra must be present, since replace is called on it directly.
            String webData = it.getStringExtra(BANNER_DETAIL);

            //等比例缩放图片
            //修改<img标签属性，使得图片能等比例缩放
            webData = webData.replace("<img", "<img width='100%'");
            // No base URL or history URL is given; the HTML is loaded as UTF-8 text.
            view.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
            findViewById(R.id.bi_book).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDialogBuilder b = new CustomerDialogBuilder(BannerInfoActivity.this);
                    final String phone = it.getStringExtra(BANNER_TEL);
                    String content =  getString(R.string.confirm_call_format,phone);
                    // The formatted message must contain the phone text. Its index bounds both
                    // spans, and a -1 from indexOf would make setSpan throw.
                    int start= content.indexOf(phone);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                    ssb.setSpan(new BoldTextSpan(), start, phone.length() + start,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)),start,
                            phone.length()+start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.setMessage(ssb)
                            .setRightButton(R.string.cancel, null)
                            .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // If the helper returns true, no call is placed on this tap.
                                    if (PermissionUtils.requestLackedPermissions(BannerInfoActivity.this, Manifest.permission.CALL_PHONE)) {
                                        return;
                                    }
                                    // ACTION_CALL dials at once, which is why CALL_PHONE is
                                    // checked first.
                                    Intent call = new Intent(Intent.ACTION_CALL);
                                    call.setData(Uri.parse("tel:" + phone));
                                    startActivity(call);
                                }
                            }).show();
                }
            });
        }
    }
}
