/*
 * Shows the fuel section of a diagnosis result. It reads fuel use, average fuel and price from the
 * host activity's intent, and ranking data from the arguments of a fragment tagged
 * DisgonseResultActivity.RANK. It draws three TextViews sized from 90% of the screen width, with
 * the middle one twice as large as the side ones. All work happens in onCreateView.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.entity.RankInfo;
import com.solveren.enen.R;

/**
 * 故障诊断结果--油耗
 */
public class FuelFragment extends Fragment {

        /**
         * Intent extra keys: the host must store OIL_FUEL and AVERAGE_FUEL as doubles and
         * OIL_PRICE as a float, otherwise the reads return 0.
         */
        public static String OIL_FUEL="oilFuel"; //油耗
        public static String AVERAGE_FUEL="averageFuel"; //平均油耗
        public static String OIL_PRICE="oilPrice"; //油价


        private View view;
        private TextView fuelOne;
        private TextView fuelTwo;
        private TextView fuelThree;
        private TextView oil;
        private TextView ranking;
        private TextView over;
        /**
         * Zero defaults remain when the activity has no intent.
         */
        private Double oilFuel=0.0;
        private Double averageFuel=0.0;
        private Float oilPrice=0F;
        private Activity activity;
        private RankInfo rank;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                view = inflater.inflate(R.layout.frag_fuel, container, false);
                activity = getActivity();

                fuelOne = (TextView) view.findViewById(R.id.fuel_one);
                fuelTwo = (TextView) view.findViewById(R.id.fuel_two);
                fuelThree = (TextView) view.findViewById(R.id.fuel_three);
                oil = (TextView) view.findViewById(R.id.oil_consumption);
                ranking = (TextView) view.findViewById(R.id.ranking);
                over= (TextView) view.findViewById(R.id.over_car);


                /**
                 * 获得从宿主Activity传过来的油耗信息
                 */
                Intent it = activity.getIntent();
                if (it != null) {
                        oilFuel = it.getDoubleExtra(OIL_FUEL, 0);
                        averageFuel = it.getDoubleExtra(AVERAGE_FUEL,0);
                        oilPrice = it.getFloatExtra(OIL_PRICE, 0);
                        // The rank comes from the RANK_INFO argument of the fragment registered
                        // under DisgonseResultActivity.RANK.
                        rank = (RankInfo) getFragmentManager().findFragmentByTag(
                                DisgonseResultActivity.RANK).getArguments().getSerializable(DisgonseResultActivity.RANK_INFO);
                }

                /**
                 * 圆
                 */
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                // Sizes derive from 90% of the width minus 32 px, e.g. 1080 px gives 972, then
                // 940: side views 235 px square with a 117 px top margin, middle view 470 px.
                screenWidth = (int) (screenWidth * 90 / 100);

                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) fuelOne.getLayoutParams();
                params1.height = (screenWidth - 32) / 4;
                params1.width = (screenWidth - 32)/4;
                params1.topMargin = (screenWidth - 32) / 8;
                fuelOne.setLayoutParams(params1);
                fuelOne.setText(getString(R.string.fuel_l_1, oilFuel));

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) fuelTwo.getLayoutParams();
                params2.height = (screenWidth - 32) / 2;
                params2.width = (screenWidth - 32) / 2;
                fuelTwo.setLayoutParams(params2);
                fuelTwo.setText(getString(R.string.fuel_l_2,averageFuel));

                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) fuelThree.getLayoutParams();
                params3.height = (screenWidth - 32) / 4;
                params3.width = (screenWidth - 32) /4;
                params3.topMargin = (screenWidth - 32) / 8;
                fuelThree.setLayoutParams(params3);
                fuelThree.setText(getString(R.string.fuel_l_3, oilPrice));

                // The consumption label is formatted with the fixed value 100.
                oil.setText(getString(R.string.oil_consumption, 100));

                if (rank != null && rank.getOilRank() != null) {
                        String rankingText = getString(R.string.ranking, rank.getOilRank());
                        SpannableString styledRankingText = new SpannableString(rankingText);
                        TextAppearanceSpan span = new TextAppearanceSpan(activity, R.style.fuel_ranking);
                        // Styles the ranking text from index 2 up to, but not including, its last
                        // character.
                        styledRankingText.setSpan(span, 2, rankingText.length() - 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ranking.setText(styledRankingText, TextView.BufferType.SPANNABLE);
                }

                // The "over" text is set only when the rank has an OilAhead value; otherwise the
                // layout's text stays.
                if (rank != null && rank.getOilAhead() != null) {
                        over.setText(getString(R.string.over_car, rank.getOilAhead()));
                }


        return view;
}
}
