package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README's start command): the manifest's application and launcher, against the quiz server
 * replacement; with no login token the login screen opens, and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void launcherOpensLoginScreenWithoutToken() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SafeApplication);
        assertNotNull(SafeApplication.getJobManager());

        CourseListActivity home = Robolectric.buildActivity(CourseListActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginPinActivity.class.getName(), next.getComponent().getClassName());

        LoginPinActivity login = Robolectric.buildActivity(LoginPinActivity.class, next).setup().get();
        for (int id : new int[]{R.id.til_email_id, R.id.til_code, R.id.login_btn, R.id.Sign_up, R.id.resetpasscode}) {
            assertTrue(login.findViewById(id).isShown());
        }
        System.out.println("Login screen shows: " + Screens.visibleTexts(login));
    }
}
