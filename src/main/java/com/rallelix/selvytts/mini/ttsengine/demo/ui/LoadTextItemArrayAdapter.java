/*
 * Renders a list of text files as rows that show each file's name and the directory it sits in.
 * Row count and row content come from the adapter's own mTextArrayList, not from ArrayAdapter's
 * internal storage, which this constructor leaves empty. The constructor copies the given list,
 * while setData adopts the caller's list object itself, so later changes to that list are seen by
 * the next getCount or getView. Rows are inflated once and reused through a ViewHolder kept in the
 * view's tag.
 */
package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallelix.selvytts.mini.ttsengine.Constant;
import com.rallelix.selvytts.mini.ttsengine.R;

import java.io.File;
import java.util.ArrayList;

public class LoadTextItemArrayAdapter extends ArrayAdapter<File> {
    private static final String TAG = "LoadTextItemAdapter";
    private ArrayList<File> mTextArrayList;
    private LayoutInflater mInflater = null;
    private boolean mIsFirst = true;

    public LoadTextItemArrayAdapter(Context context, int textViewResourceId, ArrayList<File> textArrayList) {
        super(context, textViewResourceId);

        // A copy, so changes to the caller's list do not reach the adapter until setData hands it
        // a list directly.
        mTextArrayList = new ArrayList<File>(textArrayList);
        mInflater = LayoutInflater.from(context);
        mIsFirst = true;
    }

    @Override
    public int getCount() {
        return mTextArrayList.size();
    }

    public void setData(ArrayList<File> textArrayList) {
        // Stores the reference without copying; the adapter then shares the list with its caller.
        mTextArrayList = textArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (Constant.DEBUG) {
            Log.d(TAG, "ImportTextListArrayAdapter, getView");
        }

        ViewHolder mHolder;
        if (v == null) {
            if (Constant.DEBUG) {
                Log.d(TAG, "ImportTextListArrayAdapter, getView is null");
            }

            v = mInflater.inflate(R.layout.item_load_text, null);

            mHolder = new ViewHolder();
            v.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) v.getTag();
        }

        // The views are looked up again on every call, whether the row is new or reused, so the
        // holder only carries them between calls.
        mHolder.mText = (TextView) v.findViewById(R.id.file_name);
        String name = mTextArrayList.get(position).getName();
        mHolder.mText.setText(name);

        mHolder.mPathText = (TextView) v.findViewById(R.id.file_path);
        String path = mTextArrayList.get(position).getPath();
        // The directory is the path up to the last occurrence of the name. For example,
        // "/sdcard/TTS/a.txt" with name "a.txt" gives "/sdcard/TTS/".
        String pathDir = path.substring(0, path.lastIndexOf(name));
        mHolder.mPathText.setText(pathDir);

        // The first row drawn pauses the calling thread for 100 ms; if that sleep is interrupted,
        // mIsFirst stays true and the next row pauses again.
        if (mIsFirst) {
            try {
                Thread.sleep(100);

                mIsFirst = false;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return v;
    }

    static class ViewHolder {
        private TextView mText;
        private TextView mPathText;
    }

}
