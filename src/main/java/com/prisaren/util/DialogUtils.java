/*
 * Builds the app's modal dialogs on CustomerDialogBuilder: a single-field text editor, a pick-one
 * list, a mileage-and-dates setup form and a one-button warning. Each method inflates its layout,
 * wires listeners that capture the views as final locals, and then calls show. Results reach the
 * caller only through the TextView, OnItemClickListener or OnInitOkListener it passes in. Where
 * both buttons appear, the left one confirms and the right one cancels.
 */
package com.prisaren.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DialogUtils {

	/**
	 * Items passed to showSimpleSelectList must implement this, because the list adapter casts
	 * each item and displays the string that get returns.
	 */
	public interface SimpleSelect {

		String get();
	}

	/**
	 * 通过对话框修改文本值
	 * 
	 * @param context
	 * @param val
	 *            编辑框的已有值
	 * @param message
	 *            提示信息
	 * @param textView
	 *            修改值显示在该TextView上
	 * @param inputType
	 *            编辑框输入内容类型
	 * @param maxLength
	 *            限定长度
	 * @param forceUpper
	 *            为true时输入的小写字母会转为大写
	 */
	public static void showModifyDialog(final Activity context,
			String val, String message, final TextView textView, int inputType,
			int maxLength, boolean forceUpper) {
		final CustomerDialogBuilder dialog = new CustomerDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.layout_single_edit_text, null,
				false);
		final EditText body = (EditText) layout.findViewById(R.id.dialog_edit);
		// With forceUpper, each edit whose last character is an ASCII lowercase letter schedules
		// an uppercase rewrite 300 ms later. The rewrite fires the watcher again, but the last
		// character is then uppercase, so it does not loop.
		if (forceUpper) {
			body.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// An empty field makes substring(-1, 0) throw, and the catch absorbs it, so
					// deleting all the text is harmless.
					try {
						final String temp = s.toString();
						String substring = temp.substring(temp.length() - 1,
								temp.length());
						char[] charArray = substring.toCharArray();
						int charAt = charArray[0];
						// 最后输入的是小写字母('a'..'z')时延迟转为大写
						if (charAt >= 97 && charAt <= 122) {
							// The Handler is created on the thread running the watcher, which is
							// the UI thread, so the rewrite runs there. setSelection moves the
							// caret back to the end, because setText places it at the start.
							new Handler().postDelayed(new Runnable() {
								@SuppressLint("DefaultLocale")
								@Override
								public void run() {
									body.setText(body.getText().toString().toUpperCase());
									body.setSelection(body.getText().length());
								}
							}, 300);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// A value of -1 keeps the input type set by the layout, and a maxLength of zero or less
		// adds no length filter.
		if (inputType != -1) {
			body.setInputType(inputType);
		}
		if (maxLength > 0) {
			body.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxLength) });
		}
		body.setText(val);
		body.setHint(message);
		// val must be non-null, because its length is used to place the caret after the existing
		// text.
		body.setSelection(val.length());
		dialog.setContentView(layout)
				.setTitle(R.string.modify)
				.setRightButton(R.string.cancel, null)
				.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only confirm copies the edited text to textView; cancel leaves textView
						// unchanged.
						dialog.dismiss();
						textView.setText(body.getText().toString());
					}
				}).show();
	}

	/**
	 * 显示简单的选择列表
	 * 
	 * @param context
	 * @param values
	 * @param itemClickListener
	 */
	public static void showSimpleSelectList(final Activity context,
			final Object[] values, final AdapterView.OnItemClickListener itemClickListener) {
		final CustomerDialogBuilder builder = new CustomerDialogBuilder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.layout_dialog_select_list,
				builder.getBodyContainer(), false);
		ListView list = (ListView) dialogView.findViewById(R.id.list);
		// The wrapper dismisses the dialog before forwarding the click, so the caller's listener
		// gets the same parent, view, position and id but does not need to close anything.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				builder.dismiss();
				itemClickListener.onItemClick(parent, view, position, id);
			}
		});
		list.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a new row is inflated only when convertView is null, and its
				// TextHolder is kept in the tag so later calls skip findViewById.
				TextHolder holder = null;
				if (null == convertView) {
					holder = new TextHolder();
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_single_text_view, parent, false);
					holder.text = (TextView) convertView
							.findViewById(R.id.single_text);
					convertView.setTag(holder);
				} else {
					holder = (TextHolder) convertView.getTag();
				}
				holder.value = (SimpleSelect) getItem(position);
				holder.text.setText(((SimpleSelect) getItem(position)).get());
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return values == null ? null : values[position];
			}

			@Override
			public int getCount() {
				// A null values array gives an empty list instead of failing.
				return values == null ? 0 : values.length;
			}
		});
		builder.setContentView(dialogView)
				.setTitle(R.string.please_select).disableLeftButton()
				.setRightButton(R.string.cancel, null).show();
	}

	/**
	 * View holder for one list row; value keeps the item last bound to that row.
	 */
	public static class TextHolder {
		public TextView text;
		public SimpleSelect value;
	}

	public static void showInitDialog(final Activity context, int totalMileage,
			int maintainedMileage, final String buyCarTime, final String lastMaintenanceTime, 
			final OnInitOkListener onInitOkListener) {
		final CustomerDialogBuilder builder = new CustomerDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.dialog_maintenance_init,
				null, false);

		final EditText etTotalMileage = (EditText) dialogView
				.findViewById(R.id.total_mileage);
		// A negative totalMileage blanks both mileage fields; maintainedMileage is shown only when
		// totalMileage is zero or more.
		if (totalMileage < 0) {
			etTotalMileage.setText("");
		} else {
			etTotalMileage.setText(String.valueOf(totalMileage));
		}
		final EditText etMaintainedMileage = (EditText) dialogView
				.findViewById(R.id.maintained_mileage);
		if (totalMileage < 0) {
			etMaintainedMileage.setText("");
		} else {
			etMaintainedMileage.setText(String.valueOf(maintainedMileage));
		}

		// One yyyy-MM-dd format parses the initial dates, formats the picked dates and renders
		// today's date for the checks on confirm.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		final TextView tvBuyCarTime = (TextView) dialogView
				.findViewById(R.id.buy_car_time);
		tvBuyCarTime.setText(buyCarTime);
		tvBuyCarTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the date given in buyCarTime when the method was called, not
				// on the text shown now. If that value is null or cannot be parsed, the picker
				// opens on today.
				Date date = new Date();
				try {
					if (buyCarTime != null) {
						date = simpleDateFormat.parse(buyCarTime);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						context, new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear is zero-based like Calendar.MONTH, so it goes to
								// calendar.set unchanged.
								calendar.set(year, monthOfYear, dayOfMonth);
								String date = simpleDateFormat.format(calendar
										.getTime());
								tvBuyCarTime.setText(date);
							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
		final TextView tvLastMaintenanceTime = (TextView) dialogView
				.findViewById(R.id.last_maintenance_time);
		tvLastMaintenanceTime.setText(lastMaintenanceTime);
		tvLastMaintenanceTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This picker works like the purchase-date picker but is seeded from
				// lastMaintenanceTime.
				Date date = new Date();
				try {
					if (lastMaintenanceTime != null) {
						date = simpleDateFormat.parse(lastMaintenanceTime);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						context, new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								calendar.set(year, monthOfYear, dayOfMonth);
								String date = simpleDateFormat.format(calendar
										.getTime());
								tvLastMaintenanceTime.setText(date);
							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		builder.setContentView(dialogView)
				.setTitle("保养初始化")
				.setRightButton("取消", null)
				.setLeftButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checks run in order and stop at the first failure with a toast: both
						// mileages present, both parse as int, maintained not above total,
						// purchase date present and not after today, and then, if a
						// last-maintenance date is set, it is neither after today nor before the
						// purchase date. builder.dismiss is reached only when every check passes.
						if (TextUtils.isEmpty(etTotalMileage.getText())) {
							Toast.makeText(context, "请填写已行驶总里程", Toast.LENGTH_SHORT)
									.show();
						} else if (TextUtils.isEmpty(etMaintainedMileage.getText())) {
							Toast.makeText(context, "请填写已保养总里程", Toast.LENGTH_SHORT)
									.show();
						} else {
							try {
								int maintainedMileage = Integer
										.valueOf(etMaintainedMileage.getText()
												.toString());
								int totalMileage = Integer
										.valueOf(etTotalMileage.getText()
												.toString());
								if (maintainedMileage > totalMileage) {
									Toast.makeText(context,
											"已保养总里程不能大于已行驶总里程", Toast.LENGTH_SHORT)
											.show();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							if (TextUtils.isEmpty(tvBuyCarTime.getText())) {
								Toast.makeText(context, "请选择购车时间", Toast.LENGTH_SHORT)
										.show();
							} else if (tvBuyCarTime.getText().toString()
									.compareTo(simpleDateFormat.format(new Date())) > 0) {
								Toast.makeText(context, "请选择正确的购车时间", Toast.LENGTH_SHORT)
								.show();
							} else {
								// The last-maintenance date is optional. When it is empty, both of
								// its checks are skipped and it reaches the listener as an empty
								// string.
								if (!TextUtils.isEmpty(tvLastMaintenanceTime
										.getText())) {
									if (tvLastMaintenanceTime.getText()
											.toString()
											.compareTo(simpleDateFormat.format(new Date())) > 0) {
										Toast.makeText(context,
												"请选择正确的上次保养时间",
												Toast.LENGTH_SHORT).show();
										return;
									} else if (tvLastMaintenanceTime.getText()
											.toString()
											.compareTo(tvBuyCarTime.getText().toString()) < 0) {
										Toast.makeText(context,
												"上次保养时间不能早于购车时间",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
								// The mileage fields are parsed again for the listener; this parse
								// cannot fail here, because the same text already passed the
								// earlier parse.
								builder.dismiss();
								
								if (onInitOkListener != null) {
									onInitOkListener.onInitOk(
											Integer.valueOf(etTotalMileage
													.getText().toString()),
											Integer.valueOf(etMaintainedMileage
													.getText().toString()),
											tvBuyCarTime.getText().toString(),
											tvLastMaintenanceTime.getText()
													.toString());
								}
							}
						}
					}
				}).show();
	}

	/**
	 * Receives the validated form: both mileages as ints and both dates as yyyy-MM-dd text.
	 */
	public interface OnInitOkListener {

		void onInitOk(int totalMileage, int maintainedMileage,
				String buyCarTime, String lastMaintenanceTime);
	}

	/**
	 * Shows the warning with a single acknowledge button that dismisses the dialog; the right
	 * button is disabled.
	 */
	public static void showWarning(final Activity context, String warning) {
		final CustomerDialogBuilder builder = new CustomerDialogBuilder(context);
		builder.setMessage(warning).setLeftButton("我知道了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.dismiss();
			}
		}).disableRightButton().show();
	}
}
