/*
 * Exercises the camera, photo preview, video preview and album screens, each launched through
 * ServiceHost with camera, audio and storage permissions granted first. setUp writes a ten-byte
 * a.jpg into the app's files folder. The previews use it as their image or video path, and the
 * Images provider builds its paths in its folder. Each test reads results from the result intent
 * the activity sets: the media type and path from the camera, and the chosen path from the
 * previews and the album.
 */
package com.cmcc.poc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.Screen;
import com.dalvelio.ptt.pttservice.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    final ServiceHost host = new ServiceHost();
    File photo;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.create();
        photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg");
        // Ten zero bytes are enough here: the previews only need a file at that path.
        Files.write(photo.toPath(), new byte[10]);
    }

    @Test
    public void theCameraTakesAPhotoAndAVideo() {
        CameraActivity camera = host.launch(CameraActivity.class, new Intent());
        // With no camera info added, one record press and then ok gives a photo result: media type
        // 0 and a path to a file that exists.
        camera.findViewById(R.id.camera_btn_record).performClick();
        ServiceHost.idle();
        camera.findViewById(R.id.camera_btn_ok).performClick();
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(0, result.getIntExtra(CameraActivity.MEDIA_TYPE, -1));
        assertTrue(new File(result.getStringExtra(CameraActivity.MEDIA_PATH)).exists());

        // the host's back camera records 480p
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is described as back-facing and given a 480p profile before the second launch,
        // so the new CameraActivity can set up video recording at that quality.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, 1, 2, 1000000, 30, 720, 480, 3, 1, 64000, 16000, 1));
        camera = host.launch(CameraActivity.class, new Intent());
        camera.findViewById(R.id.camera_btn_force).performClick();
        // a recording the recorder ends with an error is given up, and the next press records anew
        camera.findViewById(R.id.camera_btn_record).performClick();
        // The recorder is read from the private field mediaRecorder, and its registered error
        // listener is invoked directly as if the recorder had failed.
        MediaRecorder failed = ReflectionHelpers.getField(camera, "mediaRecorder");
        shadowOf(failed).getErrorListener().onError(failed, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        // After the error, this press starts a new recording instead of stopping one, so the
        // confirm bar stays gone. The press after it ends the recording.
        camera.findViewById(R.id.camera_btn_record).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.camera_confirm).getVisibility());
        camera.findViewById(R.id.camera_btn_record).performClick();
        camera.findViewById(R.id.camera_btn_ok).performClick();
        // Media type 1 with an .mp4 path marks a video result, against 0 for the photo above.
        assertEquals(1, shadowOf(camera).getResultIntent().getIntExtra(CameraActivity.MEDIA_TYPE, -1));
        assertTrue(shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.MEDIA_PATH).endsWith(".mp4"));
    }

    @Test
    public void previewsShowAndSelect() {
        PreviewActivity preview = host.launch(PreviewActivity.class, new Intent()
                .putExtra(PreviewActivity.IMAGE_PATH, photo.getPath()).putExtra(PreviewActivity.IMAGE_SELECT, true));
        // With IMAGE_SELECT true, confirm returns the shown image's path under IMAGE_PATH.
        preview.findViewById(R.id.preview_btn_confirm).performClick();
        assertEquals(photo.getPath(), shadowOf(preview).getResultIntent().getStringExtra(PreviewActivity.IMAGE_PATH));

        VideoPreActivity missing = host.launch(VideoPreActivity.class, new Intent().putExtra(VideoPreActivity.VIDEO_PATH, "/none.mp4"));
        // A video path with no file behind it shows the file-not-exist prompt instead of the
        // player.
        assertTrue(Screen.texts(missing).contains(missing.getString(R.string.videopre_prompt_file_not_exist)));

        VideoPreActivity video = host.launch(VideoPreActivity.class, new Intent()
                .putExtra(VideoPreActivity.VIDEO_PATH, photo.getPath()).putExtra(VideoPreActivity.VIDEO_SELECT, true));
        View play = video.findViewById(R.id.video_btn_play);
        play.performClick();
        // Pressing play hides the play button.
        assertEquals(View.GONE, play.getVisibility());
        video.findViewById(R.id.videopre_btn_confirm).performClick();
        // With VIDEO_SELECT true, confirm returns the played path under VIDEO_PATH.
        assertEquals(photo.getPath(), shadowOf(video).getResultIntent().getStringExtra(VideoPreActivity.VIDEO_PATH));
    }

    /** The device's image store: two images of one day and one of another. */
    public static class Images extends ContentProvider {
        /**
         * Folder that each returned image path is built in.
         */
        final String dir;

        Images(String dir) {
            this.dir = dir;
        }

        @Override
        public boolean onCreate() {
            // There is nothing to set up, so creation always reports success.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes its column names from the caller's projection, so each row's three
            // values fill the caller's first three columns in order. Any query gets the same three
            // rows, newest first.
            MatrixCursor cursor = new MatrixCursor(projection);
            long day = 1700000000L;
            // c.jpg is 86400 seconds, one day, after a.jpg, and b.jpg is 60 seconds after a.jpg.
            // That puts a.jpg and b.jpg on one day and c.jpg on another, which is what the test's
            // count of two date labels expects.
            cursor.addRow(new Object[]{3L, day + 86400, dir + "/c.jpg"});
            cursor.addRow(new Object[]{2L, day + 60, dir + "/b.jpg"});
            cursor.addRow(new Object[]{1L, day, dir + "/a.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theAlbumGroupsImagesByDayAndReturnsThePick() {
        // Registered under the media authority before launch, so the album's query reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal("media", new Images(photo.getParent()));
        AlbumSelectActivity album = host.launch(AlbumSelectActivity.class, new Intent());
        GridView grid = (GridView) album.findViewById(R.id.album_grid);
        int dates = 0;
        // Each cell is built fresh with no recycled view. A cell counts when its date label is
        // visible, and the test expects that on two cells, one per day.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView date = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.album_txt_date);
            dates += date.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(2, dates);
        // Position 0 is the first row the provider returned, c.jpg, and its full path comes back
        // under ImagePath.
        grid.performItemClick(null, 0, 0);
        assertEquals(photo.getParent() + "/c.jpg", shadowOf(album).getResultIntent().getStringExtra("ImagePath"));
    }
}
