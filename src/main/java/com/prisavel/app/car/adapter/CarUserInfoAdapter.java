/*
 * Lists the users bound to one vehicle device, with an unbind button per row; rows whose role
 * value is "1" get an admin suffix. Unbinding such a row is treated as unbinding oneself and needs
 * confirmation; other rows unbind at once. After unbinding oneself, the screen finishes or returns
 * to the main activity, depending on the roles the current account still has. After unbinding
 * another user, reset reloads the list from the server. Every server call runs in an
 * ApiInvocationTask keyed by the device code in cDevCde.
 */
package com.prisavel.app.car.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.solveren.enen.R;

import java.util.List;
import java.util.Map;

public class CarUserInfoAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private List<CarUserInfo> data;
	private String cDevCde;
	/**
	 * The container hidden when a reload returns an empty list.
	 */
	private LinearLayout layout;
	private AndroidApplication app;

	public CarUserInfoAdapter(Activity activity, List<CarUserInfo> data, String cDevCde, LinearLayout layout) {
		this.activity = activity;
		this.data = data;
		this.cDevCde = cDevCde;
		this.layout = layout;
		// The activity's Application must be an AndroidApplication, or this cast fails at
		// construction.
		app = (AndroidApplication) activity.getApplication();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_car_details, parent, false);
			holder = new ViewHolder();
			holder.userName = (TextView) convertView.findViewById(R.id.account);
			holder.nickName = (TextView) convertView.findViewById(R.id.name);
			holder.unbound = (Button) convertView.findViewById(R.id.unbound);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CarUserInfo info = data.get(position);

		// The same role test decides in onClick whether the unbind is of oneself.
		if (info.getCRole().getValue().equals("1")) {
			holder.userName.setText(info.getCUserId() + "(管理员)");
		} else {
			holder.userName.setText(info.getCUserId());
		}

		// The button's tag carries the row's CarUserInfo for the shared onClick and is replaced on
		// every bind.
		holder.unbound.setOnClickListener(this);
		holder.unbound.setTag(info);
		holder.nickName.setText(info.getCCnm());

		return convertView;
	}

	private class ViewHolder {
		private TextView userName;
		private TextView nickName;
		private Button unbound;
	}

	/**
	 * 解绑车辆用户；解绑自己时按账户剩余车辆决定关闭界面或回到首页，解绑其它用户时刷新列表
	 *
	 * @param account 要解绑的用户账号
	 * @param unbindHimself 是否解绑自己
	 */
	private void unbindCar(final String account, final boolean unbindHimself) {
		// The task runs with (account, cDevCde), so strings[0] is the user and strings[1] the
		// device. When unbinding oneself, a getCarUserInfo call for the current account also runs
		// in the background. It finishes before the roles are checked on the main thread.
		new ApiInvocationTask<String, Void>(activity) {
			@Override
			protected Void doInBackgroundInternal(String... strings) {
				app.getService(CarManageService.class).unbindCar(strings[0], strings[1]);
				if (unbindHimself) {
					app.getService(CarManageService.class).getCarUserInfo(cDevCde, app.getService(AccountService.class).getAccountNumSmartly());
				}
				return null;
			}

			@Override
			protected void onInvocationFailed(String errorCode, String errorMsg) {
				super.onInvocationFailed(errorCode, errorMsg);
				// On failure only a toast with the server's message is shown; the list is left as
				// it was.
				Toast.makeText(activity, activity.getString(R.string.unbind_car_error_format, errorMsg), Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onPostExecuteInternal(Void aVoid) {
				super.onPostExecuteInternal(aVoid);
				Toast.makeText(activity, R.string.unbound_ok, Toast.LENGTH_SHORT).show();
				// Self-unbind outcome: with no cars left, or neither Admin nor Owner role, go back
				// to the main activity. If the account is still Admin or Owner, just finish this
				// screen.
				if (unbindHimself) {
					// 判断这个账号是否还绑有车
					Account account = app.getService(AccountService.class).currentUser();
					Map<Device, Account.Role> cars = account.getRoles();
					if (cars == null || cars.isEmpty()) {
						// 若cars为null或者cars.isEmpty()
						AndroidApplication.backToMainActivity(activity, false, false);
					} else {
						// 仍是管理员或拥有者时关闭当前界面，否则回到首页
						if (account.hasRole(Account.Role.Admin) || account.hasRole(Account.Role.Owner)) {
							activity.finish();
						} else {
							AndroidApplication.backToMainActivity(activity, false, false);
						}
					}
				} else {
					// 解绑其它用户， 解绑完后要刷新列表
					reset();
				}
			}
		}.execute(account, cDevCde);
	}

	/**
	 * 重新加载车辆用户列表
	 */
	public void reset() {
		new ApiInvocationTask<String, List<CarUserInfo>>(activity) {
			@SuppressLint("SimpleDateFormat")
			@Override
			protected List<CarUserInfo> doInBackgroundInternal(String... strings) {
				// Any ApiInvocationException is swallowed and yields null.
				List<CarUserInfo> list = null;
				try {
					list = app.getService(CarManageService.class).getCarUserInfo(strings[0], null);
				} catch (ApiInvocationException e) {
				}
				return list;
			}

			@Override
			protected void onPostExecuteInternal(List<CarUserInfo> lists) {
				// Null finishes the activity and a non-empty list replaces the data. An empty list
				// hides the container but leaves the old data in place.
				if (lists == null) {
					// 未取到车辆用户信息时关闭当前界面
					activity.finish();
				} else if (lists != null && lists.size() > 0) {
					data = lists;
					notifyDataSetChanged();
				} else {
					layout.setVisibility(View.GONE);
				}
				super.onPostExecuteInternal(lists);
			}
		}.execute(cDevCde);
	}

	@Override
	public void onClick(View v) {
		final CarUserInfo info = (CarUserInfo) v.getTag();
		// Role "1" asks for confirmation before unbinding oneself; any other role unbinds without
		// a dialog.
		if (info.getCRole().getValue().equals("1")) {
			// 解绑自己
			new CustomerDialogBuilder(activity)
					.setMessage(R.string.unbind_text)
					.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							unbindCar(info.getCUserId(), true);
						}
					})
					.setRightButton(R.string.cancel, null)
					.show();
		} else {
			// 解绑其它用户
			unbindCar(info.getCUserId(), false);
		}
	}
}
