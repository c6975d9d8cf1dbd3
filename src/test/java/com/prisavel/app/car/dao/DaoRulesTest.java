/*
 * Tests the SQLite DAO implementations directly on the app's writable database. Before every test,
 * openLinkDb empties the six tables the tests use. Each test then inserts rows through the DAOs
 * and checks counts, ordering, lookups and paging. message and apply fill the fields the queries
 * filter on (owner, type, state, device and time) and insert through the shared MsgInfoDaoImpl or
 * a new BindApplyDaoImpl. Every DAO is built with its table name, and that name must match one
 * cleared before each test.
 */
package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.impl.AreaInfoDaoImpl;
import com.prisavel.app.car.dao.impl.BindApplyDaoImpl;
import com.prisavel.app.car.dao.impl.DiagnoseDaoImpl;
import com.prisavel.app.car.dao.impl.FaultDaoImpl;
import com.prisavel.app.car.dao.impl.MsgInfoDaoImpl;
import com.prisavel.app.car.dao.impl.NewsIndexDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.Area;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.CarFaultInfo;
import com.prisavel.app.car.entity.DiagnoseState;
import com.prisavel.app.car.entity.DiagnoseType;
import com.prisavel.app.car.entity.DiagnosticReport;
import com.prisavel.app.car.entity.Fault;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.entity.NewsIndex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the DAOs that the notification, bind, diagnose, fault, oil-price and news jobs rest on,
 * on the link_db schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    private static final String USER = "13800000000";
    /**
     * Failure and maintenance alerts are counted together, so Notification rows are left out of
     * every count that uses this array.
     */
    private static final MessageInfoType[] ALERTS = {MessageInfoType.FailureAlert, MessageInfoType.MaintenanceAlert};

    private SQLiteDatabase db;
    private final MsgInfoDaoImpl messages = new MsgInfoDaoImpl("msg_info");

    @Before
    public void openLinkDb() {
        // the app's database lives as long as the test JVM: start each test from empty tables
        db = DataBaseHelperUtil.getWritableDatabase();
        // These names must match the tables the DAOs are built with. A table left off this list
        // keeps rows from earlier tests and skews the counts.
        for (String table : new String[]{"msg_info", "bind_apply", "diagnose", "fault", "area_info", "TABLE_NEWS_INDEX"}) {
            db.delete(table, null, null);
        }
    }

    /**
     * Returns the inserted row id, which updateState uses to change just that row. time becomes
     * the creation timestamp that newest-first ordering uses.
     */
    private long message(String owner, String id, MessageInfoType type, MessageInfoState state, String dev, long time) {
        MessageInfo m = new MessageInfo();
        m.setOwner(owner);
        m.setCMessageId(id);
        m.setCCnt("content " + id);
        m.setMessageType(type);
        m.setMessageState(state);
        m.setCDevCde(dev);
        m.setTCrtTm(new Date(time));
        return messages.insert(db, m);
    }

    /**
     * Every application targets device DTU01, so the lookup below tells them apart by applier and
     * owner only.
     */
    private void apply(String applier, String owner, ApplyState state) {
        BindApply a = new BindApply();
        a.setCUserId(applier);
        a.setCDevCde("DTU01");
        a.setOwner(owner);
        a.setState(state);
        new BindApplyDaoImpl("bind_apply").insert(db, a);
    }

    @Test
    public void unreadCountsTakeOnlyUnreadRowsOfTheOwnerTypesAndDevice() {
        long first = message(USER, "1", MessageInfoType.FailureAlert, MessageInfoState.UnRead, "A", 1000L);
        message(USER, "2", MessageInfoType.MaintenanceAlert, MessageInfoState.UnRead, "B", 2000L);
        message(USER, "3", MessageInfoType.FailureAlert, MessageInfoState.Read, "A", 3000L);
        message(USER, "4", MessageInfoType.Notification, MessageInfoState.UnRead, "A", 4000L);
        message("13900000000", "5", MessageInfoType.FailureAlert, MessageInfoState.UnRead, "A", 5000L);
        message("Anonymity", "6", MessageInfoType.Notification, MessageInfoState.UnRead, "", 6000L);

        // Rows 1 and 2 count: row 3 is read, row 4 is a Notification and row 5 belongs to another
        // owner.
        assertEquals(2, messages.getUnReadCountByType(db, USER, ALERTS));
        // Limiting to device A leaves only row 1, because row 2 is on device B.
        assertEquals(1, messages.getUnReadCountByTypeAndDevId(db, USER, "A", ALERTS));
        // With an empty owner, one unread Notification counts, not both of those stored under USER
        // and Anonymity.
        assertEquals(1, messages.getUnReadCountByType(db, "", new MessageInfoType[]{MessageInfoType.Notification}));
        // updateState reports one changed row, and marking row 1 read drops the device A count to
        // 0.
        assertEquals(1, messages.updateState(db, first, MessageInfoState.Read));
        assertEquals(0, messages.getUnReadCountByTypeAndDevId(db, USER, "A", ALERTS));

        BindApplyDaoImpl applies = new BindApplyDaoImpl("bind_apply");
        apply("13700000001", USER, ApplyState.Applying);
        apply("13700000002", USER, ApplyState.Applying);
        apply("13700000003", USER, ApplyState.Agreed);
        apply("13700000004", "13900000000", ApplyState.Applying);
        // Only USER's two Applying rows count as unread. The Agreed row and the other owner's row
        // are left out.
        assertEquals(2, applies.getUnReadApplyCount(db, USER));
        BindApply found = applies.getBindApply(db, "13700000001", "DTU01", USER);
        assertEquals(1, applies.updateState(db, found.getDbId(), ApplyState.Agreed));
        assertEquals(1, applies.getUnReadApplyCount(db, USER));
        // getAccountBindApply returns all three of USER's applications, whatever their state.
        assertEquals(3, applies.getAccountBindApply(db, USER).size());

        DiagnoseDaoImpl diagnoses = new DiagnoseDaoImpl("diagnose");
        for (DiagnoseState state : new DiagnoseState[]{DiagnoseState.UnRead, DiagnoseState.UnRead, DiagnoseState.Read}) {
            DiagnosticReport r = new DiagnosticReport();
            r.setOwner(USER);
            // Both UnRead reports get the same id, and both still count, so a duplicate diagnose
            // id does not merge rows.
            r.setDiagnoseId("D" + state);
            r.setDevice("DTU01");
            r.setDiagnoseType(DiagnoseType.Immediate);
            r.setState(state);
            diagnoses.insert(db, r);
        }
        assertEquals(2, diagnoses.getUnReadCountByType(db, USER));
        assertEquals(0, diagnoses.getUnReadCountByType(db, "13900000000"));
    }

    @Test
    public void messagesByTypeSkipDeletedRowsAndPutTheNewestFirst() {
        message(USER, "1", MessageInfoType.FailureAlert, MessageInfoState.Read, "A", 1000L);
        long deleted = message(USER, "3", MessageInfoType.FailureAlert, MessageInfoState.UnRead, "A", 3000L);
        message(USER, "2", MessageInfoType.FailureAlert, MessageInfoState.UnRead, "A", 2000L);
        message(USER, "4", MessageInfoType.Notification, MessageInfoState.UnRead, "B", 4000L);
        // Row 3 has the newest alert time but is marked Deleted, so every query below must skip
        // it.
        messages.updateState(db, deleted, MessageInfoState.Deleted);

        List<MessageInfo> alerts = messages.queryAllByType(db, new MessageInfoType[]{MessageInfoType.FailureAlert}, USER);
        // Ordered by creation time, newest first: row 2 (2000) then row 1 (1000), whatever the
        // insert order.
        assertEquals(2, alerts.size());
        assertEquals("2", alerts.get(0).getCMessageId());
        assertEquals("1", alerts.get(1).getCMessageId());
        assertEquals("content 2", messages.getLastMsgContent(db, ALERTS, USER, "A"));
        // The deleted row 3 is ignored, so the last alert on device A is row 2, and its time reads
        // back as milliseconds in text.
        assertEquals("2000", messages.getLastMsgTime(db, ALERTS, USER, "A"));
        assertEquals("4", messages.getLastInfoMessageId(db, MessageInfoType.values(), USER));
        // isContain matches column and value pairs given as two parallel arrays, here message_id
        // and owner together.
        assertTrue(messages.isContain(db, new String[]{"message_id", "owner"}, new String[]{"4", USER}));
        assertFalse(messages.isContain(db, new String[]{"message_id", "owner"}, new String[]{"4", "Anonymity"}));
    }

    @Test
    public void faultsAndAreasAreFoundByTheirKeysAndIndexesPageNewestFirst() {
        FaultDaoImpl faults = new FaultDaoImpl("fault");
        // getFaultInfo gives null, not an empty list, when nothing matches.
        assertNull(faults.getFaultInfo(db, "100", "3"));
        Fault f = new Fault();
        f.setSpn("100");
        f.setFmi("3");
        f.setFaultCode("P0100");
        f.setFaultDesc("Air flow");
        f.setSpareParts("Sensor");
        f.setRepairAdvise("Replace sensor");
        faults.insert(db, f);
        assertEquals("P0100", faults.getFaultInfo(db, "100", "3").get(0).getFaultCode());
        CarFaultInfo info = faults.getFaultInfoEx(db, "100", "3").get(0);
        // getFaultInfoEx maps the spare parts to recom_good and the repair advice to deal_advise.
        assertEquals("Sensor", info.getRecom_good());
        assertEquals("Replace sensor", info.getDeal_advise());
        // The SPN matches but the FMI differs, so both keys are needed for a hit.
        assertNull(faults.getFaultInfo(db, "100", "4"));

        AreaInfoDaoImpl areas = new AreaInfoDaoImpl("area_info");
        Area a = new Area();
        a.setAreaCode("450000");
        a.setAreaName("广西");
        areas.insert(db, a);
        assertEquals("450000", areas.getAreaInfoByName(db, "广西").getAreaCode());
        // Areas are found by exact name, and an unknown name gives null.
        assertNull(areas.getAreaInfoByName(db, "广东"));

        NewsIndexDaoImpl indexes = new NewsIndexDaoImpl("TABLE_NEWS_INDEX");
        for (int i = 1; i <= 5; i++) {
            NewsIndex index = new NewsIndex();
            index.setPushId("P" + i);
            indexes.insert(db, index);
        }
        // NewsServiceImpl.queryNewsList passes (pageSize, begin): page 2 of size 2 starts at 2.
        List<NewsIndex> page = indexes.queryForPage(db, 2, 2);
        assertEquals(2, page.size());
        assertEquals("P3", page.get(0).getPushId());
        assertEquals("P2", page.get(1).getPushId());
    }
}
