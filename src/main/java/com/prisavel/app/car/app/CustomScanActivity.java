/*
 * Swaps the scanner's default content for the app's own layout. initializeContent must return the
 * DecoratedBarcodeView from that layout, and CaptureActivity then uses it for preview and
 * decoding.
 */
package com.prisavel.app.car.app;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.solveren.enen.R;

/**
 * The QR scanner the app starts through IntentIntegrator.setCaptureActivity: zxing-android-embedded's
 * CaptureActivity with the app's own layout. The scanned text comes back in the result intent,
 * read with IntentIntegrator.parseActivityResult.
 */
public class CustomScanActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_custom_scan);
        // The cast assumes dbv_custom in activity_custom_scan is a DecoratedBarcodeView.
        return (DecoratedBarcodeView) findViewById(R.id.dbv_custom);
    }
}
