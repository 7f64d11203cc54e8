package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.EntryActivity;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (README's start command): the manifest's application and its launcher entries, against the quiz server
 * replacement; with no login token each entry opens the login screen, and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void eachLauncherEntryOpensLoginScreenWithoutToken() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SafeApplication);
        assertNotNull(SafeApplication.getJobManager());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
            String name = entry.activityInfo.name;
            entries.add(name);
            Activity home = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(launch).setClassName(app, name)).setup().get();
            LoginPinActivity login = QuizTakeJobsTest.next(home, LoginPinActivity.class);
            for (int id : new int[]{R.id.til_email_id, R.id.til_code, R.id.login_btn, R.id.Sign_up, R.id.resetpasscode}) {
                assertTrue(login.findViewById(id).isShown());
            }
            System.out.println(name + " opens the login screen, which shows: " + Screens.visibleTexts(login));
        }
        assertEquals(Arrays.asList(CourseListActivity.class.getName(), EntryActivity.class.getName()), entries);
    }
}
