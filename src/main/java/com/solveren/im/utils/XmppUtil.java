/*
 * Debug helpers for XMPP. One logs an XMPPConnection's service, host, port, stream, user, mode and
 * state flags line by line through Log4j, only reading values from the connection. The other two
 * are inverse null tests.
 */
package com.solveren.im.utils;

import com.solveren.im.Log4j;

import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jxmpp.util.XmppDateTime;

public class XmppUtil {

    /**
     * A null connection writes the single line "connection is null" instead of failing.
     */
    public static void printlnConnectionInfo(XMPPConnection xmppConnection){

        if (null != xmppConnection){
            Log4j.debug("connection.serviceName:" + xmppConnection.getServiceName());
            Log4j.debug("connection.host:" + xmppConnection.getHost());
            Log4j.debug("connection.port:" + xmppConnection.getPort());
            Log4j.debug("connection.streamId:" + xmppConnection.getStreamId());
            Log4j.debug("connection.user:" + xmppConnection.getUser());
            Log4j.debug("connection.connectionCounter:" + xmppConnection.getConnectionCounter());
            Log4j.debug("connection.fromMode:" + xmppConnection.getFromMode().name());

            Log4j.debug("connection.isAnonymous:" + xmppConnection.isAnonymous());
            Log4j.debug("connection.isAuthenticated:" + xmppConnection.isAuthenticated());
            Log4j.debug("connection.isConnected:" + xmppConnection.isConnected());
            Log4j.debug("connection.isSecureConnection:" + xmppConnection.isSecureConnection());
            Log4j.debug("connection.isUsingCompression:" + xmppConnection.isUsingCompression());

            // getLastStanzaReceived() is a millisecond epoch value, so it is wrapped in a Date for
            // XmppDateTime to print in XEP-0082 form.
            Log4j.debug("connection.lastStanzaReceived:" + XmppDateTime.formatXEP0082Date(new Date(xmppConnection.getLastStanzaReceived())));
            Log4j.debug("connection.packetReplyTimeout:" + XmppDateTime.formatXEP0082Date(new Date(xmppConnection.getPacketReplyTimeout())));

        } else {
            Log4j.debug("connection is null");
        }
    }

    /**
     * Defined as the negation of isNull, so both always agree on the same reference.
     */
    public static boolean isNotNull(Object reference) {
        return !isNull(reference);
    }

    public static boolean isNull(Object reference) {
        return (reference == null);
    }
}
