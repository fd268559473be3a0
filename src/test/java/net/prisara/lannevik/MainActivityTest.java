/*
 * Starts the activity and checks that the bridge's WebView sits in a CoordinatorLayout whose
 * padding follows the window insets.
 */
package net.prisara.lannevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BridgeTest {
    @Test
    public void startsBridgeAndPadsForSystemBarsAndKeyboard() {
        start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("androidBridge"));
        assertTrue(webView().getParent() instanceof CoordinatorLayout);
        View layout = (View) webView().getParent();

        // System bars of 40 at the top and 30 at the bottom become padding of the same sizes.
        ViewCompat.dispatchApplyWindowInsets(layout, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
            .build());
        assertEquals(40, layout.getPaddingTop());
        assertEquals(30, layout.getPaddingBottom());

        // With a 300 keyboard inset, the bottom padding follows the keyboard instead of the bar's
        // 30, and the top stays 40.
        ViewCompat.dispatchApplyWindowInsets(layout, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        assertEquals(40, layout.getPaddingTop());
        assertEquals(300, layout.getPaddingBottom());
    }
}
