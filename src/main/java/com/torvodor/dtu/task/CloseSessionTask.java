/*
 * Closes authenticated sessions that have been idle too long. Each run walks the acceptor's
 * managed sessions, skips those without the auth flag, and closes any whose stored active time
 * lies more than alterActiveMillisecond in the past, e.g. with 180000 ms a session last active
 * 181000 ms ago is closed.
 */
package com.torvodor.dtu.task;

import com.torvodor.dtu.DtuData;
import com.torvodor.dtu.DtuServer;
import com.torvodor.dtu.param.AttributeParam;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class CloseSessionTask extends TimerTask {
    private long alterActiveMillisecond = 3 * 60 * 1000;    //默认3分钟;

    public CloseSessionTask(long alterActiveMillisecond) {
        this.alterActiveMillisecond = alterActiveMillisecond;
    }

    @Override
    public void run() {
        if (DtuData.getSessionCount() == 0) {
            return;
        }
        Date nowDate = new Date();

        Iterator<Map.Entry<Long, IoSession>> it = DtuServer.getInstance().getAcceptor().getManagedSessions().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, IoSession> entry = it.next();
            IoSession activeSession = entry.getValue();
            if (activeSession == null) {
                continue;
            }
            if ((boolean) activeSession.getAttribute(AttributeParam.AUTH, false) == false) {
                continue;
            }
            // A session with no stored active time defaults to now, so it is not closed on this
            // run.
            Date activeDate = (Date) activeSession.getAttribute(AttributeParam.ACTIVE_TIME, new Date());
            if (nowDate.getTime() - activeDate.getTime() > this.alterActiveMillisecond) {
                // close(false) lets pending writes flush before the session closes.
                activeSession.close(false);
            }
        }
    }
}
