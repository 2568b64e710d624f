/*
 * Checks that a push delivered to the app's registered receiver, with its text in EXTRA_TEXT,
 * leads to the message screen, that this screen shows that text, and that its run-app button then
 * asks for the loading screen.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.meldavo.activity.LoadingActivity;
import com.meldavo.fragment.activity.MessageActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;

public class PushTest extends AppTest {

	@Test
	public void aPushWhileTheAppIsHiddenOpensTheMessageScreen() throws Exception {
		// The push library hands each push to the receiver class that the app registered.
		PushManager.shared().getIntentReceiver().newInstance()
				.onReceive(app, new Intent().putExtra(Intent.EXTRA_TEXT, "Raumwechsel"));

		MessageActivity message = open(MessageActivity.class, nextActivity(MessageActivity.class)).get();
		assertEquals("Raumwechsel", ((TextView) message.findViewById(R.id.text)).getText().toString());
		// The tap must start LoadingActivity; the following nextActivity call is what checks this.
		message.findViewById(R.id.runApp).performClick();
		nextActivity(LoadingActivity.class);
	}
}
