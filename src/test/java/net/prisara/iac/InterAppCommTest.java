/*
 * Checks the InterAppComm plugin through the bridge on three things: whether a package is
 * installed and starting it with the stored token, the token read from the newest intent the
 * activity received, and values kept per key in SharedPreferences. Each test calls start itself,
 * because one of them needs a token in the launch intent.
 */
package net.prisara.iac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import net.prisara.lannevik.BridgeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterAppCommTest extends BridgeTest {
    @Test
    public void checksAndOpensInstalledAppWithToken() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        PackageManager packageManager = activity.getPackageManager();
        // The fake app gets a MAIN/LAUNCHER filter, so it counts as installed and can be launched;
        // com.example.missing has no such filter.
        shadowOf(packageManager).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(other, launcher);

        // The found case answers with the string "true", not a boolean, and a missing package
        // gives an error carrying "not_found".
        assertTrue(exec("InterAppComm", "isAppInstalled", "com.example.other").contains(",true,1,[\"true\"]"));
        assertTrue(exec("InterAppComm", "isAppInstalled", "com.example.missing").contains(",false,9,[\"not_found\"]"));
        assertTrue(exec("InterAppComm", "open", "com.example.missing").contains(",false,9,[\"not_found\"]"));

        assertTrue(exec("InterAppComm", "nope").contains(",false,7,[\"Invalid action\"]"));
        exec("InterAppComm", "setToken", "T-1");
        // Posted and settled rather than waited on with exec, and then the started intent is read
        // directly from the shadow.
        post("InterAppComm", "open", "com.example.other");
        settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(other, started.getComponent());
        assertEquals("T-1", started.getStringExtra("token"));
        // FLAG_ACTIVITY_NEW_TASK starts the other app in a task of its own.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tokenComesFromNewestIntentUntilRemoved() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).putExtra("token", "launch"));
        assertTrue(exec("InterAppComm", "getToken").contains("[\"launch\"]"));

        // newIntent delivers a later intent to the running activity, and its token replaces the
        // one from launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("token", "newer"));
        assertTrue(exec("InterAppComm", "getToken").contains("[\"newer\"]"));

        exec("InterAppComm", "removeToken");
        // After removal the token is null, not an empty string.
        assertTrue(exec("InterAppComm", "getToken").contains(",true,1,[null]"));
    }

    @Test
    public void storesDataUnderEachKey() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        exec("InterAppComm", "set", "alpha", "first");
        exec("InterAppComm", "set", "beta", "second");
        assertTrue(exec("InterAppComm", "get", "alpha").contains("[\"first\"]"));
        assertTrue(exec("InterAppComm", "get", "beta").contains("[\"second\"]"));
        // SHA-1 of "beta"
        assertEquals("second", activity.getSharedPreferences("a295e0bdde1938d1fbfd343e5a3e569e868e1465", Context.MODE_PRIVATE)
            .getString("data", null));

        exec("InterAppComm", "remove", "alpha");
        // A removed key reads back as an empty string, and the other keys are untouched.
        assertTrue(exec("InterAppComm", "get", "alpha").contains("[\"\"]"));
        assertTrue(exec("InterAppComm", "get", "beta").contains("[\"second\"]"));
    }
}
