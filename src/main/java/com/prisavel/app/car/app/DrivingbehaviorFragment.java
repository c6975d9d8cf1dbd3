/*
 * Shows a driving-behaviour score, a tip chosen by score band, an optional rank line and a chart
 * of event counts. onCreateView reads the five event counts and a deducted score from the host
 * activity's intent. It takes RankInfo from the arguments of the fragment tagged RANK, turns the
 * deduction into 100 minus it, and adds five chart entries. showData is a second path: it loads
 * CarDriveInfo rows through DataService, sums their reduce scores, applies the same banding, and
 * rebuilds the chart from the rows.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.CarDriveInfo;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.DrivingBehaviorChartView;
import com.solveren.enen.R;

import java.util.List;

public class DrivingbehaviorFragment extends Fragment {
	/**
	 * Intent extra keys read in onCreateView; each missing value defaults to 0.
	 */
	public static String OVER_ENGINE_SPEED="overEngineSpeed";
	public static String OVER_SPEED="overSpeed";
	public static String UNFIRE="unFire";
	public static String TMP_SPEED="tmpSpeed";
	public static String OVER_GANGE="OverGange";
	public static String SCORE="score";
	public static String DRIVE_REPORT ="driveReport";
	private DrivingBehaviorChartView chart;
	private Activity activity;
	private View view;
	private AndroidApplication app;
	/**
	 * Ten chart colours: showData cycles through them by position, while onCreateView uses indices
	 * 0, 1, 2, 3 and 5.
	 */
	private int[] colors = {R.color.chart1,R.color.chart2,R.color.chart3,R.color.chart4,R.color.chart5,
							R.color.chart6,R.color.chart7,R.color.chart8,R.color.chart9,R.color.chart10
							};
	private TextView bv_tips,bv_score,bvOver;
	private int overEngineSpeed =0;
	private int overSpeed = 0;
	private int unFire = 0;
	private int tmpSpeed = 0;
	private int overGange = 0;
	private int score = 0;
	private RankInfo rank;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.frag_drivingbehavior, container, false);
		activity = getActivity();
		app = (AndroidApplication)activity.getApplication();
		chart  =(DrivingBehaviorChartView)view.findViewById(R.id.chart);
		bv_tips=(TextView)view.findViewById(R.id.bv_tips);
		bv_score=(TextView)view.findViewById(R.id.bv_score);
		bvOver = (TextView)view.findViewById(R.id.bv_over);
		Intent it = activity.getIntent();
		if (it!=null) {
			overEngineSpeed= it.getIntExtra(OVER_ENGINE_SPEED, 0);
			overSpeed= it.getIntExtra(OVER_SPEED, 0);
			unFire= it.getIntExtra(UNFIRE, 0);
			tmpSpeed= it.getIntExtra(TMP_SPEED, 0);
			overGange= it.getIntExtra(OVER_GANGE, 0);
			score= it.getIntExtra(SCORE, 0);
			// Only read when the intent is non-null; the fragment tagged RANK must already be in
			// this fragment manager and must carry arguments.
			Fragment fragment = getFragmentManager().findFragmentByTag(DisgonseResultActivity.RANK);
			rank = (RankInfo) fragment.getArguments().getSerializable(DisgonseResultActivity.RANK_INFO);
		}
		// The SCORE extra holds points deducted, so a deduction of 15 gives 85, which falls in the
		// 61 to 90 band.
		score = 100 - score;
		String tips =getResources().getString(R.string._99_score_tips);
		// Bands are 60 or less (including negatives), 61 to 90, exactly 100, and 91 to 99, which
		// keeps the default tip.
		if (score<=60) {
			tips= getResources().getString(R.string._60_score_tips);
		}else if (score <= 90){
			tips= getResources().getString(R.string._90_score_tips);
		} else if (score == 100){
			tips= getResources().getString(R.string._100_score_tips);
		}
		bv_tips.setText(tips);
		// The shown score is floored at 0, e.g. a deduction of 120 gives -20 and shows 0.
		bv_score.setText(String.format(getResources().getString(R.string.score),score<0?0:score));
		// The rank line appears only when a rank with a driveAhead value exists.
		if (rank != null && rank.getDriveAhead() != null) {
			bvOver.setVisibility(View.VISIBLE);
			bvOver.setText(activity.getString(R.string.score_over, rank.getDriveAhead()));
		} else {
			bvOver.setVisibility(View.GONE);
		}
		// The chart is reset before the five fixed entries are added in this order.
		chart.initChart();
		// Each entry passes through a CarDriveInfo with reduce score 0; only its behaviour label
		// and frequency reach the chart.
		CarDriveInfo info1=new CarDriveInfo();
		info1.setBehavior("急减速");
		info1.setFrequency(tmpSpeed);
		info1.setReduce_score(0);
		chart.addData(info1.getBehavior(),info1.getFrequency() , getResources().getColor(colors[0]));
		
		CarDriveInfo info2=new CarDriveInfo();
		info2.setBehavior("急加速");
		info2.setFrequency(overGange);
		info2.setReduce_score(0);
		chart.addData(info2.getBehavior(),info2.getFrequency() , getResources().getColor(colors[1]));
		
		CarDriveInfo info3=new CarDriveInfo();
		info3.setBehavior("超转速");
		info3.setFrequency(overEngineSpeed);
		info3.setReduce_score(0);
		chart.addData(info3.getBehavior(),info3.getFrequency() , getResources().getColor(colors[2]));
		
		CarDriveInfo info4=new CarDriveInfo();
		info4.setBehavior("超速驾驶");
		info4.setFrequency(overSpeed);
		info4.setReduce_score(0);
		chart.addData(info4.getBehavior(),info4.getFrequency() , getResources().getColor(colors[3]));
		
		CarDriveInfo info5=new CarDriveInfo();
		info5.setBehavior("停车未熄火");
		info5.setFrequency(unFire);
		info5.setReduce_score(0);
		// This entry uses colors[5].
		chart.addData(info5.getBehavior(),info5.getFrequency() , getResources().getColor(colors[5]));
		return view;
	}

	

	@SuppressLint("NewApi")
	private void showData() {
		// Runs with three null params, which go to getCarDrivingInfo as-is.
		new ApiInvocationTask<String, List<CarDriveInfo>>(activity){

			@Override
			protected List<CarDriveInfo> doInBackgroundInternal(String... params) {
				DataService ds = app.getService(DataService.class);
				return ds.getCarDrivingInfo(params[0], params[1], params[2]);
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecuteInternal(List<CarDriveInfo> result) {
				if (result!=null&&result.size()>0) {
					int scores =0;
					for (CarDriveInfo info : result) {
						// Reduce scores are summed and taken from 100, e.g. 5 and 10 give 85.
						scores=scores+info.getReduce_score();
					}
					scores = 100 - scores;
					String tips =getResources().getString(R.string._99_score_tips);
					if (scores<=60) {
						tips= getResources().getString(R.string._60_score_tips);
					}else if (scores <= 90){
						tips= getResources().getString(R.string._90_score_tips);
					} else if (scores == 100){
						tips= getResources().getString(R.string._100_score_tips);
					}
					bv_tips.setText(tips);
					bv_score.setText(String.format(getResources().getString(R.string.score),scores<0?0:scores));
					
					chart.initChart();
					int size = colors.length;
					int i=0;
					for (CarDriveInfo info : result) {
						// Colours wrap by position, so the eleventh row reuses colors[0].
						chart.addData(info.getBehavior(),info.getFrequency() , getResources().getColor(colors[i%size]));
						++i;
					}
					
				}
				// The parent is called after the views are updated, and also when the result is
				// empty, which leaves the views unchanged.
				super.onPostExecuteInternal(result);
				
			}

			@Override
			protected void onInvocationFailed(String status,
					String message) {
				// Only status "-1" shows the message; other failures show nothing.
				if (status.equals("-1")) {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			}

		}.execute(null,null,null);
	}
}
