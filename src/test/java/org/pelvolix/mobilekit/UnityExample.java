package org.pelvolix.mobilekit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part under Robolectric, the Android host. It launches MobileKitActivity,
 * asks for a cropped camera photo, answers the camera and crop apps with RESULT_OK, shares the path
 * Unity received, and prints what Unity received and the share chooser.
 * Run: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void takeCropAndShare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MobileKitActivity activity = Robolectric.buildActivity(MobileKitActivity.class).setup().get();

        activity.OpenImagePicker("camera", "cropped");
        for (String app : new String[]{"camera", "crop app"}) {
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println(app + " started: " + started.intent + " " + started.intent.getExtras());
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        }

        String path = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
            path = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }

        activity.Share("My score", "Look at this!", path);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("chooser: " + chooser + " " + chooser.getExtras());
        Bundle send = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras();
        System.out.println("shared: " + send);
    }
}
