/*
 * Builds one mailto intent from the given values and starts it from the given context.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends an e-mail through the device's mail app: an ACTION_SENDTO mailto intent with the address,
 * subject and text.
 */
public final class Mailer {
    private Mailer() {
    }

    public static void send(Context context, String address, String subject, String text) {
        // ACTION_SENDTO with a mailto uri matches only apps that handle mailto, so general share
        // targets are not offered.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Needed when the context is not an Activity; with no mail app startActivity throws
        // ActivityNotFoundException, which reaches the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
