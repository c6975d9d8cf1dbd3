/*
 * Shows one diagnosis report and lets the user send goods recommended for its faults to the
 * shopping cart. onCreate reads the report id from the intent, loads the detail in an
 * ApiInvocationTask using the current account number, fills the header fields and adds one table
 * row per engine fault through createRowItem. Rows with a recommended keyword open an item search.
 * onActivityResult stores the ids picked there in ids, keyed by that keyword, and updates the row
 * and the buy button. The buy button's tag records whether anything is selected, and when it is
 * blue a second task adds every stored id to the cart.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.CarExceptionDetail;
import com.prisavel.app.car.entity.DiagnosticDetail;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DiagnoseService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class DisgnoseReportActivity extends HeaderActivity {

	/**
	 * Intent extra key under which callers pass the report id; onCreate copies it into
	 * disgnose_id.
	 */
	public static String DISGNOSEID = "disgnose_id";
	private Context context = this;
	/**
	 * Marked fields are filled by the ServiceUtil resolve call at the start of onCreate, so they
	 * may be used only after that call.
	 */
	@Resolve
	private AccountService accountService;
	@Resolve
	private DiagnoseService diagnoseService;
	private ProductService productService;
	private AndroidApplication app;
	private String disgnose_id = "";
	private LinearLayout table;
	/**
	 * Recommended-goods keywords in row order; a keyword shared by two faults appears twice, while
	 * vhs keeps only the later row's holder.
	 */
	private List<String> keys;
	/**
	 * Keyword to List<String> of chosen goods ids; an entry exists only while that keyword has a
	 * selection.
	 */
	private HashMap<String, Object> ids;
	private HashMap<String,Object> vhs;
	private Button btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disgonsereport);
		ServiceUtil.getInstance(this).resolve(this);
		setTitle(R.string.disgonse_report);
		setRightButton(R.drawable.service_list);
		Intent it = getIntent();
		if (it != null) {
			disgnose_id = it.getStringExtra(DISGNOSEID);
		}
		app = (AndroidApplication) getApplication();
		productService = app.getService(ProductService.class);
		table = (LinearLayout) findViewById(R.id.dr_table);
		keys = new ArrayList<String>();
		ids = new HashMap<String, Object>();
		vhs = new HashMap<String,Object>();
		final TextView device = (TextView) findViewById(R.id.dr_device);
		final TextView date = (TextView) findViewById(R.id.dr_disgnose_time);
		final TextView type = (TextView) findViewById(R.id.dr_disgnose_type);
		final TextView mile = (TextView) findViewById(R.id.dr_mile);
		final TextView times = (TextView) findViewById(R.id.dr_time);
		final TextView speed = (TextView) findViewById(R.id.dr_speed);
		final TextView health_status = (TextView) findViewById(R.id.dr_health_status);
		final TextView fault_status = (TextView) findViewById(R.id.dr_fault_status);
		final TextView monitor_status = (TextView) findViewById(R.id.dr_monitor_status);
		final TextView health_status_danger = (TextView) findViewById(R.id.dr_health_status_danger);
		final TextView monitor_status_danger = (TextView) findViewById(R.id.dr_monitor_status_danger);
		final TextView fault_status_danger = (TextView) findViewById(R.id.dr_fault_status_danger);
		btn = (Button) findViewById(R.id.dr_btn);
		// The tag holds the id of the drawable the button shows, so the click handler can test it
		// instead of the background; grey means nothing is selected yet.
		btn.setTag(R.drawable.s_codegrey);
		// params[0] is the account number and params[1] the report id, matching the argument order
		// of the execute call below.
		final ApiInvocationTask<String, DiagnosticDetail> task = new ApiInvocationTask<String, DiagnosticDetail>(
				this) {

			@Override
			protected DiagnosticDetail doInBackgroundInternal(String... params) {
				return diagnoseService.getDiagnosticDetail(params[0],
						params[1]);
			}

			@Override
			protected void onPostExecuteInternal(DiagnosticDetail result) {
				if (result != null) {
					device.setText(result.getDeviceId());
					// Times arrive with seconds and are shown to the minute as a "begin to end"
					// range; if either fails to parse, the date view keeps its layout text.
					SimpleDateFormat pdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						SimpleDateFormat pdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						date.setText(pdf2.format(pdf.parse(result.getBegin_time()))+" 至 "+pdf2.format(pdf.parse(result.getEnd_time())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Each known type code maps to a fixed label; any other code, including null,
					// clears the view.
					if ("R".equals(result.getDiagnose_type())) {
						type.setText("立即诊断");
					} else if ("K".equals(result.getDiagnose_type())) {
						type.setText("按行驶里程诊断");
					} else if ("T".equals(result.getDiagnose_type())) {
						type.setText("按行驶时长诊断");
					} else {
						type.setText("");
					}
					mile.setText(TextUtils.isEmpty(result.getMax_rev())?"":result.getMax_rev()+"rpm");
					// The throttle text is shown with one decimal and a percent sign, e.g. "42.06"
					// becomes "42.1%"; null or non-numeric text throws, and the view is cleared.
					try {
						float throttle = Float.parseFloat(result.getMax_throttle());
						times.setText(String.format("%.1f%%",throttle));
					}catch (Exception e) {
						e.printStackTrace();
						times.setText("");
					}
					speed.setText(String.format(getResources().getString(R.string.km_hour), result.getAvg_speed()));

					// Assumes getEnginefaults is non-null; with one or more faults the status
					// switches to the abnormal label in brown and the danger view shows the count.
					String status = "正常";
					if (result.getEnginefaults().size() > 0) {
						fault_status_danger.setVisibility(View.VISIBLE);
						fault_status_danger.setText(String.format(getResources()
								.getString(R.string.fault_danger), result
								.getEnginefaults().size()));
						status = "异常";
						fault_status.setTextColor(getResources().getColor(R.color.brown));
					}
					fault_status.setText(status);
					// Rows are numbered from 1, and flag true lets each fault with a recommended
					// keyword get a buy section.
					int curIndex = 1;
					for (CarExceptionDetail detail : result.getEnginefaults()) {
						createRowItem(detail, curIndex++, true);
					}
				}
				super.onPostExecuteInternal(result);
			}


			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(DisgnoseReportActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}

		};
		task.execute(
				accountService.currentUser().getAccountNum(), disgnose_id);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// the grey tag means no recommended goods have been selected yet
				if (R.drawable.s_codegrey == ((Integer)v.getTag()).intValue()) {
					Toast.makeText(DisgnoseReportActivity.this, "请先在推荐商品中选择需要购买的配件商品", Toast.LENGTH_SHORT).show();
				}else {
					// Adds every id stored in ids to the cart, one call per id, and returns the
					// first non-200 code at once. It returns 200 only if at least one id was added
					// and 0 if ids held none, so [a,b] both accepted gives 200, while an empty map
					// shows the failure toast.
					new ApiInvocationTask<Object, Integer>(
							DisgnoseReportActivity.this) {
						
						@Override
						protected Integer doInBackgroundInternal(Object... params) {
							HashMap<String, Object> items = (HashMap<String, Object>) params[0];
							Iterator<Map.Entry<String, Object>> iter = items.entrySet().iterator(); 
							Boolean frag = false;
							while (iter.hasNext()) { 
							    Map.Entry<String,Object> entry = iter.next(); 
							    List<String> val = (List<String>) entry.getValue(); 
							    if (val != null && val.size() > 0) {
							    	for (String goodsId : val) {
							    		final int errCode = productService.joinCar(goodsId, accountService.getSessionIdOfCurrentUser(), "1","0");
									    if (errCode != 200) {
											return errCode;
										}else {
											frag = true;
										}
									}
							    }
							} 
							return frag ? 200 : 0;
						}
						
						@Override
				        protected void onPostExecuteInternal(Integer data) {
				            // On success all selections are dropped and every row goes back to the
				            // unselected look before moving on; code 2618 has its own message and
				            // any other code the generic failure toast.
				            if (data == 200) {
				                Toast.makeText(DisgnoseReportActivity.this, R.string.join_car_ok, Toast.LENGTH_SHORT).show();
				                ids.clear();
								Iterator<Map.Entry<String, Object>> iter = vhs.entrySet().iterator(); 
								while (iter.hasNext()) { 
								    Map.Entry<String,Object> entry = iter.next(); 
								    ViewHolder val = (ViewHolder) entry.getValue(); 
								    val.num.setText("");
									val.goods.setVisibility(View.GONE);
									val.rGoods.setVisibility(View.VISIBLE);
								}
								// Without a logged-in user the login screen opens; otherwise the
								// button is greyed to match the cleared ids and the cart page
								// opens.
								if(accountService.currentUser() == null){
						    		startActivity(new Intent(DisgnoseReportActivity.this,
						    				LoginActivity.class));
								}else {
									Resources resources = getResources();
									Drawable btnDrawable = resources.getDrawable(R.drawable.s_codegrey);
									btn.setBackgroundDrawable(btnDrawable);
									btn.setTag(R.drawable.s_codegrey);
									CordovaWebActivity.openWeb(DisgnoseReportActivity.this,
											Const.getCartUrl());
								}
				            }else if(data == 2618)
				            	Toast.makeText(DisgnoseReportActivity.this, "库存不足，加入购物车失败", Toast.LENGTH_SHORT).show();
				            else {
				            	Toast.makeText(DisgnoseReportActivity.this,
								R.string.join_car_fail, Toast.LENGTH_SHORT)
								.show();
				            }
				        }
					}.disableLoadingView(false).execute(ids);
				}
				
			}

		});
		findViewById(R.id.dr_btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DisgnoseReportActivity.this,
						ServiceSearchingBaiduActivity.class));
				
			}
		});
	}
	
	/**
	 * The header's right button is set in onCreate and goes to the service handler here.
	 */
	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}

	/**
	 * Inflates one table row without a parent and fills order, code, description and reason; the
	 * advice line is set only when advice is non-empty. With flag true and a non-null keyword it
	 * shows the buy section, registers the keyword and its holder, and makes the row open the item
	 * search.
	 */
	private void createRowItem(final CarExceptionDetail detail, int curIndex, Boolean flag) {

		final View r = LayoutInflater.from(context).inflate(
				R.layout.item_dsr_table, null, false);
		((TextView) r.findViewById(R.id.dsr_order)).setText(""+curIndex);
		((TextView) r.findViewById(R.id.dsr_code)).setText(detail.getFault_code());
		((TextView) r.findViewById(R.id.dsr_code)).setMovementMethod(ScrollingMovementMethod.getInstance());
		final TextView desc = (TextView) r.findViewById(R.id.dsr_desc);
		desc.setText(detail.getFault_desc());
		desc.setMovementMethod(ScrollingMovementMethod.getInstance());
		final TextView reason = (TextView) r.findViewById(R.id.dsr_reason);
		reason.setText(detail.getFault_reason());
		reason.setMovementMethod(ScrollingMovementMethod.getInstance());
		final TextView solve = (TextView) r.findViewById(R.id.dsr_solve);
		if(!TextUtils.isEmpty(detail.getDeal_advise())){
			solve.setText(String.format(
					getResources().getString(R.string.solve_method), detail.getDeal_advise()));
			solve.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		if (flag && detail.getRecomGood() != null) {
			final String recomGood = detail.getRecomGood();
			r.findViewById(R.id.dsr_buy).setVisibility(View.VISIBLE);
			((TextView)r.findViewById(R.id.dsr_tip)).setText(getString(R.string.recommend_buy) +recomGood);
			r.findViewById(R.id.dsr_tip);
			final ViewHolder vh = new ViewHolder();
			vh.rGoods = (TextView)r.findViewById(R.id.dsr_check);
			vh.goods = (LinearLayout)r.findViewById(R.id.goods);
			vh.num = (TextView)r.findViewById(R.id.num);
			keys.add(recomGood);
			vhs.put(recomGood, vh);
			r.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(DisgnoseReportActivity.this, ItemSearchactivity.class);
					intent.putExtra("keyword", recomGood);
					
					// Any ids already chosen for this keyword are passed in a bundle under the
					// keyword itself, so the search can show them as selected; request code 100 is
					// what onActivityResult checks for.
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
		table.addView(r);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ItemID item;
		// Stays true only when no keyword ends with a selection. E.g. keys [A, B] with A returned
		// holding two ids and B absent with nothing stored: A shows 2, B is removed and reset, and
		// frag becomes false, so the button turns blue.
		Boolean frag = true;
		// Only request code 100 (the row click) with result code 20 updates selections; for each
		// keyword a non-empty returned list replaces the stored one, a keyword absent from the
		// result keeps an earlier selection, and otherwise it is dropped from ids and its row reset.
		if(requestCode == 100 && resultCode == 20){
			for (String keyword : keys) {
				item = (ItemID) data.getSerializableExtra(keyword);
				List<String> datas = (List<String>) ids.get(keyword);
				if(item != null && item.getItemId() != null && item.getItemId().size() > 0){
					ids.put(keyword, item.getItemId());
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
						vh.rGoods.setVisibility(View.GONE);
						vh.goods.setVisibility(View.VISIBLE);
						vh.num.setText(""+item.getItemId().size());
					}
					frag = false;
				}
				else{
					if (item == null && datas != null && datas.size() > 0) {
						ViewHolder vh = (ViewHolder) vhs.get(keyword);
						if (vh != null) {
							vh.rGoods.setVisibility(View.GONE);
							vh.goods.setVisibility(View.VISIBLE);
							vh.num.setText(""+datas.size());
						}
						frag = false;
					}
					else{
						ids.remove(keyword);
						ViewHolder vh = (ViewHolder) vhs.get(keyword);
						if (vh != null) {
							vh.num.setText("");
							vh.goods.setVisibility(View.GONE);
							vh.rGoods.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// The tag is set with the background so the buy click handler sees the same state the
			// user does.
			if (frag) {
				Resources resources = getResources();
				Drawable btnDrawable = resources.getDrawable(R.drawable.s_codegrey);
				btn.setBackgroundDrawable(btnDrawable);
				btn.setTag(R.drawable.s_codegrey);
			}else {
				Resources resources = getResources();
				Drawable btnDrawable = resources.getDrawable(R.drawable.s_blue);
				btn.setBackgroundDrawable(btnDrawable);
				btn.setTag(R.drawable.s_blue);
			}
		}
		
	}
	
	/**
	 * Per-row views: rGoods is shown while nothing is selected, and goods with its num count while
	 * ids exist for the row's keyword.
	 */
	private static class ViewHolder {
		
		private TextView rGoods, num;
		private LinearLayout goods;
	}
}
