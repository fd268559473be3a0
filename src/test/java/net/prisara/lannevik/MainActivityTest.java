package net.prisara.lannevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBridgeAndPadsForSystemBarsAndKeyboard() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView.getParent() instanceof CoordinatorLayout);
        assertTrue(shadowOf(webView).getJavascriptInterface("androidBridge") != null);

        View layout = (View) webView.getParent();
        ViewCompat.dispatchApplyWindowInsets(layout, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
            .build());
        assertEquals(40, layout.getPaddingTop());
        assertEquals(30, layout.getPaddingBottom());

        ViewCompat.dispatchApplyWindowInsets(layout, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        assertEquals(40, layout.getPaddingTop());
        assertEquals(300, layout.getPaddingBottom());
    }
}
