package com.valrivel.register.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnodor.hdketang.AppRunner;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.BusinessTypeCache;
import com.valrivel.register.entity.AcountInfo2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 74, choosing a registration kind from the sign-in screen: the e-student-card choice caches the student
 * role and business type 1 and goes on to the card's mobile (the teacher choice: Register1ActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChoseBusinessActivityTest {

	private AppRunner app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void studentCardChoiceCachesRoleAndBusinessType() throws Exception {
		AppRunner.server();
		app = new AppRunner(false);
		app.launch();
		app.next(15000);
		app.settle(1000);
		app.press("register");
		assertTrue(app.next(3000) instanceof ChoseBusinessActivity);

		app.press("dianzixushengzhengzhuce");
		assertNotNull(app.next(15000));
		assertTrue(app.current() instanceof InputStudentMobileActivity);
		assertEquals(AcountInfo2.RoleDefine.student,
				AccountInfoCache.getInstance().getAccountInfo(app.current()).getRole().intValue());
		assertEquals(1, BusinessTypeCache.getInstance().getBusinessType(app.current()));
	}
}
