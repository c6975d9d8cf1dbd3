/*
 * Shows live readings for one engine, identified by the DTU id stored in its arguments, and polls
 * while the fragment is resumed. LoopHandler drives the loop: each LOOP_WHAT message runs
 * queryWorkingMonitor and schedules the next one LOOP_DURATION later. onResume starts the loop,
 * immediately when nothing is cached and after a full interval otherwise, and onPause removes
 * pending messages. Successful results go to cacheData and are drawn by updateView. Failures show
 * their message in an error bar that btn_error_confirm hides. The task callbacks and updateView
 * use the views bound in onCreateView.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prisavel.app.car.entity.WorkingMonitor;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.OilUseRateView;
import com.solveren.enen.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A fragment showing the live working data of a single engine, refreshed periodically.
 */
public class WorkingMonitorFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * At most one fraction digit and no grouping separators, e.g. 1234.56 becomes "1234.6". The
	 * decimal separator follows the default locale.
	 */
	public static final NumberFormat NF_1_DIGIT = NumberFormat.getInstance();
	static {
		NF_1_DIGIT.setMaximumFractionDigits(1);
		NF_1_DIGIT.setGroupingUsed(false);
	}

	/**
	 * SDF_FROM parses the server's gather time, and SDF_TO reformats it without the year for
	 * display.
	 */
	public static final SimpleDateFormat SDF_FROM = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	public static final SimpleDateFormat SDF_TO = new SimpleDateFormat("MM.dd HH:mm:ss", Locale.CHINA);

	/**
	 * The ARGs this fragment requires.
	 */
	private static final String ARG_DTU_ID = "arg_dtu_id";
	private static final String ARG_ENGINE_NO = "arg_engine_no";

	/**
	 * The fragment's real arguments
	 */
	private String mDtuId;
	private String mEngineNo;

	private LoopHandler loopHandler;
	private CarManageService carManageService;

	/**
	 * The last non-null reading. It only decides whether onResume queries at once or waits.
	 */
	private WorkingMonitor cacheData;

	/*
	 * The fragment's UI fields
	 */
	private ProgressBar progressBar;
	private TextView tvEngineNo;
	private TextView tvOilUseRate;
	private ImageView ivOnlineStatus;
	private TextView tvDeviceId;
	private TextView tvGatherTime;
	private TextView tvEcuRpm;
	private TextView tvShipSpeed;
	private TextView tvOilTemper;
	private TextView tvWaterTemper;
	private TextView tvOilPressure;
	private TextView tvBatteryV;
	private LinearLayout llErrorMsg;
	private TextView tvErrorMsg;
	private OilUseRateView ourv;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_error_confirm:
			llErrorMsg.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The fragment's lifecycle interface
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public WorkingMonitorFragment() {
	}

	/**
	 * Keeps both ids in the arguments Bundle so they survive when the fragment manager recreates
	 * the fragment through the empty constructor.
	 */
	public static WorkingMonitorFragment newInstance(String mDtuId, String mEngineNo) {
		WorkingMonitorFragment fragment = new WorkingMonitorFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DTU_ID, mDtuId);
		args.putString(ARG_ENGINE_NO, mEngineNo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mDtuId = getArguments().getString(ARG_DTU_ID);
			mEngineNo = getArguments().getString(ARG_ENGINE_NO);
		}

		carManageService = AndroidApplication.getApplication().getService(CarManageService.class);
		// One LoopHandler per fragment instance, shared by onResume, onPause and the loop itself.
		loopHandler = new LoopHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_working_monitor, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		tvEngineNo = (TextView) rootView.findViewById(R.id.tv_engine_no);
		tvEngineNo.setText(mEngineNo);
		tvOilUseRate = (TextView) rootView.findViewById(R.id.tv_oil_use_rate);
		ivOnlineStatus = (ImageView) rootView.findViewById(R.id.iv_online_status);
		tvDeviceId = (TextView) rootView.findViewById(R.id.tv_device_id);
		tvGatherTime = (TextView) rootView.findViewById(R.id.tv_gather_time);
		tvEcuRpm = (TextView) rootView.findViewById(R.id.tv_ecu_rpm);
		tvShipSpeed = (TextView) rootView.findViewById(R.id.tv_ship_speed);
		tvOilTemper = (TextView) rootView.findViewById(R.id.tv_oil_temper);
		tvWaterTemper = (TextView) rootView.findViewById(R.id.tv_water_temper);
		tvOilPressure = (TextView) rootView.findViewById(R.id.tv_oil_pressure);
		tvBatteryV = (TextView) rootView.findViewById(R.id.tv_battery_v);
		ourv = (OilUseRateView) rootView.findViewById(R.id.ourv);

		llErrorMsg = (LinearLayout) rootView.findViewById(R.id.ll_error_msg);
		tvErrorMsg = (TextView) rootView.findViewById(R.id.tv_error_msg);
		rootView.findViewById(R.id.btn_error_confirm).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no cached reading the first query runs at once. Otherwise it waits 10000 ms, as it
		// would between ticks.
		if (cacheData == null) {
			loopHandler.sendEmptyMessage(LoopHandler.LOOP_WHAT);
		} else {
			loopHandler.sendEmptyMessageDelayed(LoopHandler.LOOP_WHAT, LoopHandler.LOOP_DURATION);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Without this, handleMessage would keep rescheduling queries after the fragment leaves
		// the screen.
		loopHandler.removeMessages(LoopHandler.LOOP_WHAT);
	}

	private void queryWorkingMonitor() {
		new ApiInvocationTask<Void, WorkingMonitor>(getActivity()) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected WorkingMonitor doInBackgroundInternal(Void... params) {
				return carManageService.getWorkingMonitor(mDtuId);
			}

			@Override
			protected void onPostExecuteInternal(WorkingMonitor workingMonitor) {
				super.onPostExecuteInternal(workingMonitor);

				progressBar.setVisibility(View.GONE);
				// Success hides any earlier error. A null result keeps the previous readings on
				// screen.
				llErrorMsg.setVisibility(View.GONE);
				if (workingMonitor != null) {
					cacheData = workingMonitor;
					updateView(workingMonitor);
				}
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				// Previous readings stay visible, and the next tick retries.
				progressBar.setVisibility(View.GONE);
				tvErrorMsg.setText(message);
				llErrorMsg.setVisibility(View.VISIBLE);
			}
		}.disableLoadingView(false).execute();

	}

	private void updateView(WorkingMonitor workingMonitor) {

		// With one decimal, e.g. 28.46 formats as "28.5".
		SpannableString oilUseRateSs = new SpannableString(NF_1_DIGIT.format(workingMonitor.getOilUseRate()) + "%");
		// Shrinks only the trailing "%" to 40% size, so "28.5%" draws the digits at full size.
		oilUseRateSs.setSpan(new RelativeSizeSpan(0.4f), oilUseRateSs.length() - 1, oilUseRateSs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Online status 1 gives the green dot. Any other value gives the grey circle.
		ivOnlineStatus.setImageResource(workingMonitor.getOnlineStatus() == 1 ? R.drawable.shape_green_dot : R.drawable.shape_gray_circle);
		tvDeviceId.setText(workingMonitor.getDtuId());
		String gatherTimeStr = workingMonitor.getGatherTime();
		try {
			// If parsing fails, the raw server string is shown unchanged.
			Date date = SDF_FROM.parse(gatherTimeStr);
			gatherTimeStr = SDF_TO.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		tvGatherTime.setText("采集于 " + gatherTimeStr);
		tvOilUseRate.setText(oilUseRateSs);
		// Rounded to a whole number, e.g. 1499.6 shows as "1500rpm".
		tvEcuRpm.setText(String.format(Locale.CHINA, "%.0f", workingMonitor.getEcuRpm()) + "rpm");
		tvShipSpeed.setText(NF_1_DIGIT.format(workingMonitor.getSpeed()) + "Km/h");
		tvOilTemper.setText(NF_1_DIGIT.format(workingMonitor.getOilTemper()) + "℃");
		tvWaterTemper.setText(NF_1_DIGIT.format(workingMonitor.getWaterTemper()) + "℃");
		tvOilPressure.setText(NF_1_DIGIT.format(workingMonitor.getOilPressure()) + "kpa");
		tvBatteryV.setText(NF_1_DIGIT.format(workingMonitor.getVoltage()) + "V");
		// Converts the percentage to a fraction, e.g. 28.5 becomes 0.285.
		ourv.setRate(workingMonitor.getOilUseRate() / 100f);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host does not have to implement the listener. If it doesn't, mListener stays null
		// and onButtonPressed does nothing.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} 
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Optional callback for the hosting activity to receive interactions
	 * from this fragment.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Holds the fragment only weakly, so queued messages do not keep it in memory.
	 */
	private static class LoopHandler extends Handler {
		private static final int LOOP_WHAT = 0;
		/**
		 * Milliseconds between queries, i.e. 10 seconds.
		 */
		private static final int LOOP_DURATION = 10000;

		private WeakReference<WorkingMonitorFragment> ref;

		public LoopHandler(WorkingMonitorFragment fragment) {
			this.ref = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == LOOP_WHAT) {
				WorkingMonitorFragment fragment = ref.get();
				if (fragment != null) {
					fragment.queryWorkingMonitor();
				}

				// Rescheduled on every tick whether or not the fragment is still reachable. Only
				// removeMessages in onPause ends the chain.
				sendEmptyMessageDelayed(LOOP_WHAT, LOOP_DURATION);
			}
		}
	}
}
