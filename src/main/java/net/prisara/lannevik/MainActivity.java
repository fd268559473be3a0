/*
 * Pads the layout that holds the Capacitor web view by the system bar insets, using the keyboard
 * height at the bottom whenever the keyboard is open.
 */
package net.prisara.lannevik;

import android.os.Bundle;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the web view's parent to be a CoordinatorLayout, or it throws here.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(com.getcapacitor.android.R.id.webview).getParent();
        ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Keep content clear of the system bars and, when shown, the keyboard
            view.setPadding(0, barInsets.top, 0, imeInsets.bottom > 0 ? imeInsets.bottom : barInsets.bottom);
            // Consuming the insets keeps them from reaching child views, so the web view is not
            // padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
