/*
 * Shows the live status of a connected OBD location terminal in a list, and periodically fetches
 * the install check result for the same terminal name. A handler runs two self-rescheduling loops.
 * One requests terminal status every second until a reply arrives, then every five seconds. The
 * other fetches install info every ten seconds. Replies come back through the status listener
 * callback, which sets the shared success flag and creates or updates the adapter on the UI
 * thread. Stopping the activity cancels both loops, and restarting re-posts them after one period.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.ObdStatusAdapter;
import com.prisavel.app.car.entity.DtuInstallInfo;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdStatusRemind;
import com.prisavel.app.car.obd.TerminalStatusInfoListener;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.LoadingView;
import com.torvodor.dtu.handler.DtuReportDeviceInfoHandler;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfo;
import com.torvodor.dtu.message.DtuUploadTerminalStatusInfoResp;
import com.solveren.enen.R;

import java.lang.ref.WeakReference;

/**
 * OBD 定位终端器检测界面
 */
public class ObdLocationStatusActivity extends HeaderActivity implements TerminalStatusInfoListener {


    /**
     * Intent extra key for the terminal name; onCreate strips surrounding quotes from its value.
     */
    public static final String PARAM_TERMINAL_NAME = "terminal_name";
    private static final String TAG = ObdLocationStatusActivity.class.getSimpleName();
    @Resolve
    private ObdService obdService;

    private ListView listView;
    private Button btnReport;
    private ObdStatusAdapter adapter;

	private String terminalName;
	private MyHandle tryHandle;
	
	private DtuInstallInfo installInfo;


    /**
     * Holds the activity through a WeakReference, so delayed messages still queued do not keep a
     * finished activity reachable.
     */
    private static class MyHandle extends Handler {
        static final long REFRESH_PERIOD = 1000L * 5;
        static final long INSTALL_REFRESH_PERIOD = 1000L * 10;
        static final long RETRY_DELAY = 1000L * 1;
        static final int TRY_REQUIRE = 100;
        static final int STOP_TRY = 101;
        static final int INSTALL_INFO_REQUIRE = 102;
        /**
         * Static, so it is shared by every handler instance. The constructor resets it to false,
         * and onTerminalStatusInfo sets it to true.
         */
        static boolean success = false;
        private boolean isStop = false;
        /**
         * Retry budget for status requests. It is only decremented while no reply has arrived, so
         * 20 one-second retries give about 20 seconds before the timeout toast.
         */
        private int time = 20;
        private WeakReference<ObdLocationStatusActivity> weakReference;

        MyHandle(ObdLocationStatusActivity activity) {
            weakReference = new WeakReference<>(activity);
            success = false;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRY_REQUIRE:

                    // Trace: time goes from 20 down to 0 over 20 unanswered requests, and the next
                    // message falls through to the timeout branch. Once success is true, time
                    // stops shrinking and the loop repeats every five seconds until it is stopped
                    // or its messages are removed.
                    if (time > 0 && !isStop && weakReference.get() != null) {
                        weakReference.get().requireTerminalStatus();
                        if (!success) {
                            time--;
                            sendEmptyMessageDelayed(TRY_REQUIRE, RETRY_DELAY);
                        } else {
                            sendEmptyMessageDelayed(TRY_REQUIRE, REFRESH_PERIOD);
                        }
                    } else if (!isStop && time == 0 && weakReference.get() != null) {
                        
                        Toast.makeText(weakReference.get(), "请求超时，请退出重新连接终端", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // After this, TRY_REQUIRE neither sends a request nor reschedules itself.
                case STOP_TRY:
                    isStop = true;
                    break;
                case INSTALL_INFO_REQUIRE: 
                	// Reschedules every ten seconds whatever the fetch returns.
                	weakReference.get().getDtuInstallInfo();
                	sendEmptyMessageDelayed(INSTALL_INFO_REQUIRE, INSTALL_REFRESH_PERIOD);
                	break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_location_status);

        // Runs before the handler starts, because requireTerminalStatus uses obdService, which
        // this class never assigns directly.
        ServiceUtil.getInstance(this).resolve(this);


        terminalName = getIntent().getStringExtra(PARAM_TERMINAL_NAME);
		// Drops the first and last characters, so "\"OBD01\"" becomes OBD01; this assumes the
		// quotes wrap the whole name.
		if (terminalName != null && terminalName.contains("\"")){
			terminalName = terminalName.substring(1,terminalName.length()-1);
		}



        initTitle();
        initView();
        // Created and registered as listener before the first messages are posted, so the earliest
        // reply is not missed.
        tryHandle = new MyHandle(this);
        ObdStatusRemind.getInstance().registeredTerminalStatusListener(this);

        // 获取终端状态
        tryHandle.sendEmptyMessage(MyHandle.TRY_REQUIRE);
        // Both loops start at once; the install loop keeps its own ten-second cadence.
        tryHandle.sendEmptyMessage(MyHandle.INSTALL_INFO_REQUIRE);
    }

    public void requireTerminalStatus() {
        // Only sends the request. The answer arrives asynchronously through onTerminalStatusInfo.
        obdService.sendObdMessageBySession(new DtuUploadTerminalStatusInfoResp());
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list_view_result);
        btnReport = (Button) findViewById(R.id.btn_report);
        btnReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 获取当前屏幕截图
                final View decorView = ObdLocationStatusActivity.this.getWindow().getDecorView();
                // The drawing cache must be on to read the window's pixels. createBitmap makes a
                // separate bitmap, and the cache is switched off again after the background upload
                // finishes.
                decorView.setDrawingCacheEnabled(true);
                final Bitmap screenShot = Bitmap.createBitmap(decorView.getDrawingCache());
                new ApiInvocationTask<Void, Void>(ObdLocationStatusActivity.this) {
                    @Override
                    protected Void doInBackgroundInternal(Void... values) {

                        AndroidApplication.getApplication().getService(SharingService.class)
                                .uploadScreenShot(screenShot, terminalName);
                        decorView.setDrawingCacheEnabled(false);
                        return null;
                    }

                    @Override
                    protected void onPostExecuteInternal(Void result) {
                        super.onPostExecuteInternal(result);

                        Toast.makeText(ObdLocationStatusActivity.this, "截图上传成功", Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    protected void onInvocationFailed(String message, String status) {
                        super.onInvocationFailed(message, status);
                        Toast.makeText(ObdLocationStatusActivity.this, status, Toast.LENGTH_SHORT)
                                .show();
                    }

                }.execute();
            }
        });
        // Closing the loading view stops the OBD service; onDestroy removes this callback.
        LoadingView.setOndestoryCallback(new LoadingView.OnDestory() {
            @Override
            public void onDestory() {
                // 停掉 obd服务
                obdService.stopObdServerService();

            }
        });
        // Stays visible until the first status reply dismisses it.
        LoadingView.showWithBackKeyDown(ObdLocationStatusActivity.this);
    }

    private void initTitle() {
        setTitle("终端检测");
        setRightButton(R.drawable.service_list);
    }


    @Override
    public void onTerminalStatusInfo(final DtuUploadTerminalStatusInfo terminalStatusInfo) {
        // Set before the null check, so even a null reply switches polling to the five-second
        // period.
        MyHandle.success = true;
        if (terminalStatusInfo != null) {
            Log.d(TAG, "getTerminalStatusInfo：\n" + terminalStatusInfo.toString());
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LoadingView.dimiss();
                    // The first reply builds the adapter and applies any install info that is
                    // already fetched; later replies update it in place.
                    if (adapter == null) {
                        adapter = new ObdStatusAdapter(terminalName, terminalStatusInfo);
                        if (installInfo != null) {
                        	adapter.setInstallInfo(installInfo);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.updateInfo(terminalStatusInfo);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }
    
    /**
     * Install info may arrive before or after the adapter exists. It is kept in installInfo and
     * applied either here or when the adapter is created.
     */
    private void getDtuInstallInfo(){
    	new ApiInvocationTask<Void, DtuInstallInfo>(this){
							
			@Override
			protected DtuInstallInfo doInBackgroundInternal(Void... params) {
				// 获取上报安装信息 
				return AndroidApplication.getApplication().getService(CarManageService.class).dtuInstallCheck(terminalName);
			}
			
			@Override
			protected void onPostExecuteInternal(DtuInstallInfo result) {
				super.onPostExecuteInternal(result);
				
				installInfo = result;
				if (adapter != null) {
					adapter.setInstallInfo(result);
					adapter.notifyDataSetChanged();
				}
			}
			
		}.disableLoadingView(false).execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels both loops so no requests are sent while the screen is hidden.
        tryHandle.removeMessages(MyHandle.TRY_REQUIRE);
        tryHandle.removeMessages(MyHandle.INSTALL_INFO_REQUIRE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes after one full period rather than immediately.
        tryHandle.sendEmptyMessageDelayed(MyHandle.TRY_REQUIRE, MyHandle.REFRESH_PERIOD);
        tryHandle.sendEmptyMessageDelayed(MyHandle.INSTALL_INFO_REQUIRE, MyHandle.INSTALL_REFRESH_PERIOD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingView.removeOnDestoryCallback();
        // Stops the singleton from calling back into a destroyed activity.
        ObdStatusRemind.getInstance().unregisteredTerminalStatusListener(this);
    }

    @Override
    protected void onGoBackClicked(View r) {
        resetFinish();
    }

    @Override
    public void onBackPressed() {
        resetFinish();
    }

    /**
     * Both system back and the header back button end here. It stops the OBD service, calls
     * setAutoReport, and finishes the activity.
     */
    private void resetFinish() {
        Toast.makeText(this, "断开终端连接", Toast.LENGTH_SHORT).show();
        obdService.stopObdServerService();
        DtuReportDeviceInfoHandler.setAutoReport();
        finish();
    }

    @Override
    protected void onRightClicked(View r) {
    	gotoWeixinSercice(this);
    }
    

}
