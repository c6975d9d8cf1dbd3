/*
 * Account hub screen. onCreate wires the click handlers and, if launched with a serialized
 * VersionInfo under "data", opens the update dialog at once. Each onResume rebuilds the header
 * from AccountService's current user, so changes made on the login or settings screens appear on
 * return. The check-update row runs a background ApiInvocationTask, compares the server version
 * with the installed versionName, and either offers the dialog or says the app is current. The
 * dialog's download button hands the VersionInfo to SystemMsgService.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.SystemMsgService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.prisaren.util.LogUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

public class AccountCenterActivity extends FragmentActivity implements View.OnClickListener {

	private TextView logout;

	private SmartImageView accountAvatar;
	private TextView accountName;

	private AccountService accountService;
	
	private static final String TAG = AccountCenterActivity.class.getSimpleName();
	
	/**
	 * Holds the activity itself so the anonymous task below can reach the package manager and show
	 * toasts.
	 */
	private Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_center);

		accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);

		accountAvatar = (SmartImageView) findViewById(R.id.account_icon);
		accountName = (TextView) findViewById(R.id.account_name);
		logout = (TextView) findViewById(R.id.logout);

		findViewById(R.id.back_icon).setOnClickListener(this);

		findViewById(R.id.account_setting).setOnClickListener(this);
		findViewById(R.id.bind_device).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		findViewById(R.id.check_update).setOnClickListener(this);
		accountAvatar.setOnClickListener(this);
		logout.setOnClickListener(this);
		
        if(getIntent().getSerializableExtra("data")!=null){
        	showVersionInfo((VersionInfo) getIntent().getSerializableExtra("data"));
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed here rather than in onCreate, so the header matches the current login state
		// after returning from other screens.
		checkLoginState();
	}

	private void checkLoginState() {

		Account cur = accountService.currentUser();
		if (cur != null) {
			
			String nice = cur.getNiceName();
			
			// Falls back to the account number when the nickname is null or empty.
			accountName.setText(TextUtils.isEmpty(nice) ? cur.getAccountNum() : cur.getNiceName());

			String avatar = cur.getPortrait();
			if (avatar != null && avatar.length() > 0) {
				WebImage image = new WebImage(avatar);

				// Once loaded, crop the avatar into a circle
				accountAvatar.setImage(image, new SmartImageTask.OnCompleteListener() {
					@Override
					public void onComplete() {

						// Runs after the web image has loaded and assumes the view now holds a
						// BitmapDrawable.
						BitmapDrawable bd = (BitmapDrawable) accountAvatar.getDrawable();
						Bitmap b = bd.getBitmap();
						if (b != null && !b.isRecycled()) {

							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							// The avatar is 100dp on each side, converted to pixels; at a density
							// of 2.0 that is 200 px.
							int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
							int height = width;

							LogUtils.d(TAG, "width = " + b.getWidth() + ", height = " + b.getHeight());
							
							// Stretches the source to a square, so a non-square photo loses its
							// aspect ratio.
							Bitmap scaleB = Bitmap.createScaledBitmap(b, width, height, true);

							Paint paint = new Paint();
							paint.setAntiAlias(true);

							Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(target);
							// With a 200 px side, the circle is centred at (100, 100) with radius
							// 100, filling the square edge to edge.
							canvas.drawCircle(width / 2, width / 2, width / 2, paint);

							// SRC_IN keeps the photo's pixels only where the circle was drawn,
							// which leaves the corners transparent.
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							canvas.drawBitmap(scaleB, 0, 0, paint);

							accountAvatar.setImageBitmap(target);
						}
					}
				});
			}

			logout.setVisibility(View.VISIBLE);
		} else {
			// Logged-out state: a prompt text, the default icon, and a hidden logout entry.
			accountName.setText(R.string.login_enjoy_service);
			accountAvatar.setImageResource(R.drawable.logout_icon);
			logout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_icon:
			// The avatar, settings and bind-device rows all send a logged-out user to login
			// instead.
			if (accountService.currentUser() == null) {
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			startActivity(new Intent(this, AccountSettingActivity.class));
			break;
		case R.id.back_icon:
			finish();
			break;

		case R.id.account_setting:
			if (accountService.currentUser() == null) {
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			startActivity(new Intent(this, AccountSettingActivity.class));
			break;
		case R.id.bind_device:
			if (accountService.currentUser() == null) {
				startActivity(new Intent(this, LoginActivity.class));
				break;
			}
			Intent  intent2=new Intent(this, BindDeviceActivity.class);
			startActivity(intent2);
			break;

		case R.id.about:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;

		case R.id.check_update:
			checkLatestVersionInfo();
			break;
		case R.id.logout:
			accountService.logout(this, false);
			// Redraws the header at once, because logging out does not pass through onResume.
			checkLoginState();
			break;
		default:
			break;
		}
	}
	private void checkLatestVersionInfo() {

		// The single argument "1" given to execute reaches getLatestVersionInfo as params[0].
		new ApiInvocationTask<String, VersionInfo>(this) {

			@Override
			protected VersionInfo doInBackgroundInternal(String... params) {
					return ((AndroidApplication) getApplication()).getService(DataService.class).getLatestVersionInfo(params[0]);
			}

			protected void onPostExecuteInternal(VersionInfo result) {
				
				if(result!=null){
					PackageManager pm = context.getPackageManager();
					PackageInfo pkgInfo = null;
					try {
						pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// The dialog is offered only when Utils.versionCompare returns true for the
					// server versionCode against the installed versionName.
					if(Utils.versionCompare(result.getVersionCode(), pkgInfo.versionName)){
						showVersionInfo(result);
					}else{
						// The installed versionName is shown as it is, for example "1.2.3".
						Toast.makeText(context, "当前已是最新版本(V"+pkgInfo.versionName+")", Toast.LENGTH_SHORT).show();
					}
				}
				// Calls the parent handler for every result, null included.
				super.onPostExecuteInternal(result);
			};
			@Override
			protected void onInvocationFailed(String status, String message) {
				// Only a "-1" status shows the server message; any other failure status ends
				// silently.
				if(status.equals("-1")){
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			};

		}.execute("1");
	}
	
    private void showVersionInfo(final VersionInfo updateVersion ) {
		
		View view = LayoutInflater.from(this).inflate(R.layout.downloaddialog, null, false);
		((TextView) view.findViewById(R.id.download_title)).setText("发现更新版本（"+updateVersion.getVersionCode()+"）");
		String desc = updateVersion.getVersionDesc();
		if (desc != null) {
			((TextView) view.findViewById(R.id.text_view)).setText(desc.replace("\\n", "\n"));
		}
        final	Button btn_download = (Button) view.findViewById(R.id.download);
		final Button btn_cancel = (Button) view.findViewById(R.id.cancel);
		// Shown before the button listeners are set, which is harmless because both are attached
		// before any user tap is handled.
		final Dialog updatedialog = new Dialog(this, R.style.NobackDialog);
		updatedialog.setContentView(view);
		updatedialog.show();
		
	btn_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the whole VersionInfo to SystemMsgService under "data", then closes the
				// dialog.
				Intent service = new Intent(AccountCenterActivity.this, SystemMsgService.class);
				service.putExtra("data", updateVersion);
				startService(service);
				updatedialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatedialog.dismiss();
			}
		});
		
		
	}
}
