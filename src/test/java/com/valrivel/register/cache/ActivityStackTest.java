package com.valrivel.register.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valrivel.common.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Choosing another role on ChoseBusinessActivity closes the registration screens opened for the
 * old role, but the chooser itself stays open to go on with the new role.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the module alone, without the app's start-up work
public class ActivityStackTest {

    @Test
    public void roleChangeClosesTheOtherScreensButNotTheCaller() {
        Activity register = Robolectric.buildActivity(Activity.class).create().get();
        Activity chooser = Robolectric.buildActivity(Activity.class).create().get();
        Activity scan = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStack stack = ActivityStack.getInstance();
        stack.addActivity(register);
        stack.addActivity(chooser);
        stack.addActivity(scan);

        stack.finishAll(chooser);

        assertTrue(register.isFinishing());
        assertTrue(scan.isFinishing());
        assertFalse(chooser.isFinishing());
        // The chooser is still registered: the end of the flow closes it too.
        stack.finishAll();
        assertTrue(chooser.isFinishing());
    }
}
