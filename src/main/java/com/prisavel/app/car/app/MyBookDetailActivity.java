/*
 * Shows the details of one booking, passed as a parcel under "extra_book", and uses "extra_type"
 * to decide whether the admin section and the comment link appear. Only completed bookings
 * ("OVER") that have no comment get a clickable comment link, which opens MyBookCommentActivity. A
 * successful comment hides the link and passes RESULT_OK back to this screen's caller.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.entity.ServiceStationBook;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyBookDetailActivity extends HeaderActivity implements View.OnClickListener{
	private TextView bookIdTV;
	private TextView bookStationTV;
	private TextView nameTV;
	private TextView phoneTV;
	private TextView engineNoTV;
	private TextView typeTV;
	private TextView timeTV;
	private TextView addrTV;
	private TextView otherTV;
	private ServiceStationBook book;
	private String type;
	private TextView commentTV;
	private LinearLayout adminLayout;
	private TextView appointmentStyleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_book_detail);
		setTitle(R.string.book_detail);
		
		Intent intent = getIntent();
		// Compared with the MyBookFragment type constants. Any other value, including null, falls
		// to the branch that hides both the admin section and the comment link.
		type = intent.getStringExtra("extra_type");
		book = intent.getParcelableExtra("extra_book");
		bookIdTV = (TextView) findViewById(R.id.book_id);
		bookIdTV.setText(getString(R.string.book_id) + book.getReserveId());
		
		bookStationTV = (TextView) findViewById(R.id.book_station);
		bookStationTV.setText(book.getStationName());
		
		nameTV = (TextView) findViewById(R.id.name);
		nameTV.setText(book.getName());
		
		phoneTV = (TextView) findViewById(R.id.phone);
		phoneTV.setText(book.getMobile());
		
		engineNoTV = (TextView) findViewById(R.id.engineNo);
		engineNoTV.setText(book.getEngineId());
		
		typeTV = (TextView) findViewById(R.id.type);
		// "1" picks the first entry of book_types; anything else, including null, picks the
		// second.
		if("1".equals(book.getAppointmentType())) {
			typeTV.setText(getResources().getStringArray(R.array.book_types)[0]);
		}else {
			typeTV.setText(getResources().getStringArray(R.array.book_types)[1]);
		}
		timeTV = (TextView) findViewById(R.id.time);
		// Date first, then a 24-hour time with seconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date appointmentTime = book.getAppointmentTime();
		timeTV.setText(simpleDateFormat.format(appointmentTime));
		
		addrTV = (TextView) findViewById(R.id.addr);
		addrTV.setText(book.getAppointmentAdd());
		
		otherTV = (TextView) findViewById(R.id.other);
		otherTV.setText(book.getRemark());
		
		commentTV = (TextView) findViewById(R.id.comment);
		adminLayout = (LinearLayout)findViewById(R.id.admin_layout);
		appointmentStyleTV = (TextView) findViewById(R.id.appointmentstyle);
		appointmentStyleTV.setText(book.getReservationType());
		// Completed bookings show the admin section, and they offer the comment link only while no
		// comment exists.
		if(MyBookFragment.TYPE_OVER.equals(type)) {
			adminLayout.setVisibility(View.VISIBLE);
			if(!book.hasComment()) {
				commentTV.setVisibility(View.VISIBLE);
			}else {
				commentTV.setVisibility(View.GONE);
			}
			// The click listener is attached only in this branch, so the comment link reacts only
			// for completed bookings.
			commentTV.setOnClickListener(this);
		}else if(MyBookFragment.TYPE_ACCEPT.equals(type)) {
			// Accepted bookings show the admin section but cannot be commented on.
			adminLayout.setVisibility(View.VISIBLE);
			commentTV.setVisibility(View.GONE);
		}else {
			adminLayout.setVisibility(View.GONE);
			commentTV.setVisibility(View.GONE);;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.comment:
			Intent intent = new Intent(MyBookDetailActivity.this, MyBookCommentActivity.class);
			intent.putExtra("extra_id", book);
			intent.putExtra("extra_station_name", book.getStationName());
			// Uses request code 0, which onActivityResult below does not check.
			startActivityForResult(intent, 0);
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hides the link so the same booking cannot be commented on twice from this screen. It
		// also forwards RESULT_OK so the list fragment learns of the change.
		if(resultCode == RESULT_OK) {
			commentTV.setVisibility(View.GONE);
			setResult(RESULT_OK);
		}
	}

}
