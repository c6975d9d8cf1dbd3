/*
 * Shows an account's news list under a bottom bar of up to three menus, each of which opens a
 * popup of up to five sub-items. Tapping a sub-item opens a web page, another screen or a phone
 * call. onCreate builds the views, then starts the menu load and the first news page. The menu
 * load runs twice in a chain: the cache=true call, when it finishes, starts a cache=false call.
 * News pages load each time the list is scrolled to its top, once a page has already come back.
 * The popup's item slots carry, as their tag, the id of the menu button that opened them, and
 * onMenuItemClick reads that tag back to find the sub-menu.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.adapter.OfficialAccountAdapter;
import com.prisavel.app.car.entity.Menu;
import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.service.NewsService;
import com.prisavel.app.car.service.OfficialAccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.PermissionUtils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class OfficialAccountsActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
    
    /**
     * Static, so it can be read without an instance: it is 1 between onStart and onStop and is set
     * back to 0 in onStop and onDestroy.
     */
    public static int FRONT_STATUS = 0;

    private OfficialAccountAdapter adapter;
    private FrameLayout flWelcomeContent;
    private ListView listView;
    
    private PopupWindow popupWindow;
    
    /**
     * The array sizes fix the limits used below: five popup slots and three menu-bar buttons and
     * titles.
     */
    private TextView[] tvMenuItem = new TextView[5];
    private FrameLayout[] flMenu = new FrameLayout[3];
    private TextView[] tvMenu = new TextView[3];
    private FrameLayout[] flMenuItemContent = new FrameLayout[5];
    /**
     * Starts empty, so taps on the menu bar before the menus load fall through the size check in
     * onClick; the list is replaced as a whole when menus arrive.
     */
    private List<Menu> menuList = new ArrayList<Menu>();

    private OfficialAccountService accountService;
	private NewsService newsService;
	
	/**
	 * Page size for each news request, and also the step by which offset grows.
	 */
	private static final int length = 10;//每次预加载的条数
	/**
	 * Start index of the next page; it advances only when a request returns at least one group.
	 */
	private int offset = 0;
    /**
     * loading blocks overlapping requests from onScroll, and nextPage turns true after the first
     * non-empty page.
     */
    private boolean loading = false;
    private boolean nextPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Must run before setContentView, so it comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_accounts);

        initView();
        
        // The services are fetched before the two requests below, whose background steps use them.
        accountService = AndroidApplication.getApplication().getService(OfficialAccountService.class);
        newsService = AndroidApplication.getApplication().getService(NewsService.class);
        
        getMenuFromNetwork(true);
		queryNewsList(offset,length);
    }
    
    private void initView() {
    	findViewById(R.id.back).setOnClickListener(this);
    	flWelcomeContent = (FrameLayout) findViewById(R.id.no_news_content);
		listView = (ListView) findViewById(R.id.list);
		adapter = new OfficialAccountAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		initPopupView();
    }
    
    private void initPopupView() {
    	View menu = LayoutInflater.from(this).inflate(R.layout.popup_official_account, null, false);
    	// The third argument makes the popup focusable. The transparent background set next lets
    	// outside touches dismiss it.
    	popupWindow = new PopupWindow(menu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    	popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setTouchable(true);
    	popupWindow.setAnimationStyle(R.style.official_account_popup_anim_style);
    	
    	// Slot views come from the inflated popup view, while the menu buttons and titles below
    	// come from the activity's own layout.
    	flMenuItemContent[0] = (FrameLayout) menu.findViewById(R.id.item_content_1);
    	flMenuItemContent[1] = (FrameLayout) menu.findViewById(R.id.item_content_2);
    	flMenuItemContent[2] = (FrameLayout) menu.findViewById(R.id.item_content_3);
    	flMenuItemContent[3] = (FrameLayout) menu.findViewById(R.id.item_content_4);
    	flMenuItemContent[4] = (FrameLayout) menu.findViewById(R.id.item_content_5);
    	tvMenuItem[0] = (TextView) menu.findViewById(R.id.item_1);
    	tvMenuItem[1] = (TextView) menu.findViewById(R.id.item_2);
    	tvMenuItem[2] = (TextView) menu.findViewById(R.id.item_3);
    	tvMenuItem[3] = (TextView) menu.findViewById(R.id.item_4);
    	tvMenuItem[4] = (TextView) menu.findViewById(R.id.item_5);
    	flMenu[0] = (FrameLayout) findViewById(R.id.menu_1);
    	flMenu[1] = (FrameLayout) findViewById(R.id.menu_2);
    	flMenu[2] = (FrameLayout) findViewById(R.id.menu_3);
    	tvMenu[0] = (TextView) findViewById(R.id.menu_title_1);
    	tvMenu[1] = (TextView) findViewById(R.id.menu_title_2);
    	tvMenu[2] = (TextView) findViewById(R.id.menu_title_3);
    	for (FrameLayout fl : flMenu) {
    		fl.setOnClickListener(this);
    	}
    	for (FrameLayout f : flMenuItemContent) {
			f.setOnClickListener(this);
		}
    }
    
    /**
     * Acts as a toggle: when the popup is already showing, any menu tap only dismisses it, even a
     * tap on a different menu. A null or empty sub-menu list shows nothing.
     */
    private void showPopupWindow(View v, List<Menu> menuItems) {
    	if (popupWindow.isShowing()) {
    		popupWindow.dismiss();
		} else if (menuItems != null && menuItems.size() != 0) {
			initPopupWindowStatus(v.getId(),menuItems.size());
			// Only the first five sub-menus get a slot; any beyond that are not shown.
			for (int i = 0; i < 5 && i < menuItems.size(); i++) {
				tvMenuItem[i].setText(menuItems.get(i).getmName());
			}
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			
			View menu = popupWindow.getContentView();
			// Passing 0 for both specs asks for an unspecified size, which gives the popup's
			// natural size before it has been laid out.
			menu.measure(0, 0);
			int popH = menu.getMeasuredHeight();
			int popW = menu.getMeasuredWidth();
			// Centres the popup over the button and lifts it so that its bottom overlaps the
			// button by 10dp. For example, a button at x=100 and 200 wide with a popup 160 wide
			// gives x=100+100-80=120. A button top at 1800 with popH=300 at density 3 gives
			// y=1800-300+30=1530.
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2 - popW / 2, location[1] - popH + dip2px(this, 10));
		}
    }
    
	/**
	 * Tags every slot with the clicking menu's view id, which onMenuItemClick uses to pick the
	 * sub-menu. It then shows only the first menuNum slots: with menuNum=2, slots 0 and 1 are
	 * visible and 2 to 4 are gone.
	 */
	private void initPopupWindowStatus(int menuType,int menuNum) {
		for (FrameLayout f : flMenuItemContent) {
			f.setTag(menuType);
		}
		for (int i = 0; i < 5; i++) {
			if (i < menuNum) {
				flMenuItemContent[i].setVisibility(View.VISIBLE);
			} else {
				flMenuItemContent[i].setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// Each click sets at most one of these two indexes; the back button sets neither.
		int menuItemPosition = -1;
		int menuPosition = -1;
	    switch (v.getId()) {
            case R.id.back:
            	finish();
                break;
            case R.id.menu_1:
            	menuPosition = 0;
            	break;
            case R.id.menu_2:
            	menuPosition = 1;
            	break;
            case R.id.menu_3:
            	menuPosition = 2;
            	break;
            case R.id.item_content_1:
            	menuItemPosition = 0;
            	break;
            case R.id.item_content_2:
            	menuItemPosition = 1;
            	break;
            case R.id.item_content_3:
            	menuItemPosition = 2;
            	break;
            case R.id.item_content_4:
            	menuItemPosition = 3;
            	break;
            case R.id.item_content_5:
            	menuItemPosition = 4;
            	break;
            default:
                break;
        }
	    // A menu index is only used when menuList already has that many entries.
	    if (menuPosition > -1 && menuList != null && menuList.size() > menuPosition) {
			showPopupWindow(v, menuList.get(menuPosition).getmSubMenus());
		} else if (menuItemPosition > -1) {
			onMenuItemClick(v,menuItemPosition);
		}
	}
	
	/**
	 * Turns the tagged menu id and the slot index into a sub-menu, then dispatches on its content
	 * code from 1 to 8. An unknown code opens nothing but still dismisses the popup, while a null
	 * code leaves the popup open.
	 */
	private void onMenuItemClick(View v,int position) {
		int menuPosition = -1;
		Menu menu = null;
		// The tag is always set by initPopupWindowStatus before the popup is shown, and the slots
		// can only be tapped while it is visible.
		switch ((Integer)v.getTag()) {
	        case R.id.menu_1:
	        	menuPosition = 0;
	        	break;
	        case R.id.menu_2:
	        	menuPosition = 1;
	        	break;
	        case R.id.menu_3:
	        	menuPosition = 2;
	        	break;
	        default:
	            break;
        }
		if (menuPosition > -1) {
			menu = menuList.get(menuPosition).getmSubMenus().get(position);
		}
		if (menu != null && menu.getmContent() != null) {
			switch (menu.getmContent()) {
			case 1:
				gotoWeb(this, -1, menu.getmName(), menu.getmUrl(), -1);
				break;
			case 2:
				startActivity(new Intent(this, ServiceNetActivity.class));
				break;
			case 3:
				startActivity(new Intent(this, ServiceListActivity.class));;
				break;
			case 4:
				// A true result skips the call for this tap, so the user has to tap the item again
				// after granting the permission.
				if (PermissionUtils.requestLackedPermissions(this, Manifest.permission.CALL_PHONE)) {
					break;
				}
				Intent call = new Intent(Intent.ACTION_CALL);
				call.setData(Uri.parse("tel:95098"));
				startActivity(call);
				break;
			case 5:
				// The title argument is null, so the string resource id is used as the title.
				gotoCordovaWeb(this, R.string.main_0, null, Const.getShopUrl(), 1);
				break;
			case 6:
				startActivity(new Intent(this, AccountCenterActivity2.class));
				break;
			case 7:
				ServiceCenterActivity.startActivityAfterCheckLogin(this);
				break;
			case 8:
				startActivity(new Intent(this, ServiceListActivity.class));
				break;
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
	    // Back closes an open popup first and only otherwise goes to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow.isShowing()) {
	        popupWindow.dismiss();
	        flag = true;
	    } else {
	    	flag = super.onKeyDown(keyCode, event);
	    }
	    return flag;
	}
	
	// 获取公众号菜单
	private void getMenuFromNetwork(final boolean cache) {
		// On the cache=true run, the post-execute step starts a second run with cache=false, even
		// when the first result is null. The menu titles are therefore filled from the first
		// result and then overwritten by the second.
		new ApiInvocationTask<Void, List<Menu>>(this) {

			@Override
			protected List<Menu> doInBackgroundInternal(Void... params) {
				return accountService.getMenuFromNetwork(cache);
			}

			@Override
			protected void onPostExecuteInternal(List<Menu> map) {
				if (cache) {
	        		getMenuFromNetwork(false);
	        	}
				super.onPostExecuteInternal(map);
				if (map != null) {
					menuList = map;
					// At most three titles are set. menuList keeps every entry, but onClick only
					// reaches indexes 0 to 2.
					for (int i = 0; i < map.size() && i < 3; i++) {
						tvMenu[i].setText(map.get(i).getmName());
					}
				}
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
			}
			
		}.disableLoadingView(false).execute();
	}
	
	/**
	 * A non-null title string wins over titleId, and titleId=-1 means no title; both go under the
	 * same extra key, as a String or an int. A negative requestCode starts the page without
	 * expecting a result.
	 */
	public static void gotoWeb(Activity from, int titleId, String title,
			String url, int requestCode) {
		Intent it;
        it = new Intent(from, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, url);
        if (title != null) {
            it.putExtra(WebActivity.TITLE_INTRESID, title);
        } else if (titleId != -1) {
            it.putExtra(WebActivity.TITLE_INTRESID, titleId);
        }
        if (requestCode < 0) {
            from.startActivity(it);
        } else {
            from.startActivityForResult(it, requestCode);
        }
    }
	
	/**
	 * Same rules as gotoWeb, but it targets CordovaWebActivity and its extra keys.
	 */
	public static void gotoCordovaWeb(Activity from, int titleId, String title,
			String url, int requestCode) {
		Intent it;
        it = new Intent(from, CordovaWebActivity.class);
        it.putExtra(CordovaWebActivity.WEB_URL, url);
        if (title != null) {
            it.putExtra(CordovaWebActivity.TITLE_INTRESID, title);
        } else if (titleId != -1) {
            it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
        }
        if (requestCode < 0) {
            from.startActivity(it);
        } else {
            from.startActivityForResult(it, requestCode);
        }
    }
	
	private void queryNewsList(final int mOffset,final int mLength) {
    	this.loading = true;
    	// The first visible row is captured before loading, so the selection can be restored
    	// relative to it once the new groups arrive.
    	final int position = listView.getFirstVisiblePosition();
		new ApiInvocationTask<Void, List<List<News>>>(this) {

			@Override
			protected List<List<News>> doInBackgroundInternal(Void... params) {
				List<List<News>> list = newsService.queryNewsList(mOffset,mLength);
				List<List<News>> change = null;
				if (list!=null&&list.size()>0){
				    change = new ArrayList<List<News>>();
					// Reverses the order of the returned groups. A null or empty list becomes
					// null, so post-execute handles both cases the same way.
					for (int i=list.size()-1;i>-1;i--){
						change.add(list.get(i));
					}
				}
				return change;
			}

			@Override
			protected void onPostExecuteInternal(List<List<News>> result) {
				// Cleared before the result check, so an empty or failed page does not block later
				// loads.
				loading = false;
				super.onPostExecuteInternal(result);
				if (result != null && result.size() > 0 ) {
					nextPage = true;
					// The field length is added, not mLength; every call shown passes length, so
					// the two match.
					offset += length;
					// Offset 0 replaces the adapter's list and any later offset adds to it. The
					// selection then moves to result.size()+position: ten new groups with row 0
					// visible select row 10.
					if (mOffset == 0){
						adapter.setNewsList(result);
					}else{
						adapter.addNewsList(result);
					}
					adapter.notifyDataSetChanged();
					listView.setSelection(result.size()+position);
				}
				// The empty-content view shows whenever the adapter holds no news, including after
				// the first load fails.
				if (adapter.getNewsList().size() > 0) {
					flWelcomeContent.setVisibility(View.GONE);
				} else {
					flWelcomeContent.setVisibility(View.VISIBLE);
				}
			}
			
		}.disableLoadingView(false).execute();
	}
    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onScroll fires repeatedly while the top row is visible, and the loading flag keeps this
		// to one request at a time.
		if (!loading && nextPage ) {
            if(firstVisibleItem == 0) {
            	queryNewsList(offset, length);
    		}
        }
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	 public static int dip2px(Context context, float dpValue) {
			  // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75
			  // gives 27.5+0.5=28.
			  final float scale = context.getResources().getDisplayMetrics().density;
			  return (int) (dpValue *scale + 0.5f);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FRONT_STATUS = 1;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FRONT_STATUS = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FRONT_STATUS = 0;
	}
    
}
