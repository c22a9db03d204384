/*
 * launch asks the package manager which activity answers ACTION_MAIN with CATEGORY_LAUNCHER for
 * the app's package, then builds it with Robolectric's setup, which runs it through create, start,
 * resume and visible. The test checks that the login fields exist, prints every visible text, and
 * draws the decor view into a bitmap saved as PNG. Each test runs between TestHelper.startServer
 * and TestHelper.finishCalls.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as a device makes it: the launcher activity that the manifest names. The
 * README's start command runs this class; it prints the first screen's texts and writes
 * target/screen.png (graphics are native for every test: see the surefire argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestHelper.startServer();
    }

    @After
    public void finishCalls() throws Exception {
        TestHelper.finishCalls();
    }

    private Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest names no launcher activity, this throws
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // The class comes from the manifest entry, so the test follows whichever activity the
        // manifest names.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The explicit component keeps the intent's action and category, as a home screen sends
        // them.
        return Robolectric.buildActivity(launcher, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
    }

    @Test
    public void startsAtTheLoginForm() throws Exception {
        Activity activity = launch();
        assertNotNull(activity.findViewById(R.id.txt_UserName));
        assertNotNull(activity.findViewById(R.id.btn_login));
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("First screen: " + activity.getClass().getSimpleName() + "\n" + texts);
        // Needs a laid-out view: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands in the target folder under the working directory,
        // which must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint, so input fields show their placeholder text.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
