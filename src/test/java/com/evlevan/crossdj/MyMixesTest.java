/*
 * Covers the My Mixes list from the collection activity's second menu item. Two mixes are put in
 * through the provider: one real click-track file and one path that does not exist. The test plays
 * and stops the first mix, picks a cover image for the second through a content chooser result,
 * and renames the second in the edit activity. It then shares the first through the last listed
 * service. Many steps call rowTexts before asserting, because laying the list out again is what
 * brings each row up to date.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.widgets.MixUploadLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.evlevan.crossdj.TestSupport.clickTrack;
import static com.evlevan.crossdj.TestSupport.insert;
import static com.evlevan.crossdj.TestSupport.rowTexts;
import static com.evlevan.crossdj.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMixesTest {

    @Test
    public void mixesListPlayCoverEditAndShareWithUpload() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File mixFile = clickTrack(new File(files, "club.wav"), 120, 2);
        // Robolectric's media player needs media info registered for this data source before it
        // can prepare it. Here that is a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mixFile.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        insert(CrossMediaStore.Mixes.CONTENT_URI, "title", "Club mix", "_data", mixFile.getPath(), "comments", "late", "duration", 2000);
        // 3725000 ms is 3725 s, or 62 minutes and 5 seconds. The duration column below shows
        // 62:05, so minutes are not carried into hours.
        insert(CrossMediaStore.Mixes.CONTENT_URI, "title", "Sunset mix", "_data", "/sunset.wav", "comments", "", "duration", 3725000);
        final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MyMixesFragment);
        final MyMixesFragment fragment = (MyMixesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final ListView list = fragment.getListView();
        waitFor(() -> list.getCount() == 2);
        assertEquals("My Mixes", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("Club mix", "Sunset mix"), rowTexts(list, R.id.mixTitle));
        assertEquals(Arrays.asList("0:02", "62:05"), rowTexts(list, R.id.mixDuration));

        // The first click starts the club mix and marks only its button. The second click stops it
        // and clears the mark.
        list.getChildAt(0).findViewById(R.id.playMixButton).performClick();
        rowTexts(list, R.id.mixTitle);
        assertTrue(list.getChildAt(0).findViewById(R.id.playMixButton).isSelected());
        assertFalse(list.getChildAt(1).findViewById(R.id.playMixButton).isSelected());
        list.getChildAt(0).findViewById(R.id.playMixButton).performClick();
        rowTexts(list, R.id.mixTitle);
        assertFalse(list.getChildAt(0).findViewById(R.id.playMixButton).isSelected());

        // Tapping the second row's cover must start an image chooser for a result. Feeding back a
        // file Uri of the blue image must make that row's cover show blue.
        list.getChildAt(1).findViewById(R.id.cover).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File image = new File(files, "picked.png");
        Bitmap picked = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(image);
        picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> {
            rowTexts(list, R.id.mixTitle);
            ImageView cover = (ImageView) list.getChildAt(1).findViewById(R.id.cover);
            return cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1) == Color.BLUE;
        });

        // The edit activity is built from the intent the list started. Saving must finish it and
        // rename the row in the list after a reload.
        list.getChildAt(1).findViewById(R.id.editMixButton).performClick();
        Activity edit = Robolectric.buildActivity(EditMyMixActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.editMixTitle);
        assertEquals("Sunset mix", title.getText().toString());
        title.setText("Sunrise mix");
        edit.findViewById(R.id.saveMixButton).performClick();
        assertTrue(edit.isFinishing());
        waitFor(() -> rowTexts(list, R.id.mixTitle).equals(Arrays.asList("Club mix", "Sunrise mix")));

        list.getChildAt(0).findViewById(R.id.shareMixButton).performClick();
        Activity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Club mix", ((TextView) share.findViewById(R.id.shareMixTitle)).getText().toString());
        ViewGroup services = (ViewGroup) share.findViewById(R.id.shareServices);
        // The last service in the share screen performs the upload. Its status line sits in the
        // first row's view tagged SoundCloud.
        services.getChildAt(services.getChildCount() - 1).performClick();
        final View uploadRow = list.getChildAt(0).findViewWithTag("SoundCloud");
        waitFor(() -> "SoundCloud: uploaded".equals(((TextView) uploadRow.findViewById(R.id.uploadStatus)).getText().toString()));
        assertEquals(View.VISIBLE, uploadRow.getVisibility());
        ((MixUploadLayout) list.getChildAt(1)).onUploadProgress("SoundCloud", mixFile.getPath(), 50);
        assertEquals(View.GONE, list.getChildAt(1).findViewWithTag("SoundCloud").getVisibility());
        // The upload must leave a byte-for-byte copy of the mix under files/remote/SoundCloud.
        assertArrayEquals(java.nio.file.Files.readAllBytes(mixFile.toPath()),
                java.nio.file.Files.readAllBytes(new File(files, "remote/SoundCloud/club.wav").toPath()));
    }
}
