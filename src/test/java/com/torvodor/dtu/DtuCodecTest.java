/*
 * Round-trips DtuAuth messages through DtuEncoder and DtuDecoder on a MINA ProtocolCodecSession.
 * It checks three things: a frame split over two reads is held until it is complete, flag bytes in
 * the body are escaped, and a bad check code or a too-short body is still passed on, as an invalid
 * message or as hex.
 */
package com.torvodor.dtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.dtu.message.DtuAuth;
import com.torvodor.dtu.util.ByteData;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtuCodecTest {

    private final ProtocolCodecSession session = new ProtocolCodecSession();
    /**
     * One decoder serves the whole test, so bytes kept back by one decode call are still there for
     * the next call.
     */
    private final DtuDecoder decoder = new DtuDecoder();

    /**
     * Runs the encoder and takes the one IoBuffer it queued, copying out its remaining bytes: the
     * whole frame, flags included.
     */
    private byte[] encode(Object message) throws Exception {
        new DtuEncoder().encode(session, message, session.getEncoderOutput());
        IoBuffer buf = (IoBuffer) session.getEncoderOutputQueue().poll();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return bytes;
    }

    private void decode(byte[] bytes) throws Exception {
        decoder.decode(session, IoBuffer.wrap(bytes), session.getDecoderOutput());
    }

    private static DtuAuth auth(String code) {
        DtuAuth auth = new DtuAuth();
        auth.getHeader().setDtuNum("13800010001");
        auth.setCode(code);
        return auth;
    }

    @Test
    public void frameSplitAcrossReadsWaitsForTheRest() throws Exception {
        byte[] frame = encode(auth("1111"));
        decoder.setTransportMetadataFragmentation(false); // keep the rest as on TCP, which the dummy session does not claim
        // Feeds only the first 7 bytes of the frame, so nothing may be output until the rest
        // arrives.
        decode(Arrays.copyOfRange(frame, 0, 7));
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        decode(Arrays.copyOfRange(frame, 7, frame.length));
        DtuAuth got = (DtuAuth) session.getDecoderOutputQueue().poll();
        assertEquals("1111", got.getCode());
        assertTrue(got.isValid());
    }

    @Test
    public void flagBytesInTheBodyAreEscapedAndABadCheckCodeMarksTheMessageInvalid() throws Exception {
        byte[] frame = encode(auth("a~}b"));
        // Skips the first and last byte, which are the frame flags. '~' in the code is 0x7e, so an
        // unescaped copy of it would show up here.
        for (int i = 1; i < frame.length - 1; i++) {
            assertFalse(frame[i] == 0x7e);
        }
        decode(frame);
        DtuAuth got = (DtuAuth) session.getDecoderOutputQueue().poll();
        assertEquals("a~}b", got.getCode());
        assertTrue(got.isValid());

        byte[] bad = encode(auth("1111"));
        // Flips the low bit of the check code, the byte just before the closing flag.
        bad[bad.length - 2] ^= 0x01;
        decode(bad);
        assertFalse(((DtuAuth) session.getDecoderOutputQueue().poll()).isValid());
    }

    @Test
    public void bodyShorterThanItsLayoutIsPassedOnAsHex() throws Exception {
        // header of a 0x0200 position report, then 3 body bytes where 28 are due
        byte[] body = ByteData.toBytes("020000030138000100010001000000");
        // Three more bytes than the body: the opening flag, the check code and the closing flag.
        byte[] frame = new byte[body.length + 3];
        frame[0] = 0x7e;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 2] = ByteData.calcCheckCode(body);
        frame[frame.length - 1] = 0x7e;
        decode(frame);
        assertEquals(ByteData.toHexString(frame), session.getDecoderOutputQueue().poll());
    }
}
