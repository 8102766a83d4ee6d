/*
 * Feeds a photo grid in which albums are grouped by date and each date group starts on a new row.
 * The constructor and setNumColumns rebuild gridAlbumList from albumList. They pad each finished
 * group with blank Album entries so it fills whole rows. getView reads each entry's groupIndex to
 * decide whether the date label shows, only holds its space, or collapses. The cell size comes
 * from setLayoutParams. releaseResources nulls both lists and the context, so the adapter must not
 * be drawn or counted after it.
 */
package com.cmcc.poc.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.models.Album;
import com.cmcc.poc.utils.DrawableUtil;

import java.util.ArrayList;

public class AlbumSelectAdapter extends BaseAdapter {
    private ArrayList<Album> albumList;
    private ArrayList<Album> gridAlbumList;
    private LayoutInflater layoutInflater;
    /**
     * Must match the grid's column count, because padding and label rows are computed from it;
     * setNumColumns keeps them in step.
     */
    private int numColumns = 3;
    private Context context;
    // 子控件宽高
    private int size;

    public AlbumSelectAdapter(Context context, ArrayList<Album> albumList) {
        this.albumList = albumList;
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
        generateGridAlbumList();
    }

    /**
     * Writes groupIndex into the source albums in place. Padding is added only when a new date
     * begins, so the last group is never padded. Example with 3 columns and dates A,A,A,A,B: when
     * B arrives curCount is 4, 4 % 3 = 1, so two blanks with groupIndex 4 and 5 are added before B
     * gets groupIndex 0. album.date must be non-null.
     */
    private void generateGridAlbumList() {
        String curDate = "";
        int curCount = 0;
        gridAlbumList = new ArrayList<>();
        for (Album album : albumList) {
            if (!album.date.equals(curDate)) {
                int paddingCount = (curCount % numColumns != 0) ? (numColumns - curCount % numColumns) : 0;
                for (int i = 0; i < paddingCount; i++) {
                    // An id of 0 and an empty cover make getView draw this cell as an invisible
                    // image. Its groupIndex is at least 1, so it never shows the date.
                    Album paddingAlbum = new Album(0L, curDate, "");
                    paddingAlbum.groupIndex = curCount + i;
                    gridAlbumList.add(paddingAlbum);
                }
                curDate = album.date;
                curCount = 0;
            }
            album.groupIndex = curCount;
            gridAlbumList.add(album);
            curCount++;
        }
    }

    @Override
    public int getCount() {
        return gridAlbumList.size();
    }

    @Override
    public Album getItem(int position) {
        return gridAlbumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setLayoutParams(int size) {
        this.size = size;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        generateGridAlbumList();
    }

    public void releaseResources() {
        albumList = null;
        gridAlbumList = null;
        context = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Album album = null;
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_album_select, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.album_img);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.album_txt_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // size stays 0 until setLayoutParams is called.
        viewHolder.imageView.getLayoutParams().width = size;
        viewHolder.imageView.getLayoutParams().height = size;

        album = gridAlbumList.get(position);
        // With 3 columns, index 0 shows the date and indexes 1 and 2 keep an invisible label so
        // the first row stays aligned. Index 3 and beyond drop the label so later rows have no
        // header gap.
        if (album.groupIndex == 0) {
            viewHolder.textView.setText(album.date);
            viewHolder.textView.setVisibility(View.VISIBLE);
        } else if (album.groupIndex < numColumns) {
            viewHolder.textView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.textView.setVisibility(View.GONE);
        }

        // Only real photos load. The id is appended to the external images content URI, so id 42
        // gives ".../images/media/42".
        if ((!album.cover.equals("") && 0L != album.id)) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(uri, "" + album.id);
            DrawableUtil.displayImage(viewHolder.imageView, uri.toString());
        } else {
            viewHolder.imageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Stored in the row's tag, so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }

}
