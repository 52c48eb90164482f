package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base adapter of the voice popup's list. Holds the items and the selected position (-1 while
 * none is selected); each row is made by the subclass's getOwnView.
 */
public abstract class SetVoicePopupAdapter extends BaseAdapter {
    private Object[] mData;
    private int mSelectPosition = -1;

    public SetVoicePopupAdapter(Object[] aObject) {
        mData = aObject;
    }

    public void setData(Object[] aObject) {
        mData = aObject;
    }

    public void setSelectPosition(int aPos) {
        mSelectPosition = aPos;
    }

    public int getCurSelectPosition() {
        return mSelectPosition;
    }

    @Override
    public int getCount() {
        return (mData != null) ? mData.length : 0;
    }

    @Override
    public Object getItem(int aPos) {
        return mData[aPos];
    }

    @Override
    public long getItemId(int aPos) {
        return aPos;
    }

    @Override
    public View getView(int aPos, View aConvertView, ViewGroup aParent) {
        return getOwnView(aPos, aConvertView, aParent);
    }

    protected abstract View getOwnView(int aPos, View aConvertView, ViewGroup aParent);
}
