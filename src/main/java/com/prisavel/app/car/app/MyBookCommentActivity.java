/*
 * Lets the user rate a finished booking and send the rating to the server. The booking arrives as
 * a parcel under "extra_id", and the station name, if present, becomes the title. On submit, a
 * background task copies the three detail ratings and the stock radio choice into a
 * ServiceEvalutionVo and posts it through ServingStationService. On success the activity returns
 * RESULT_OK and closes; on failure it shows the server message and stays open.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.prisavel.app.car.entity.ServiceEvalutionVo;
import com.prisavel.app.car.entity.ServiceStationBook;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.Date;

public class MyBookCommentActivity extends HeaderActivity implements
		View.OnClickListener {
	private RatingBar ratingBarAllRB;
	private RatingBar ratingBarTechRB;
	private RatingBar ratingBarTimeLinessRB;
	private RatingBar ratingBarAttitudeRB;
	private RadioGroup radioStockFull;
	private RadioButton radioYes;
	private RadioButton radioNo;
	/**
	 * Supplies the reserve id and the station id for the evaluation, and is read only when submit
	 * runs.
	 */
	private ServiceStationBook book;
	private Button submitBtn;
	private ServingStationService servingStationService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_book_comment);
		setTitle(R.string.book_detail);
		// Long station names are cut at 10 ems and end in an ellipsis.
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		mTitle.setMaxEms(10);
		AndroidApplication aa = (AndroidApplication) getApplication();
		servingStationService = aa.getService(ServingStationService.class);
		Intent intent = getIntent();
		book = intent.getParcelableExtra("extra_id");
		String name = intent.getStringExtra("extra_station_name");
		// An empty or missing name keeps the book_detail title set just above.
		if (!TextUtils.isEmpty(name)) {
			setTitle(name);
		}
		ratingBarAllRB = (RatingBar) findViewById(R.id.ratingBarAll);
		// the overall rating is copied to every single rating
		ratingBarAllRB
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						ratingBarTechRB.setRating(rating);
						ratingBarTimeLinessRB.setRating(rating);
						ratingBarAttitudeRB.setRating(rating);
					}
				});
		ratingBarTechRB = (RatingBar) findViewById(R.id.ratingBarTech);
		ratingBarTimeLinessRB = (RatingBar) findViewById(R.id.ratingBarTimeLiness);
		ratingBarAttitudeRB = (RatingBar) findViewById(R.id.ratingBarAttitude);
		radioStockFull = (RadioGroup) findViewById(R.id.gender_group);
		radioYes = (RadioButton) findViewById(R.id.radio_yes);
		radioNo = (RadioButton) findViewById(R.id.radio_no);
		submitBtn = (Button) findViewById(R.id.submit);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			new ApiInvocationTask<Void, Void>(this) {
				@Override
				protected Void doInBackgroundInternal(Void... params) {
					ServiceEvalutionVo evalutionVo = new ServiceEvalutionVo();
					// Both the evaluating person and the contact phone are filled from the current
					// user's account number.
					evalutionVo
							.setEvalPerson(AndroidApplication
									.getApplication()
									.getService(AccountService.class)
									.currentUser().getAccountNum());

					evalutionVo
							.setLinkPhone(AndroidApplication
									.getApplication()
									.getService(AccountService.class)
									.currentUser().getAccountNum());
					// The evaluation time is taken when the background task runs.
					Date currentTime = new Date(System.currentTimeMillis());
					evalutionVo.setEvalTime(currentTime);
					evalutionVo.setReserveId(book.getReserveId());
					evalutionVo.setStationCode(book.getStationId());
					// Ratings are cut to whole numbers, so 3.5 stars is sent as 3.
					evalutionVo.setServiceSkill((int) ratingBarTechRB
							.getRating());
					evalutionVo.setServiceAttitude((int) ratingBarAttitudeRB
							.getRating());
					evalutionVo.setServiceTimeLiness((int) ratingBarTimeLinessRB
							.getRating());
					// "Yes" is sent as 5 and "No" as 0. With neither button checked, stock full is
					// not set on the object.
					if (radioStockFull.getCheckedRadioButtonId() == R.id.radio_yes) {
						evalutionVo.setStockFull(5);
					} else if (radioStockFull.getCheckedRadioButtonId() == R.id.radio_no) {
						evalutionVo.setStockFull(0);
					}
					// Runs on the task's background thread, and its return value is not used.
					servingStationService.serviceEvaltion(evalutionVo);
					return null;
				}

				@Override
				protected void onPostExecuteInternal(Void result) {
					super.onPostExecuteInternal(result);
					Toast.makeText(MyBookCommentActivity.this,
							R.string.comment_ok, Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the calling detail screen that a comment now exists, and
					// that screen then hides its comment link.
					setResult(RESULT_OK);
					finish();
				}

				@Override
				protected void onInvocationFailed(String status, String message) {
					super.onInvocationFailed(status, message);
					// The activity stays open after a failure, so the user can press submit again.
					Toast.makeText(MyBookCommentActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}
			}.execute();
			break;
		default:
			break;
		}

	}
}
