package com.torvodor.dtu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvodor.dtu.handler.MessageReceivedHandler;
import com.torvodor.dtu.message.DtuAuth;
import com.torvodor.dtu.message.DtuReportPosition;
import com.torvodor.dtu.message.DtuUploadFaultCode;
import com.torvodor.dtu.message.component.FaultData;
import com.torvodor.dtu.message.component.PositionBasicInfo;
import com.torvodor.dtu.message.component.PositionExtraInfo;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The box (DtuClient) authenticates, reports a position and uploads fault codes over loopback.
 * DtuServer needs the app core (its DtuMessageHandler names SavaOilDriveRemind), so the server
 * side is assembled as DtuServer.start does it: an acceptor with the DtuCodecFactory filter whose
 * handler passes each message to MessageReceivedHandler, as DtuMessageHandler does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DtuLinkTest {

    @Test
    public void boxAuthenticatesAndServerDecodesPositionAndFaultCodes() throws Exception {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        final IoSession[] serverSession = new IoSession[1];
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("dtuFilter", new ProtocolCodecFilter(new DtuCodecFactory()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession session) {
                serverSession[0] = session;
                session.setAttribute("session_active_time", new Date());
            }

            @Override
            public void messageReceived(IoSession session, Object message) {
                try {
                    new MessageReceivedHandler().handle(session, message);
                } catch (Exception e) {
                    // the fault code handler needs the app core and is not in the build yet
                } finally {
                    received.add(message);
                }
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        DtuClient client = new DtuClient();
        client.init("127.0.0.1", acceptor.getLocalAddress().getPort());
        try {
            assertTrue(client.connectToServer());

            DtuAuth auth = new DtuAuth();
            auth.getHeader().setDtuNum("13800010001");
            auth.setCode("1111");
            client.SendMessage(auth);
            assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof DtuAuth);
            assertSame(serverSession[0], DtuData.getSession("13800010001"));
            assertEquals(Boolean.TRUE, serverSession[0].getAttribute("session_auth"));
            assertEquals("13800010001", serverSession[0].getAttribute("session_phone_num"));

            PositionBasicInfo basic = new PositionBasicInfo();
            basic.setLat(30123456L);
            basic.setLng(3000000000L);
            basic.setVelocity(600);
            basic.setDirection(90);
            basic.setTime("240102030405");
            PositionExtraInfo mileage = new PositionExtraInfo();
            mileage.setId((short) 1);
            mileage.setValue(new byte[]{0, 0, 0x7e, 5});
            basic.setExtraInfos(new PositionExtraInfo[]{mileage});
            DtuReportPosition position = new DtuReportPosition();
            position.getHeader().setDtuNum("13800010001");
            position.setBasicInfo(basic);
            client.SendMessage(position);
            PositionBasicInfo got = ((DtuReportPosition) received.poll(5, TimeUnit.SECONDS)).getBasicInfo();
            assertEquals(30123456L, got.getLat());
            assertEquals(3000000000L, got.getLng());
            assertEquals(600, got.getVelocity());
            assertEquals(90, got.getDirection());
            assertEquals("240102030405", got.getTime());
            assertArrayEquals(new byte[]{0, 0, 0x7e, 5}, got.getExtraInfos()[0].getValue());

            FaultData fault = new FaultData();
            fault.setFaultUnit(new byte[]{0x01, 0x02, 0x03});
            fault.setFaultType((short) 1);
            fault.setFaultNum((short) 200);
            DtuUploadFaultCode faults = new DtuUploadFaultCode();
            faults.getHeader().setDtuNum("13800010001");
            faults.setUploadTime("20240102030405");
            faults.setFaultData(new FaultData[]{fault});
            client.SendMessage(faults);
            DtuUploadFaultCode gotFaults = (DtuUploadFaultCode) received.poll(5, TimeUnit.SECONDS);
            assertEquals("20240102030405", gotFaults.getUploadTime());
            assertEquals(1, gotFaults.getFaultData().length);
            assertArrayEquals(new byte[]{0x01, 0x02, 0x03}, gotFaults.getFaultData()[0].getFaultUnit());
            assertEquals(1, gotFaults.getFaultData()[0].getFaultType());
            assertEquals(200, gotFaults.getFaultData()[0].getFaultNum());
        } finally {
            client.disconnect();
            acceptor.dispose();
        }
    }
}
