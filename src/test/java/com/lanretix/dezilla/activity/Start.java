package com.lanretix.dezilla.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanretix.povodata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.webkit.ShadowWebEngine;

/**
 * The start (README "Start", `mvn -B -o -q test -Pstart`): starts the stand-ins and MainActivity as the launcher
 * does, waits for the first screen after the splash (with -Dstart.login=true it taps the login button and signs
 * in first), prints the screen and its visible texts, and saves a screenshot of it as PNG (start.png, by default
 * target/start/screen.png). Not one of the tests: the build's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun().launch();
        Fragment screen = run.await(LogoutFragment.class);
        // Boolean.getBoolean is true only when the system property is "true"; unset means no
        // login.
        if (Boolean.getBoolean("start.login")) {
            screen.getView().findViewById(R.id.button_login).performClick();
            run.auth();
            // Waits until a screen other than the splash or the logout screen is shown; null keeps
            // the wait going.
            screen = AppRun.await(() -> {
                Fragment shown = run.activity.getFragmentManager().findFragmentById(R.id.main_content);
                return shown instanceof LaunchFragment || shown instanceof LogoutFragment ? null : shown;
            });
        }
        // Lets pending layout and drawing finish before the text is collected and the screenshot
        // is taken.
        AppRun.idle();

        View root = run.activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen: ").append(screen.getClass().getSimpleName()).append('\n');
        describe(root, out);
        System.out.print(out);

        // The size comes from the laid-out decor view; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start/screen.png"));
        png.getParentFile().mkdirs();
        try (OutputStream file = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The visible texts under a view, in layout order; a web view by its URL and the text of its page. */
    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons are TextViews, so their labels are listed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            String body = ((ShadowWebEngine) Shadow.extract(view)).getLastBody();
            out.append("  [web page ").append(((WebView) view).getUrl()).append("]\n");
            if (body != null) {
                // Script and style blocks are removed with their content first, so their code
                // never shows as text; \1 matches the same closing tag. Then every tag becomes a
                // line break: "<p>A</p><p>B</p>" gives "A" and "B".
                for (String line : body.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]+>", "\n")
                        .split("\n")) {
                    if (!line.trim().isEmpty()) {
                        out.append("    ").append(line.trim()).append('\n');
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            // Children are described in child order, which is the layout order printed.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
