/*
 * Opens the app database through DataBaseHelperUtil, checks its schema version and that the
 * expected tables exist, then drives one message through a MsgInfoDaoImpl: insert, read back,
 * update, and delete. Each step uses the id returned by the insert, so the steps must run in this
 * order. The last lookup expects nothing once the row is deleted.
 */
package com.prisavel.app.car.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.impl.MsgInfoDaoImpl;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The database AndroidApplication.initDB builds at start ("link_db", version 17, ten tables), and a DAO
 * round trip through it.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDbTest {

    @Test
    public void linkDbOpensWithItsTablesAndStoresReadsUpdatesDeletesAMessage() {
        SQLiteDatabase db = DataBaseHelperUtil.getWritableDatabase();
        assertEquals(17, db.getVersion());
        Set<String> names = new HashSet<String>();
        // Only rows of type 'table' are listed, so indexes and views are left out. The later
        // containsAll check means extra tables in the database do not fail the test.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        assertEquals(true, names.containsAll(Arrays.asList("message_info", "bind_apply", "area_info", "diagnose",
                "server_msg_info", "fault", "fault_info", "TABLE_NEWS", "TABLE_NEWS_INDEX", "msg_info")));

        MsgInfoDaoImpl dao = new MsgInfoDaoImpl("msg_info");
        MessageInfo m = new MessageInfo();
        m.setCMessageId("1001");
        m.setCTitle("Fault");
        m.setCCnt("Engine fault 100-3");
        // A fixed millisecond timestamp lets the read-back compare getTime exactly, as the check
        // below does with 1700000000000.
        m.setTCrtTm(new Date(1700000000000L));
        m.setCDevCde("DTU01");
        m.setCBusinessId("B7");
        m.setCLcnNo("A12345");
        m.setCUrl("http://127.0.0.1/m");
        m.setOwner("13800000000");
        m.setMessageType(MessageInfoType.FailureAlert);
        // insert returns the new row id. findById, update and delete all use it as the key.
        long id = dao.insert(db, m);

        MessageInfo back = dao.findById(DataBaseHelperUtil.getReadableDatabase(), id);
        assertEquals(id, back.getDbId());
        assertEquals(Arrays.asList("1001", "Fault", "Engine fault 100-3", "DTU01", "B7", "A12345",
                "http://127.0.0.1/m", "13800000000"), Arrays.asList(back.getCMessageId(), back.getCTitle(),
                back.getCCnt(), back.getCDevCde(), back.getCBusinessId(), back.getCLcnNo(), back.getCUrl(),
                back.getOwner()));
        assertEquals(1700000000000L, back.getTCrtTm().getTime());
        assertEquals(MessageInfoType.FailureAlert, back.getMessageType());
        // The message state was never set before the insert, so UnRead here is what the DAO stores
        // and returns by default.
        assertEquals(MessageInfoState.UnRead, back.getMessageState());

        back.setCTitle("Fault seen");
        back.setMessageState(MessageInfoState.Read);
        // update returns the number of rows changed. 1 means exactly the row with back's db id
        // matched.
        assertEquals(1, dao.update(db, back));
        MessageInfo updated = dao.findById(db, id);
        assertEquals("Fault seen", updated.getCTitle());
        assertEquals(MessageInfoState.Read, updated.getMessageState());

        assertEquals(1, dao.delete(db, id));
        // After the delete, findById returns null rather than throwing.
        assertNull(dao.findById(db, id));
    }
}
