/*
 * Runs a violation query in the background and renders the returned records grouped by year. The
 * query criteria come from the launching Intent, or from saved state after the activity is
 * recreated. Each year gets one item_result block with an item_query_result row per record and an
 * arrow image stretched to the block's height. Blocks are appended to itemResult in the order the
 * records arrive. An empty result or a failed invocation shows the qs_default placeholder, while a
 * null result shows an error toast and closes the activity.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.QueryInfo;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.ViolationQueryService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.List;

public class QueryResultActivity extends HeaderActivity {

    /**
     * These are the Intent extra keys for the query criteria; saved state uses its own camel-case
     * keys instead.
     */
    public static final String PLATE_NUMBER = "plate_number";

    public static final String CAR_TYPE = "car_type";

    public static final String QUERY_TYPE = "query_type";

    public static final String NAME = "name";

    public static final String ID_NUMBER = "id_number";

    private AndroidApplication app;

    /**
     * Holds the year of the block currently being filled; it stays empty until a record with a
     * non-empty year is read.
     */
    private String year;

    private String plateNumber;

    private String carType;

    private String name;

    private String idNumber;

    private String queryType;

    private LinearLayout itemResult;

    private View qs_default;

    /**
     * Holds the views of one year block: the year label, the stretched arrow, and the list that
     * receives record rows.
     */
    static class ViewResult {
        TextView year;

        ImageView arrows;

        LinearLayout layout;

    }

    static class ViewHoder {

        TextView time;

        TextView illegalNumber;

        TextView driver;

        TextView scoring;

        TextView fine;

        TextView illegalAddress;

        TextView trafficOffence;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_result);
        setTitle(R.string.violation_details);
        app = (AndroidApplication) getApplication();
        itemResult = (LinearLayout) findViewById(R.id.item_result);

        // A recreated activity restores the criteria written by onSaveInstanceState instead of
        // reading the Intent again.
        if (savedInstanceState != null) {
            plateNumber = savedInstanceState.getString("plateNumber");
            carType = savedInstanceState.getString("carType");
            queryType = savedInstanceState.getString("queryType");
            name = savedInstanceState.getString("name");
            idNumber = savedInstanceState.getString("idNumber");
        } else {
            Intent intent = getIntent();
            plateNumber = intent.getStringExtra(PLATE_NUMBER);
            carType = intent.getStringExtra(CAR_TYPE);
            queryType = intent.getStringExtra(QUERY_TYPE);
            name = intent.getStringExtra(NAME);
            idNumber = intent.getStringExtra(ID_NUMBER);
        }

        qs_default = findViewById(R.id.qs_default);
        queryInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("queryType", queryType);
        outState.putString("carType", carType);
        outState.putString("plateNumber", plateNumber);
        outState.putString("name", name);
        outState.putString("idNumber", idNumber);
    }

    /**
     * The execute arguments fill params in the order queryType, plateNumber, carType, name,
     * idNumber, and they are passed to query in that same order.
     */
    public void queryInfo() {
        new ApiInvocationTask<String, List<QueryInfo>>(this) {
            @Override
            protected List<QueryInfo> doInBackgroundInternal(String... params) {

                // The task yields null when the application or the service is unavailable, or when
                // the call throws ApiInvocationException. A null result leads to the error toast.
                try {
                    if (app != null && app.getService(ViolationQueryService.class) != null) {
                        return app.getService(ViolationQueryService.class).query(params[0], params[1], params[2],
                                params[3], params[4]);
                    }
                } catch (ApiInvocationException e) {

                }

                return null;
            }

            @Override
            protected void onPostExecuteInternal(List<QueryInfo> result) {
                if (result != null && result.size() != 0) {
                    qs_default.setVisibility(View.GONE);
                    View v = LayoutInflater.from(QueryResultActivity.this).inflate(R.layout.item_result, null);
                    ViewResult ResultHoder = new ViewResult();

                    // Records of one year must be adjacent to share a block. Example with years
                    // 2015, 2015, 2014: the first record takes the empty-year branch and labels
                    // the block 2015. The second record matches, so it only adds a row. The third
                    // closes the 2015 block and starts a 2014 one. A record with an empty year
                    // leaves year empty, so the next record takes the empty-year branch again on
                    // the same block.
                    for (QueryInfo info : result) {
                        if (!TextUtils.isEmpty(year) && !year.equals(info.getYear())) {
                            year = info.getYear();
                            // Stretch the previous year's arrow to the height of its entries
                            int w = View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED);
                            int h = View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED);
                            // ResultHoder.layout still refers to the previous block here, because
                            // it is only reassigned after this branch. UNSPECIFIED specs give the
                            // list's natural height even though the list is not attached yet.
                            ResultHoder.layout.measure(w, h);
                            int width = ResultHoder.layout.getMeasuredHeight();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ResultHoder.arrows
                                    .getLayoutParams();
                            // The arrow height is the measured height less 71; for example, 500
                            // gives 429.
                            params.height = width * 1 - 71;
                            ResultHoder.arrows.setLayoutParams(params);
                            itemResult.addView(v);
                            v = LayoutInflater.from(QueryResultActivity.this).inflate(R.layout.item_result, null);
                            ResultHoder = new ViewResult();
                            ResultHoder.year = (TextView) v.findViewById(R.id.query_year);
                            ResultHoder.arrows = (ImageView) v.findViewById(R.id.arrows);
                            ResultHoder.year.setText(year);
                        } else if (TextUtils.isEmpty(year)) {
                            year = info.getYear();
                            ResultHoder.year = (TextView) v.findViewById(R.id.query_year);
                            ResultHoder.arrows = (ImageView) v.findViewById(R.id.arrows);
                            ResultHoder.year.setText(year);
                        }

                        // This is looked up on every iteration, so it always points at the current
                        // block's list.
                        ResultHoder.layout = (LinearLayout) v.findViewById(R.id.list_view_result);
                        View view = LayoutInflater.from(QueryResultActivity.this).inflate(R.layout.item_query_result,
                                null);
                        ViewHoder hoder = new ViewHoder();
                        hoder.time = (TextView) view.findViewById(R.id.time);
                        hoder.illegalNumber = (TextView) view.findViewById(R.id.illegal_number);
                        hoder.driver = (TextView) view.findViewById(R.id.driver);
                        hoder.scoring = (TextView) view.findViewById(R.id.scoring);
                        hoder.fine = (TextView) view.findViewById(R.id.fine);
                        hoder.illegalAddress = (TextView) view.findViewById(R.id.illegal_address);
                        hoder.trafficOffence = (TextView) view.findViewById(R.id.traffic_offence);

                        hoder.time.setText(info.getMd());
                        hoder.illegalNumber.setText(info.getErrNum());
                        hoder.driver.setText(info.getDsr());
                        hoder.scoring.setText(info.getDemeritPoints());
                        hoder.fine.setText(info.getPunishMoney());
                        hoder.illegalAddress.setText(info.getErrAddr());
                        hoder.trafficOffence.setText(info.getErrAction());
                        ResultHoder.layout.addView(view);
                    }

                    // The loop never closes the last block, so it is measured, sized and added
                    // here.
                    int w = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    ResultHoder.layout.measure(w, h);
                    int width = ResultHoder.layout.getMeasuredHeight();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ResultHoder.arrows
                            .getLayoutParams();
                    params.height = width * 1 - 71;
                    ResultHoder.arrows.setLayoutParams(params);
                    itemResult.addView(v);

                } else if (result == null) {
                    Toast.makeText(QueryResultActivity.this, R.string.query_error, Toast.LENGTH_SHORT).show();
                    super.onPostExecuteInternal(result);
                    QueryResultActivity.this.finish();
                } else {
                    qs_default.setVisibility(View.VISIBLE);
                }

                super.onPostExecuteInternal(result);
            }

            // The placeholder is shown, and itemResult is left as it was.
            @Override
            protected void onInvocationFailed(String status, String message) {
                qs_default.setVisibility(View.VISIBLE);
            }
        }.execute(queryType, plateNumber, carType, name, idNumber);
    }
}
