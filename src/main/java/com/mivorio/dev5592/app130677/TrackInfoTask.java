/*
 * AsyncTask base whose Listener receives title, album, artist and year, plus the shared ID3v2
 * parser. readId3 reads the 10-byte header, then the whole tag body, then walks its frames;
 * syncSafe decodes sizes stored as 7 bits per byte and decodeText turns a text frame into a
 * string.
 */
package com.mivorio.dev5592.app130677;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A background fetch of a track's info for the track-info dialog. The ID3v2 reading here serves
 * the file-based tasks: title (TIT2), album (TALB), artist (TPE1) and year (TYER, or TDRC's
 * first four characters) from the tag at the start of an MP3.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year from the stream's ID3v2 tag; empty strings where absent. */
    static String[] readId3(InputStream in) throws IOException {
        String[] info = { "", "", "", "" };
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        // Without the "ID3" marker there is no tag at the start, and four empty strings are
        // returned.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return info;
        }
        int version = header[3];
        int tagSize = syncSafe(header, 6);
        byte[] tag = new byte[tagSize];
        data.readFully(tag);
        int pos = 0;
        // Stops when no full 10-byte frame header is left or at a zero byte, where padding starts.
        while (pos + 10 <= tagSize && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncSafe(tag, pos + 4)
                    : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
            pos += 10;
            // A size of zero or less, or one past the tag's end, stops the walk and keeps what was
            // found so far.
            if (size <= 0 || pos + size > tagSize) {
                break;
            }
            String text = id.startsWith("T") ? decodeText(tag, pos, size) : null;
            if (id.equals("TIT2")) {
                info[0] = text;
            } else if (id.equals("TALB")) {
                info[1] = text;
            } else if (id.equals("TPE1")) {
                info[2] = text;
            } else if (id.equals("TYER") || (id.equals("TDRC") && info[3].isEmpty())) {
                // TDRC "2004-05-01" gives "2004"; TDRC only fills an empty year, while TYER always
                // overwrites it.
                info[3] = text.length() > 4 ? text.substring(0, 4) : text;
            }
            pos += size;
        }
        return info;
    }

    /**
     * Seven bits per byte, high byte first: bytes 00 00 02 01 give 2<<7 | 1 = 257.
     */
    private static int syncSafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14)
                | ((bytes[offset + 2] & 0x7f) << 7) | (bytes[offset + 3] & 0x7f);
    }

    /** A text frame: its first byte names the encoding. */
    private static String decodeText(byte[] frame, int offset, int size) {
        Charset charset;
        // Encoding byte 1 is UTF-16 with a byte-order mark, 2 UTF-16BE, 3 UTF-8, and 0 or any
        // other value ISO-8859-1.
        switch (frame[offset]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
        }
        String text = new String(frame, offset + 1, size - 1, charset);
        // Text ends at the first NUL, dropping any terminator or later values, and is then
        // trimmed.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
