/*
 * Lists every image row of the external MediaStore, newest added first, in a four-column grid, and
 * hands the tapped image's path back to the caller. loadAlbums builds the whole list on the main
 * thread during onCreate. The adapter holds that list from then on, and onItemClick reads items
 * back from it by position.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.adapter.AlbumSelectAdapter;
import com.cmcc.poc.ui.models.Album;
import com.cmcc.poc.utils.DisplayMetricsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Picks one of the device's images, newest first, grouped by the day each was taken. Returns
 * RESULT_OK with the image's file path in the "ImagePath" extra.
 */
public class AlbumSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String IMAGE_PATH = "ImagePath";
    /**
     * Number of grid columns; it also divides the screen width to size each cell.
     */
    private static final int NUM_COLUMNS = 4;

    private AlbumSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);
        ImageButton btnBack = (ImageButton) findViewById(R.id.album_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.album_grid);
        adapter = new AlbumSelectAdapter(this, loadAlbums());
        // Each cell gets an equal share of the screen width; for example, a 1080-pixel-wide screen
        // gives 1080 / 4 = 270 pixels per cell.
        adapter.setLayoutParams(DisplayMetricsUtil.shareInstance(this).getScreenWidth() / NUM_COLUMNS);
        adapter.setNumColumns(NUM_COLUMNS);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the adapter let go of what it holds once the screen is gone.
        adapter.releaseResources();
    }

    private ArrayList<Album> loadAlbums() {
        ArrayList<Album> albums = new ArrayList<Album>();
        // Cursor columns come back in projection order, so the loop below reads index 0 as _ID, 1
        // as DATE_ADDED and 2 as DATA, the file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // ContentResolver.query can return null, and in that case the grid is shown empty.
        if (cursor != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            while (cursor.moveToNext()) {
                // DATE_ADDED counts seconds, so it is multiplied by 1000 into the milliseconds
                // Date expects. The result is then formatted as a day string in the default locale
                // and time zone.
                albums.add(new Album(cursor.getLong(0), format.format(new Date(cursor.getLong(1) * 1000)), cursor.getString(2)));
            }
            cursor.close();
        }
        return albums;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Album album = adapter.getItem(position);
        // An item with id 0 or an empty path is not returned; the tap is ignored and the screen
        // stays open.
        if (album.id == 0L || album.cover.equals("")) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(IMAGE_PATH, album.cover);
        setResult(RESULT_OK, data);
        finish();
    }
}
