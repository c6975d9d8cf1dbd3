/*
 * Starts the app's OBD server service by the same path the app uses and adds a spy filter to the
 * server's MINA acceptor. The spy records each inbound message and each outgoing reply. A
 * DtuClient then connects over loopback and exchanges protocol messages with the server. Every
 * test calls startServerAndConnect first. The @After disconnects the box, destroys the service and
 * waits for DtuServer to report it has stopped, so the next test can start it again. send stamps a
 * fixed device number and sequence id on each message and returns the first reply the server
 * writes within two seconds.
 */
package com.prisavel.app.car.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.FaultInfo;
import com.torvodor.dtu.DtuClient;
import com.torvodor.dtu.DtuData;
import com.torvodor.dtu.DtuServer;
import com.torvodor.dtu.message.DtuAuth;
import com.torvodor.dtu.message.DtuCommonServerResp;
import com.torvodor.dtu.message.DtuMessageRoot;
import com.torvodor.dtu.message.DtuReportDeviceInfo;
import com.torvodor.dtu.message.DtuReportDeviceInfoResp;
import com.torvodor.dtu.message.DtuReportPosition;
import com.torvodor.dtu.message.DtuStartReporting;
import com.torvodor.dtu.message.DtuUploadFaultCode;
import com.torvodor.dtu.message.component.FaultData;
import com.torvodor.dtu.message.component.PositionBasicInfo;
import com.torvodor.dtu.message.component.PositionExtraInfo;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The box (the project's DtuClient) against the local OBD server the app starts through ObdService, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdServiceTest {

    /**
     * Device number written into every header sent. The server is expected to key the session and
     * the device info by it.
     */
    private static final String DTU_NUM = "013800010001";
    private ServiceController<ObdServerService> server;
    private final DtuClient box = new DtuClient();
    /** What the server received and what it wrote back, as its handlers see them. */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();

    /** What Android does with the app's startService: the service is created and gets the intent. */
    private void startServerAndConnect() {
        AndroidApplication app = AndroidApplication.getApplication();
        app.getService(ObdService.class).startObdServerService();
        Intent intent = shadowOf(app).getNextStartedService();
        while (!ObdServerService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService(); // the app's other services come first
        }
        // The service is built with the captured intent, then created and given onStartCommand
        // with flags 0 and start id 1, as Android would do it.
        server = Robolectric.buildService(ObdServerService.class, intent).create().startCommand(0, 1);
        // The server starts asynchronously. Its acceptor and port are only read after isStarted
        // turns true.
        TestSupport.await(() -> DtuServer.getInstance().isStarted());
        // The spy is added last. It sees inbound messages after the earlier filters have decoded
        // them, and replies before they are encoded, so the queues hold protocol objects.
        DtuServer.getInstance().getAcceptor().getFilterChain().addLast("spy", new IoFilterAdapter() {
            @Override
            public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                received.add(message);
                super.messageReceived(next, session, message);
            }

            @Override
            public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
                replies.add(request.getMessage());
                super.filterWrite(next, session, request);
            }
        });
        // The port is taken from the running server, because it can move off a busy port, as the
        // second test shows.
        box.init("127.0.0.1", DtuServer.getInstance().getPort());
        assertTrue(box.connectToServer());
    }

    @After
    public void stopServer() {
        box.disconnect();
        if (server != null) {
            server.destroy();
            // Waiting until the server has stopped keeps the next test from finding the old one
            // still up.
            TestSupport.await(() -> !DtuServer.getInstance().isStarted());
        }
    }

    private <T> T send(DtuMessageRoot message, Class<T> replyType) throws Exception {
        message.getHeader().setDtuNum(DTU_NUM);
        message.getHeader().setSeqID(7);
        assertTrue(box.SendMessage(message));
        // poll returns null when nothing is written within two seconds, and casting null gives
        // null, so send can return null. A reply of another type fails the cast.
        return replyType.cast(replies.poll(2, TimeUnit.SECONDS));
    }

    private static DtuAuth auth(String code) {
        DtuAuth auth = new DtuAuth();
        auth.setCode(code);
        return auth;
    }

    private static DtuUploadFaultCode faultCodes(int spnLowByte) {
        FaultData fault = new FaultData();
        // The three fault-unit bytes form the SPN the server stores. For example 0x01, 0x02, 0x03
        // gives 0x010203 = 65536 + 512 + 3 = 66051, and a low byte of 0x04 gives 66052.
        fault.setFaultUnit(new byte[]{0x01, 0x02, (byte) spnLowByte});
        // Fault type 5 is the FMI value storedFaults matches on.
        fault.setFaultType((short) 5);
        DtuUploadFaultCode faults = new DtuUploadFaultCode();
        faults.setUploadTime("20240102030405");
        faults.setFaultData(new FaultData[]{fault});
        return faults;
    }

    /**
     * Reads the fault_info table fresh on each call, so TestSupport.await can poll it until the
     * asynchronous store has happened.
     */
    private static int storedFaults(String spn) {
        int n = 0;
        for (FaultInfo info : new FaultInfoDaoImpl("fault_info").getAll(DataBaseHelperUtil.getReadableDatabase())) {
            if (spn.equals(info.getSpn()) && "5".equals(info.getFmi())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void boxAuthenticatesReportsDeviceInfoAndPositionAndItsFaultCodesAreStored() throws Exception {
        startServerAndConnect();

        // Code "1111" is accepted with result 0. The second test's "2222" gets result 1.
        assertEquals(0, send(auth("1111"), DtuCommonServerResp.class).getResult());

        DtuReportDeviceInfo info = new DtuReportDeviceInfo();
        info.setEcuId(new byte[15]);
        info.setEcuVersion(3);
        info.setDeviceId("YZ0001");
        info.setVersionString("V2");
        info.setVersionName("");
        // needUpdate 0 is the direct reply. A DtuStartReporting follows as a separate write, so it
        // is polled with its own longer timeout.
        assertEquals(0, send(info, DtuReportDeviceInfoResp.class).getNeedUpdate());
        assertTrue(replies.poll(5, TimeUnit.SECONDS) instanceof DtuStartReporting);
        // The parsed device info carries the device number from the header. ObdServiceDataRemind
        // and DtuServer hold the same object.
        DtuReportDeviceInfo got = ObdServiceDataRemind.getInstance().getDeviceInfo();
        assertEquals(DTU_NUM, got.getDeviceNumber());
        assertEquals(3, got.getEcuVersion());
        assertSame(got, DtuServer.getInstance().getDeviceInfo());
        // The session registered under the device number is also the one DtuServer treats as
        // current.
        assertSame(DtuData.getSession(DTU_NUM), DtuServer.getInstance().getSession());
        // Auth and device-info messages are cleared, so the next poll of received returns the
        // position report.
        received.clear();

        PositionBasicInfo basic = new PositionBasicInfo();
        basic.setLat(30123456L);
        // 3000000000 is above the int range, so this checks that longitude travels as a full
        // unsigned 32-bit value.
        basic.setLng(3000000000L);
        basic.setTime("240102030405");
        PositionExtraInfo mileage = new PositionExtraInfo();
        mileage.setId((short) 1);
        // The value includes the byte 0x7e. The later assertArrayEquals checks that it arrives
        // unchanged.
        mileage.setValue(new byte[]{0, 0, 0x7e, 5});
        basic.setExtraInfos(new PositionExtraInfo[]{mileage});
        DtuReportPosition position = new DtuReportPosition();
        position.setBasicInfo(basic);
        DtuCommonServerResp ack = send(position, DtuCommonServerResp.class);
        // The ack names the position report's message id 0x0200 and echoes the sequence id 7 that
        // send set.
        assertEquals(0x0200, ack.getMessageID());
        assertEquals(7, ack.getSeqID());
        assertEquals(0, ack.getResult());
        // The report passed the spy before the ack was written, so poll without a timeout already
        // finds it.
        PositionBasicInfo gotPosition = ((DtuReportPosition) received.poll()).getBasicInfo();
        assertEquals(30123456L, gotPosition.getLat());
        assertEquals(3000000000L, gotPosition.getLng());
        assertEquals("240102030405", gotPosition.getTime());
        assertArrayEquals(new byte[]{0, 0, 0x7e, 5}, gotPosition.getExtraInfos()[0].getValue());

        assertEquals(0, send(faultCodes(0x03), DtuCommonServerResp.class).getResult());
        TestSupport.await(() -> storedFaults("66051") == 1); // 0x010203
    }

    @Test
    public void serverMovesOffABusyPortAndShutsOutABoxWithAWrongCode() throws Exception {
        // Port 8111 is held while the server starts, so the server must bind elsewhere. The socket
        // closes once the box has connected.
        try (ServerSocket busy = new ServerSocket(8111)) {
            startServerAndConnect();
        }
        assertEquals(8112, DtuServer.getInstance().getPort());

        // A wrong code gets result 1, and the server marks the session's session_auth attribute
        // false.
        assertEquals(1, send(auth("2222"), DtuCommonServerResp.class).getResult());
        // The box's connection is the only managed session, so the first one is it.
        IoSession session = DtuServer.getInstance().getAcceptor().getManagedSessions().values().iterator().next();
        assertEquals(false, session.getAttribute("session_auth"));
        // The unauthenticated session gets no reply to a fault upload within the timeout, so send
        // returns null, and no SPN 66052 row is stored.
        assertNull(send(faultCodes(0x04), DtuCommonServerResp.class));
        assertEquals(0, storedFaults("66052"));
    }
}
