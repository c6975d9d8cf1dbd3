/*
 * Singleton that supplies a DtuCallbackListener, which stores each uploaded fault as an SPN/FMI
 * row in the fault_info table and appends each raw ECU data string to a text file on external
 * storage. File appends go through one single-thread executor, so they run one at a time in call
 * order, while database inserts run on the calling thread. It also holds the device info that
 * callers pass to setDeviceInfo.
 */
package com.prisavel.app.car.obd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.FaultInfo;
import com.torvodor.dtu.message.DtuReportDeviceInfo;
import com.torvodor.dtu.message.DtuUploadFaultCode;
import com.torvodor.dtu.message.component.FaultData;
import com.torvodor.dtu.util.ByteBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({ "SimpleDateFormat", "CommitPrefEdits" })
public class ObdServiceDataRemind {

    private static final String ECU_DATA_TET = "ecu_data.txt";
    private static ObdServiceDataRemind instance;
    // One worker thread, so ECU data lines are appended one after another without interleaving.
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private FaultInfoDao faultInfoDao = new FaultInfoDaoImpl("fault_info");
    private DtuReportDeviceInfo deviceInfo;

    public static ObdServiceDataRemind getInstance() {
        if (instance == null) {
            instance = new ObdServiceDataRemind();
        }
        return instance;
    }

    private ObdServiceDataRemind() {
    }

    /**
     *接口回调
     */
    private DtuCallbackListener mDtuCallbackListener = new DtuCallbackListener() {

        @Override
        public void saveFaultCode(DtuUploadFaultCode faultCodeBean) {
            if (faultCodeBean.getFaultData() != null) {
                for (FaultData data : faultCodeBean.getFaultData()) {
                    // The leading zero byte pads the three fault unit bytes to the four bytes an
                    // int needs before ByteBuffer.toInt converts them.
                    final byte[] spndata = { 0x00, data.getFaultUnit()[0], data.getFaultUnit()[1], data.getFaultUnit()[2] };
                    FaultInfo info = new FaultInfo();
                    info.setSpn("" + ByteBuffer.toInt(spndata));
                    info.setFmi("" + (int) data.getFaultType());
                    faultInfoDao.insert(DataBaseHelperUtil.getWritableDatabase(), info);
                }
            }
        }

        @Override
        public void getEcuData(final String ecuData) {
            // Moves the file write off the caller's thread; ecuData is final because the Runnable
            // captures it.
            executor.execute(new Runnable() {
                @Override public void run() {
                    saveInfo(AndroidApplication.getContext(), ECU_DATA_TET, ecuData);
                }
            });
        }

    };

    public DtuCallbackListener getDtuCallbackListener() {
        return mDtuCallbackListener;
    }

    public DtuReportDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DtuReportDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public static boolean saveInfo(Context context, String fileName, String info) {
        // Without mounted external storage nothing is written, yet the method still returns true.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            if (!file.exists()) {
                try {
                    // A failed create is only logged; the FileOutputStream below then either
                    // creates the file itself or fails and makes the method return false.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Append mode keeps earlier content; each call adds the text plus CRLF, encoded as
                // GBK.
                FileOutputStream fos = new FileOutputStream(file, true);
                OutputStreamWriter out = new OutputStreamWriter(fos, "GBK");
                out.append(info);
                out.append("\r\n");
                out.flush();
                out.close();
            } catch (Exception e) {
                // Any open, encoding or write failure is reported as false.
                return false;
            }
        }
        return true;
    }

}
