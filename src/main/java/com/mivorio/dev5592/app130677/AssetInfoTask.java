/*
 * Runs readId3, inherited from TrackInfoTask, on the first descriptor's stream in the background,
 * and on completion hands the listener the four fields it returned. A failed read becomes four
 * empty strings, so the listener always receives four values.
 */
package com.mivorio.dev5592.app130677;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag at the start of an audio asset. The listener gets the tag's fields, or empty
 * strings when the asset has no tag.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
            return readId3(in);
        } catch (IOException e) {
            return new String[] { "", "", "", "" };
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.onTrackInfo(info[0], info[1], info[2], info[3]);
    }
}
