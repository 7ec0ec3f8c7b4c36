/*
 * Checks that Email9250.runIntent starts a SENDTO activity with a mailto URI whose address, and
 * whose EMAIL, SUBJECT and TEXT extras, all come from the Email9250 string resources. Robolectric
 * records the started intent instead of delivering it, so the test reads it back and compares each
 * field.
 */
package com.mivorio.dev5592.app130677;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Email9250 hands the configured address, subject and text to the mail app. */
@RunWith(RobolectricTestRunner.class)
public class Email9250Test {
    @Test
    public void runIntentMailsTheConfiguredMessage() {
        Application app = RuntimeEnvironment.getApplication();
        new Email9250().runIntent(app);
        Intent mail = shadowOf(app).getNextStartedActivity();
        String address = app.getString(R.string.Email9250_address);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The scheme-specific part of an opaque mailto URI is everything after the colon. Equality
        // with the bare address means the URI carries no query part.
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] { address }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email9250_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email9250_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
