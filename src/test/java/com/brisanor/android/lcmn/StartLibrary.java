package com.brisanor.android.lcmn;

import static com.brisanor.android.lcmn.LibraryScreenTest.runMainLooperUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.lcmn.ui.LibraryItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import servers.ContentServer;
import servers.PaywallServer;

/**
 * The start (README): Robolectric is the host. It starts the content and paywall stand-ins on
 * 127.0.0.1, points the content server setting at the first and the synced sign-in server at the
 * second, gives Robolectric's device what a real one has (an ANDROID_ID, a network type name),
 * launches the package's launcher activity, runs the main looper until the library shows its
 * covers and the chosen tag, prints the tags, titles and buttons it shows and writes a screenshot to
 * target/library.png. Run it with `mvn -B test -Dtest=StartLibrary`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLibrary {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start();
        PaywallServer paywall = new PaywallServer(new File("stubs/servers/paywall.json"), 0);
        try {
            // Set before the launch, because the app's first requests on start go to this base
            // URL.
            BaseCoverpageNetworkRequest.BASE_URL = server.getUrl();
            // The synced configuration names its sign-in server through this variable, so it must
            // be set before the launch syncs.
            server.setVariable("login", paywall.getBaseUrl());
            LibraryDialogsTest.setDeviceFacts();
            System.out.println("Content server stand-in: " + server.getUrl());
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the activity class from the package's launch intent rather than naming it, so
            // a change of launcher in the manifest is followed.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            ViewGroup library = activity.findViewById(R.id.library_view);
            // Covers and the selected tag arrive from network answers on other threads, so both
            // are waited for before anything is read.
            runMainLooperUntil(() -> LibraryScreenTest.coversShown(library) && LibraryScreenTest.selectedTag(activity) != null);

            StringBuilder tags = new StringBuilder();
            ViewGroup tagsStrip = activity.findViewById(R.id.tags_recycler_view);
            for (int i = 0; i < tagsStrip.getChildCount(); i++) {
                TextView tag = (TextView) tagsStrip.getChildAt(i);
                // The selected tag prints in brackets, for example "tags: A [B] C".
                tags.append(tag.isSelected() ? " [" + tag.getText() + "]" : " " + tag.getText());
            }
            System.out.println(activity.getTitle() + ", tags:" + tags);
            for (int i = 0; i < library.getChildCount(); i++) {
                // The cast assumes every child of the library view is a LibraryItemView.
                LibraryItemView item = (LibraryItemView) library.getChildAt(i);
                System.out.println("  " + item.getActionTitleText().getText() + "  [" + LibraryScreenTest.buttonText(item) + "]");
            }

            View root = activity.getWindow().getDecorView();
            // The decor view must already be laid out by setup(); a zero width or height makes
            // createBitmap throw.
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing gives real pixels only under the NATIVE graphics mode set on the class.
            root.draw(new Canvas(screenshot));
            File file = new File("target/library.png");
            try (OutputStream out = new FileOutputStream(file)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
            paywall.stop();
        }
    }
}
