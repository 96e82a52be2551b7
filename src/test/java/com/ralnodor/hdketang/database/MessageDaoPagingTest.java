/*
 * Saves 27 messages through MessageDao in one batch, then reads pages of type 6 with
 * queryMessagesByType(type, offset, limit) and checks each page's size and the ids at its edges.
 * The two extra rows test the filtering, since either one showing up in the results would shift
 * every expected id.
 */
package com.ralnodor.hdketang.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnodor.hdketang.entity.Message;
import com.valrivel.common.BaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged reading of one message type from the real ORMLite database (OrmHelper / AppDatabase):
 * received messages only, newest first, limit/offset pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class MessageDaoPagingTest {

    /**
     * created_at pads the minute to two digits, so text order on that column matches the numeric
     * order of n: m9 sorts before m10.
     */
    private static Message message(int n, int type, int isCome) {
        Message m = new Message();
        m.message_id = "m" + n;
        m.message_type = type;
        m.is_come = isCome;
        m.content = "text " + n;
        m.created_at = String.format("2024-01-01 10:%02d", n);
        return m;
    }

    @After
    public void closeDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // Releases the shared AppDatabase instance after each test so that its open database does
        // not carry over into the next test.
        AppDatabase.getInstance(context).release(context);
    }

    @Test
    public void pagesReceivedMessagesOfOneTypeNewestFirst() {
        List<Message> rows = new ArrayList<>();
        for (int n = 1; n <= 25; n++) {
            rows.add(message(n, 6, 1));
        }
        rows.add(message(40, 6, 0));   // sent, not received
        rows.add(message(41, 7, 1));   // other type
        MessageDao dao = new MessageDao();
        assertTrue(dao.saveMessages(rows));

        // Received type-6 rows, newest first, run from m25 down to m1. Offset 10 skips m25 through
        // m16, so this page runs from m15 to m6.
        List<Message> second = dao.queryMessagesByType(6, 10, 10);
        assertEquals(10, second.size());
        assertEquals("m15", second.get(0).message_id);
        assertEquals("m6", second.get(9).message_id);

        // Offset 20 leaves only m5 through m1, so a limit of 10 returns five rows. With offset and
        // limit the other way round, the result would be 15 rows.
        List<Message> last = dao.queryMessagesByType(6, 20, 10);
        assertEquals(5, last.size());
        assertEquals("m1", last.get(4).message_id);
    }
}
