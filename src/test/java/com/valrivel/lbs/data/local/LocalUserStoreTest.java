package com.valrivel.lbs.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnodor.hdketang.database.UnxinContentProvider;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.BaseApp;
import com.valrivel.lbs.core.db.LbsDataManager;
import com.valrivel.lbs.datafactory.bean.CardInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AccountManager stores the signed-in parent's student card here; the map and card screens read
 * the cards of whoever is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the module alone, without the app's start-up work
public class LocalUserStoreTest {
    private Context context;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(UnxinContentProvider.class, "com.ralnodor.hdketang.db");
    }

    @After
    public void close() {
        LbsDataManager.release();
    }

    private void signIn(String userId) {
        User user = new User();
        user.setUserId(userId);
        UserDbUtil.saveUser(context, user);
    }

    private static List<CardInfoBean> card(String cardId, String name, int type, String mobile) {
        CardInfoBean card = new CardInfoBean();
        card.setCardId(cardId);
        card.setCardName(name);
        card.setCardType(type);
        card.setStuCode("S" + cardId);
        card.setStuMobile(mobile);
        return new ArrayList<CardInfoBean>(Collections.singletonList(card));
    }

    /** Saving a card again updates its row; other parents' cards are neither read nor cleared. */
    @Test
    public void cardsBelongToTheSignedInUser() {
        signIn("parentA");
        LocalUserStore store = LocalUserStore.getInstance();
        store.saveCards(context, card("380100", "小明", 1, "13800000001"));
        store.saveCards(context, card("380100", "小明", 1, "13800000002"));
        assertEquals(1, store.getUsers(context).size());
        PingAnTongUserTable row = store.getUsers(context).get(0);
        assertEquals("parentA", row.getUserId());
        assertEquals("13800000002", row.getStumobile());
        assertEquals(1, row.getCardtype());

        UserDbUtil.clearUsers(context);
        signIn("parentB");
        assertEquals(0, store.getUsers(context).size());
        store.saveCards(context, card("520200", "小红", 2, "13900000001"));
        store.clear(context);
        assertEquals(0, store.getUsers(context).size());
        assertEquals("380100", store.getUserTable(context, "parentA").getCardid());
        assertNull(store.getUserTable(context, "parentB"));
    }
}
