/*
 * Exercises LbsDataManager on Robolectric's application. Each test fetches the shared instance,
 * writes rows for one or two cards, and checks per-card lookups, paging and clearing. release() is
 * called after every test.
 */
package com.valrivel.lbs.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.datafactory.table.WhiteList;

import org.junit.After;
import org.junit.Before;
import com.valrivel.common.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The card settings screens keep their rows in the LBS database through LbsDataManager; each row
 * belongs to one card of one user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the module alone, without the app's start-up work
public class LbsDataManagerTest {
    private Context context;
    private LbsDataManager db;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        db = LbsDataManager.getInstance(context);
    }

    @After
    public void close() {
        LbsDataManager.release();
    }

    /**
     * Builds a card key with only the user id and card id set, and the tests pass it to each
     * per-card lookup.
     */
    private static PingAnTongUserTable card(String userId, String cardId) {
        PingAnTongUserTable user = new PingAnTongUserTable();
        user.setUserId(userId);
        user.setCardid(cardId);
        return user;
    }

    /**
     * Reuses the stored row for this card and label when one exists, so insertOrUpdate overwrites
     * it instead of adding a second row. A new FamilyNum is created only when the lookup returns
     * null.
     */
    private void saveFamilyNum(PingAnTongUserTable student, String label, String number) {
        FamilyNum row = db.getFamilyNum(student, label);
        if (row == null) {
            row = new FamilyNum();
        }
        row.setUserid(student.getUserId());
        row.setCardid(student.getCardid());
        row.setName(label);
        row.setNumber(number);
        db.insertOrUpdate(FamilyNum.class, row);
    }

    /** FamilyNumActivity saves the server's numbers the same way on every load: by card and label. */
    @Test
    public void familyNumberIsKeptPerCardAndLabelAndOverwritten() {
        PingAnTongUserTable first = card("u1", "c1");
        PingAnTongUserTable second = card("u1", "c2");
        saveFamilyNum(first, "爸爸", "13800000001");
        saveFamilyNum(first, "爸爸", "13800000002");
        saveFamilyNum(second, "妈妈", "13900000001");

        // Two saves for c1 and 爸爸 leave one row holding the later number, and the c2 row makes two
        // rows in all. A label saved for one card is not found for the other card.
        assertEquals("13800000002", db.getFamilyNum(first, "爸爸").getNumber());
        assertEquals(2, db.queryList(FamilyNum.class, db.getQueryBuilder(FamilyNum.class)).size());
        assertNull(db.getFamilyNum(second, "爸爸"));
        assertNull(db.getFamilyNum(first, "妈妈"));
    }

    /** MessageNotify/PushHistory page newest first; clearing one card leaves the other's rows. */
    @Test
    public void messagesPageNewestFirstAndClearPerCard() {
        PingAnTongUserTable student = card("u1", "c1");
        for (int i = 1; i <= 5; i++) {
            SettingResultTable row = new SettingResultTable();
            row.setUserId("u1");
            row.setCardId("c1");
            row.setMsg("m" + i);
            row.setTime("t" + i);
            db.insertOrUpdate(SettingResultTable.class, row);
        }
        SettingResultTable other = new SettingResultTable();
        other.setUserId("u1");
        other.setCardId("c2");
        other.setMsg("other");
        db.insertOrUpdate(SettingResultTable.class, other);

        // With the rows newest first (m5, m4, m3, m2, m1), arguments 1 and 2 skip one row and
        // return two: m4, then m3.
        List<SettingResultTable> page = db.getMessages(student, 1, 2);
        assertEquals(2, page.size());
        assertEquals("m4", page.get(0).getMsg());
        assertEquals("m3", page.get(1).getMsg());

        // After c1 is cleared, getPushHistory finds nothing for c1, while the c2 message is still
        // returned.
        db.clearMessages(context, "c1");
        assertEquals(0, db.getPushHistory(student, 0, 10).size());
        assertEquals(1, db.getMessages(card("u1", "c2"), 0, 10).size());
    }

    /** WhiteListActivity looks rows up by 1-based position and empties the table by its name. */
    @Test
    public void whiteListPositionsAndClearTable() {
        PingAnTongUserTable student = card("u1", "c1");
        for (String number : new String[]{"111", "222", "333"}) {
            WhiteList row = new WhiteList();
            row.setUserId("u1");
            row.setCardid("c1");
            row.setNumber(number);
            db.insertOrUpdate(WhiteList.class, row);
        }
        // Position 2 gives the second number written, and position 4 is past the three rows, so it
        // gives null.
        assertEquals("222", db.getWhiteList(student, 2).getNumber());
        assertNull(db.getWhiteList(student, 4));
        assertEquals(3, db.getWhiteLists(student).size());

        db.clearTable(WhiteList.TABLE_NAME);
        assertEquals(0, db.getWhiteLists(student).size());
    }
}
