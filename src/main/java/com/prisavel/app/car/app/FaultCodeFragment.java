/*
 * Builds a diagnosis result screen from stored fault records and lets the user buy recommended
 * spare parts from it. On creation, each stored fault-info row's spn/fmi pair is looked up in the
 * fault table, and each match becomes a numbered row. A row that names a recommended part can be
 * clicked to open item search, and the ids returned from that search are kept per part. The buy
 * button then sends those ids to the cart in the background. The shared state is held in keys, vhs
 * and ids: createRowItem fills keys and vhs, onActivityResult fills ids, and the buy button reads
 * ids and resets it.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.dao.FaultDao;
import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.dao.impl.FaultDaoImpl;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.Fault;
import com.prisavel.app.car.entity.FaultInfo;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FaultCodeFragment extends Fragment {

	private View view;
	private Activity activity;
	private AndroidApplication app;
	private ProductService productService;
	private AccountService accountService;
	private LinearLayout table;
	private Button btn;
	/**
	 * Recommended part strings, in row order, one entry for each row that has a non-empty part;
	 * duplicates are added without a check.
	 */
	private List<String> keys;
	/**
	 * Maps a part string to the List<String> of goods ids chosen in item search; the values are
	 * always lists although the map is typed as Object.
	 */
	private HashMap<String, Object> ids;
	/**
	 * Maps a part string to its row's ViewHolder; when two rows share a part string, the later row
	 * replaces the earlier one, so only that row's badge is updated.
	 */
	private HashMap<String, Object> vhs;

	public static String DISGNOSEID = "disgnose_id";

	private FaultDao faultDao;
	private FaultInfoDao faultInfoDao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frag_disgonse_result, container, false);
		activity = getActivity();
		app = (AndroidApplication) activity.getApplication();
		productService = app.getService(ProductService.class);
		accountService = app.getService(AccountService.class);
		productService = app.getService(ProductService.class);
		faultInfoDao = new FaultInfoDaoImpl("fault_info");
		faultDao = new FaultDaoImpl("fault");

		table = (LinearLayout) view.findViewById(R.id.dr_table);
		keys = new ArrayList<String>();
		ids = new HashMap<String, Object>();
		vhs = new HashMap<String, Object>();
		
		
		
		TextView health = (TextView) view.findViewById(R.id.dr_health_status);
		TextView fault = (TextView) view.findViewById(R.id.dr_fault_status);
		TextView monitor = (TextView) view.findViewById(R.id.dr_monitor_status);
		TextView fault_danger = (TextView) view.findViewById(R.id.dr_fault_status_danger);
		
		btn = (Button) view.findViewById(R.id.dr_btn);
		// The buy button stays disabled until an item search returns ids for at least one part.
		btn.setEnabled(false);
		
		// Each fault-info row may match zero or more faults, and all matches are joined in order;
		// for example, two fault-info rows matching 1 and 2 faults give three rows numbered 1 to
		// 3.
		List<Fault> result = new ArrayList<Fault>();
		List<FaultInfo> faultList = faultInfoDao.getAll(DataBaseHelperUtil.getReadableDatabase());
		for (FaultInfo faultInfo : faultList) {
			List<Fault> items = faultDao.getFaultInfo(DataBaseHelperUtil.getReadableDatabase(), faultInfo.getSpn(), faultInfo.getFmi());
			if (items != null && items.size() > 0) {
				result.addAll(items);
			}
		}

		if (result != null) {
			
			// The health and monitor statuses always get this same fixed text; only the fault
			// status changes, and only when faults were found.
			String status = "正常";
			health.setText(status);
			
			status = "正常";
			if (result.size() > 0) {
				fault_danger.setVisibility(View.VISIBLE);
				// The danger line shows the total number of matched faults, not the number of
				// fault-info rows.
				fault_danger.setText(String.format(getResources().getString(R.string.fault_danger), result.size()));
				status = "异常";
				fault.setTextColor(getResources().getColor(R.color.brown));
				int curIndex = 1;
				for (Fault f : result) {
					createRowItem(f, curIndex, true);
					curIndex++;
				}
				
			}
			fault.setText(status);
			
			status = "正常";
			monitor.setText(status);
		}

		// Buy button: runs the cart calls off the UI thread with the current ids map as the only
		// parameter.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApiInvocationTask<Object, Integer>(activity) {

					@Override
					protected Integer doInBackgroundInternal(Object... params) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> items = (HashMap<String, Object>) params[0];
						Iterator<Map.Entry<String, Object>> iter = items.entrySet().iterator();
						Boolean frag = false;
						while (iter.hasNext()) {
							Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
							@SuppressWarnings("unchecked")
							List<String> val = (List<String>) entry.getValue();
							if (val != null && val.size() > 0) {
								for (String goodsId : val) {
									int errCode = productService.joinCar(goodsId,accountService.getSessionIdOfCurrentUser(), "1", "0");
									if (errCode != 200) {
										return errCode;
									}
									frag = true;
								}
							}
						}
						return frag ? 200 : 0;
					}

					@Override
					protected void onPostExecuteInternal(Integer data) {
						// On success, ids is cleared and every row badge goes back to the empty
						// state, but keys and vhs are kept so later searches still map back to the
						// same rows.
						if (data == 200) {
							Toast.makeText(activity, R.string.join_car_ok,Toast.LENGTH_SHORT).show();
							ids.clear();
							Iterator<Map.Entry<String, Object>> iter = vhs.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
								ViewHolder val = (ViewHolder) entry.getValue();
								val.num.setText("");
								val.goods.setVisibility(View.GONE);
								val.rGoods.setVisibility(View.VISIBLE);
							}
							// need to check user has login; otherwise, go to
							// login
							if (accountService.currentUser() == null) {
								startActivity(new Intent(activity,LoginActivity.class));
							} else {
								// The button is greyed out again because ids is now empty; a new
								// search result is needed to enable it.
								btn.setEnabled(false);
								Drawable btnDrawable = getResources().getDrawable(R.drawable.s_codegrey);
								btn.setBackgroundDrawable(btnDrawable);
								CordovaWebActivity.openWeb(activity,Const.getCartUrl());
							}
						} else if (data == 2618) {
							Toast.makeText(activity, "库存不足，加入购物车失败",Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, R.string.join_car_fail,Toast.LENGTH_SHORT).show();
						}
					}

				}.disableLoadingView(false).execute(ids);
			}
		});

		view.findViewById(R.id.dr_btn2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(activity,
								ServiceSearchingBaiduActivity.class));
					}
				});

		return view;
	}

	/**
	 * Inflates one fault row and appends it to the table; curIndex is the shown row number and
	 * starts at 1.
	 */
	private void createRowItem(final Fault detail, int curIndex, Boolean flag) {
		final View r = LayoutInflater.from(activity).inflate(R.layout.item_fault, null, false);
		((TextView) r.findViewById(R.id.fault_no)).setText("" + curIndex);
		((TextView) r.findViewById(R.id.dsr_code)).setText(detail.getFaultCode());
		((TextView) r.findViewById(R.id.dsr_code)).setMovementMethod(ScrollingMovementMethod.getInstance());
		
		RelativeLayout goodsLayout = (RelativeLayout) r.findViewById(R.id.dsr_goods);
		TextView desc = (TextView) r.findViewById(R.id.dsr_desc);
		desc.setText(detail.getFaultDesc());
		desc.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		TextView reason = (TextView) r.findViewById(R.id.dsr_reason);
		reason.setText(detail.getFaultReason());
		reason.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		TextView solve = (TextView) r.findViewById(R.id.dsr_solve);
		solve.setText(String.format(getResources().getString(R.string.solve_method), detail.getRepairAdvise()));
		solve.setMovementMethod(ScrollingMovementMethod.getInstance());

		// If the part text is null, the goods area keeps its layout default; if it is empty, the
		// area is hidden and the row is not registered in keys or vhs.
		if (flag && detail.getSpareParts() != null) {
			final String recomGood = detail.getSpareParts();
			if (TextUtils.isEmpty(recomGood)) {
				goodsLayout.setVisibility(View.GONE);
			} else {
				goodsLayout.setVisibility(View.VISIBLE);
				((TextView) r.findViewById(R.id.dsr_tip)).setText(getString(R.string.recommend_buy) + recomGood);
				r.findViewById(R.id.dsr_tip);
				ViewHolder vh = new ViewHolder();
				vh.rGoods = (TextView) r.findViewById(R.id.dsr_check);
				vh.goods = (LinearLayout) r.findViewById(R.id.goods);
				vh.num = (TextView) r.findViewById(R.id.num);
				keys.add(recomGood);
				vhs.put(recomGood, vh);
				// Clicking opens item search with the part as keyword and bundles any ids already
				// chosen for that part under the part string as the key. Request code 100 is what
				// onActivityResult checks for.
				r.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,ItemSearchactivity.class);
						intent.putExtra("keyword", recomGood);
						ItemID item = new ItemID();
						List<String> list = new ArrayList<String>();
						list = (List<String>) ids.get(recomGood);
						if (list != null && list.size() > 0) {
							item.setItemId(list);
							Bundle mBundle = new Bundle();
							mBundle.putSerializable(recomGood, item);
							intent.putExtras(mBundle);
						}
						startActivityForResult(intent, 100);
					}
				});
			}
		}
		table.addView(r);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Boolean frag = true;
		// Item search returns the selected item ids, keyed by recommended part
		if (requestCode == 100 && resultCode == 20) {
			// There are three cases per part: new ids replace the stored list and their count is
			// shown; no entry but earlier ids keeps those ids and shows their count; otherwise the
			// part is dropped from ids and its badge reset. For example, with parts A and B, a
			// result holding two ids for A and nothing for B (and no ids stored for B) shows 2 on
			// A, resets B and enables the button.
			for (String keyword : keys) {
				ItemID item = (ItemID) data.getSerializableExtra(keyword);
				@SuppressWarnings("unchecked")
				List<String> datas = (List<String>) ids.get(keyword);
				if (item != null && item.getItemId() != null
						&& item.getItemId().size() > 0) {
					ids.put(keyword, item.getItemId());
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
						vh.rGoods.setVisibility(View.GONE);
						vh.goods.setVisibility(View.VISIBLE);
						vh.num.setText(item.getItemId().size() + "");
					}
					frag = false;
				} else if (item == null && datas != null && datas.size() > 0) {
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
						vh.rGoods.setVisibility(View.GONE);
						vh.goods.setVisibility(View.VISIBLE);
						vh.num.setText(datas.size() + "");
					}
					frag = false;
				} else {
					ids.remove(keyword);
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
						vh.num.setText("");
						vh.goods.setVisibility(View.GONE);
						vh.rGoods.setVisibility(View.VISIBLE);
					}
				}
			}
			// frag is still true only when no part has any ids, so the button is disabled and
			// grey; otherwise it is enabled and blue.
			if (frag) {
				btn.setEnabled(false);
				Drawable btnDrawable = getResources().getDrawable(R.drawable.s_codegrey);
				btn.setBackgroundDrawable(btnDrawable);
			} else {
				btn.setEnabled(true);
				Drawable btnDrawable = getResources().getDrawable(R.drawable.s_blue);
				btn.setBackgroundDrawable(btnDrawable);
			}
		}
	}

	/**
	 * Opens the web activity with the given url and title resource id, and asks for a result under
	 * the caller's request code.
	 */
	public void gotoWeb(int titleId, String url, int requestCode) {
		Intent it = new Intent(activity,CordovaWebActivity.class);
		it.putExtra(CordovaWebActivity.WEB_URL, url);
		it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
		startActivityForResult(it, requestCode);
	}

	/**
	 * Row widgets toggled by selection state: num shows how many ids were chosen, goods is shown
	 * when there are ids, and rGoods is shown when there are none.
	 */
	private class ViewHolder {
		private TextView num;
		private TextView rGoods;
		private LinearLayout goods;
	}

}
