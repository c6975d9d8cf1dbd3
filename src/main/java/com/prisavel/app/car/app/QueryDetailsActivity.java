/*
 * Shows the violation details layout under the shared header, with its title taken from a string
 * resource.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;

import com.solveren.enen.R;

public class QueryDetailsActivity extends HeaderActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_details);
        setTitle(R.string.violation_fid);
    }
}
