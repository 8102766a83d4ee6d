/*
 * Drives the upload screens of the app under Robolectric, using the logged-in state inherited from
 * LoggedIn. Records are created through MediaUploadManager, and then the list screen, the capture
 * screen and the database are checked against each other. Before each test, takePhoto writes a
 * 20000-byte file in the app's files directory, and both record and collect point at it. record
 * switches the user info so that an upload succeeds or fails, then waits for the manager to
 * finish. collect opens the capture screen for a stored record or a new one. Every wait goes
 * through ServiceHost.idle or ServiceHost.waitFor, so background uploads settle before anything is
 * asserted.
 */
package com.cmcc.poc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.poc.LoggedIn;
import com.cmcc.poc.R;
import com.dalvelio.ptt.constant.MediaUploadConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.manager.MediaUploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends LoggedIn {
    /**
     * The one file every upload in this class uses. It is rewritten before each test, and the
     * missing-file test deletes it, so no test may rely on it surviving another.
     */
    File photo;

    @Before
    public void takePhoto() throws Exception {
        // The file lives under the main activity's getFilesDir. Files.write creates or truncates
        // it, so each test starts with exactly 20000 zero bytes.
        photo = new File(main.getFilesDir(), "report.jpg");
        Files.write(photo.toPath(), new byte[20000]);
    }

    /**
     * Creates one upload record for the test file and blocks until its upload is over. With
     * uploaded false, the second user-info value is set to 000000, and the list test expects that
     * record to end with the failure status.
     */
    MediaUploadEntity record(boolean uploaded) {
        PttLoginSp.instance().setUserInfo(ME, uploaded ? "123456" : "000000");
        MediaUploadEntity entity = MediaUploadManager.instance().uploadMedia(null, photo.getPath(), null, true, 0, "路口", "39.9", "116.3");
        // the upload is over once the manager has no thread for it
        ServiceHost.waitFor(() -> MediaUploadManager.instance().getMediaSchedule(entity.getId()) == -1);
        // Setting 123456 back matters because later steps in the same test, such as the long-click
        // reupload, are expected to succeed.
        PttLoginSp.instance().setUserInfo(ME, "123456");
        return entity;
    }

    /**
     * Finds the row for a record id by scanning the adapter. equals is needed because ids are
     * boxed Longs, and == would compare references outside the small cached range. It returns null
     * when the id is not listed, so a chained findViewById throws and fails the test.
     */
    static View row(ListView list, Long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MediaUploadEntity) list.getAdapter().getItem(i)).getId().equals(id)) {
                // A null convertView makes the adapter build a fresh row bound to item i, whatever
                // the ListView has laid out.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void theUploadListShowsReuploadsAndDeletesRecords() throws Exception {
        // The first record should end as a success and the second as a failure, so the list holds
        // one row of each status.
        MediaUploadEntity done = record(true);
        MediaUploadEntity failed = record(false);
        main.findViewById(R.id.drawer_upload).performClick();
        UploadActivity screen = host.next(UploadActivity.class);
        // Idling lets the screen load its records before the adapter is counted.
        ServiceHost.idle();
        ListView list = (ListView) screen.findViewById(R.id.upload_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.success), ((TextView) row(list, done.getId()).findViewById(R.id.item_txt_status)).getText().toString());
        assertEquals(screen.getString(R.string.failure), ((TextView) row(list, failed.getId()).findViewById(R.id.item_txt_status)).getText().toString());

        // A short click on a finished record's upload button opens the capture screen, with the
        // record id passed as mediaId.
        row(list, done.getId()).findViewById(R.id.item_upload).performClick();
        assertEquals((long) done.getId(), started(screen, UploadCollectActivity.class).getLongExtra("mediaId", 0));

        // A long click on the failed record's button uploads it again. The wait succeeds only
        // because record restored the user-info value that lets uploads succeed.
        row(list, failed.getId()).findViewById(R.id.item_upload).performLongClick();
        ServiceHost.waitFor(() -> PttDBInterface.instance().getMediaUpload(failed.getId()).getStatus() == MediaUploadConstant.UPLOAD_SUCCESS);

        // Deleting one row asks for confirmation; the right dialog button confirms, and the record
        // is then gone from the database.
        row(list, done.getId()).findViewById(R.id.item_btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(null, PttDBInterface.instance().getMediaUpload(done.getId()));

        // Delete-all from the popup menu, confirmed the same way, empties the upload table.
        screen.findViewById(R.id.upload_btn_menu).performClick();
        shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_menu_delete_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(PttDBInterface.instance().getMediaUpload().isEmpty());
        // A second delete-all with no records left shows the no-record prompt.
        screen.findViewById(R.id.upload_btn_menu).performClick();
        shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_menu_delete_all).performClick();
        assertTrue(shown(screen).contains(screen.getString(R.string.upload_prompt_no_record)));

        // The album picker's result carries ImagePath, and the screen forwards that path to the
        // capture screen as mediaPath.
        screen.findViewById(R.id.upload_btn_upload).performClick();
        screen.findViewById(R.id.upload_btn_album).performClick();
        Intent album = started(screen, AlbumSelectActivity.class);
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("ImagePath", photo.getPath()));
        assertEquals(photo.getPath(), started(screen, UploadCollectActivity.class).getStringExtra("mediaPath"));
    }

    /**
     * Launches the capture screen for media type 0 and the test file. The tests pass -1 when no
     * stored record is meant and a stored id to reopen one.
     */
    UploadCollectActivity collect(long mediaId) {
        return host.launch(UploadCollectActivity.class, new Intent(main, UploadCollectActivity.class)
                .putExtra("mediaType", 0).putExtra("mediaId", mediaId).putExtra("mediaPath", photo.getPath()));
    }

    @Test
    public void aReportIsCapturedWithItsLocationAndUploaded() {
        // Permissions and the enabled GPS provider are set before collect, so the screen starts
        // with them already in place.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UploadCollectActivity screen = collect(-1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.3);
        // The simulated fix of 39.9, 116.3 is expected in the label as the format string filled
        // with longitude first, then latitude.
        shadowOf(locations).simulateLocation(fix);
        ServiceHost.idle();
        assertEquals(screen.getString(R.string.upload_collect_location_format, 116.3, 39.9),
                ((TextView) screen.findViewById(R.id.upload_txt_location)).getText().toString());

        // The compressed-quality option and a description are chosen before uploading; the stored
        // record is later checked for that description and the latitude.
        screen.findViewById(R.id.upload_img_quality_compress).performClick();
        ((TextView) screen.findViewById(R.id.upload_edit_desc)).setText("东门");
        screen.findViewById(R.id.upload_btn_upload).performClick();
        assertTrue(shown(screen).contains(screen.getString(R.string.upload_collect_uploading)));
        // Waiting on isFinishing holds the test until the screen closes itself, and only then is
        // the database read.
        ServiceHost.waitFor(screen::isFinishing);
        // get(0) is the record this upload created, the only one this test makes.
        MediaUploadEntity sent = PttDBInterface.instance().getMediaUpload().get(0);
        assertEquals(MediaUploadConstant.UPLOAD_SUCCESS, sent.getStatus());
        assertEquals(39.9, sent.getLatitude(), 0.001);
        assertEquals("东门", sent.getMediaDesc());
    }

    @Test
    public void aFailedUploadSaysSoAndAMissingFileIsReported() throws Exception {
        // With this user-info value the upload fails, and the wait ends when the failure prompt is
        // on screen.
        PttLoginSp.instance().setUserInfo(ME, "000000");
        UploadCollectActivity screen = collect(-1);
        screen.findViewById(R.id.upload_btn_upload).performClick();
        ServiceHost.waitFor(() -> shown(screen).contains(screen.getString(R.string.upload_collect_upload_failure)));

        // The failed record's id reopens the capture screen after its file is deleted, and the
        // screen reports the file as missing.
        Long id = PttDBInterface.instance().getMediaUpload().get(0).getId();
        Files.delete(photo.toPath());
        UploadCollectActivity missing = collect(id);
        assertTrue(shown(missing).contains(missing.getString(R.string.upload_collect_prompt_file_is_not_exist)));
    }
}
