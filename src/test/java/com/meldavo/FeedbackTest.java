/*
 * Robolectric tests of sending a question from a detail screen. The text goes into the question
 * box, and the send button starts the feedback service. The test runs that service until it stops
 * itself, then reads what was recorded in feedback.xml in the test folder. One test checks the
 * success and failure toasts, the stored time stamp and that a rejected question is not recorded.
 * The other checks that the booth, product, person and event details each send their own item's
 * uuid.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.meldavo.database.Person;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.OverviewActivity;
import com.meldavo.fragment.detail.EventInformation;
import com.meldavo.fragment.detail.PersonDetail;
import com.meldavo.fragment.detail.ProductDetail;
import com.meldavo.fragment.detail.SessionDetail;
import com.meldavo.fragment.list.ProductsList;
import com.meldavo.fragment.list.SessionsList;
import com.meldavo.fragment.list.SpeakersList;
import com.meldavo.service.SubmitFeedbackService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends DetailTest {

	/** Types a question into the detail's box, sends it and runs the service the app started. */
	private void ask(Fragment detail, String question) throws InterruptedException {
		((EditText) detail.getView().findViewById(R.id.question_box)).setText(question);
		// After sending, the box must be empty again before the service that the send started is
		// run.
		click(detail, R.id.send_question);
		assertEquals("", text(detail, R.id.question_box));
		SubmitFeedbackService service = runService(SubmitFeedbackService.class);
		// The service counts as done only once it stops itself, so later reads of feedback.xml see
		// its result.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private String stored() throws Exception {
		File file = new File(folder, "feedback.xml");
		// Returns an empty string when nothing has been recorded yet, so the contains checks fail
		// instead of throwing.
		return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
	}

	@Test
	public void aQuestionReachesTheServerOrTheAppSaysItFailed() throws Exception {
		OverviewActivity activity = start();
		SessionsList.pushNewListFragment(activity, "dayString='20130507'", 0);
		SessionDetail session = page(activity, SessionDetail.class);
		((EditText) session.getView().findViewById(R.id.question_box)).setText("Wo finde ich die Folien?");
		// The counter reads 96 with the 24-character question in the box.
		assertEquals("96", text(session, R.id.feedback_characters));

		// sent from a device away from UTC, the time stamp still says when
		TimeZone zone = TimeZone.getDefault();
		// The try/finally puts the default zone back, so later code is not run in New York time.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			ask(session, "Wo finde ich die Folien?");
		} finally {
			TimeZone.setDefault(zone);
		}
		waitFor(() -> "Feedback Submitted".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stored(), stored().contains("<text>Wo finde ich die Folien?</text><refuuid>se-1</refuuid>"));
		Matcher stamp = Pattern.compile("<timestamp>([^<]*)</timestamp>").matcher(stored());
		assertTrue(stamp.find());
		// The stamp carries its own offset, so it parses to an instant that must lie within 60000
		// ms of now, whatever the default zone was.
		assertEquals(System.currentTimeMillis(), OffsetDateTime.parse(stamp.group(1)).toInstant().toEpochMilli(), 60000);

		((ConfGeniusApplication) app).setAuthKey("unknown");
		// With the auth key set to "unknown" this send must end in the failure toast, and the
		// question must not be stored.
		ask(session, "Noch eine Frage");
		waitFor(() -> "Feedback Failed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!stored().contains("Noch eine Frage"));
	}

	@Test
	public void eachDetailSendsItsItemsUuid() throws Exception {
		OverviewActivity activity = start();
		ask(openBooth(activity), "Booth?");
		ProductsList.pushNewListFragment(activity, null, 0);
		ask(page(activity, ProductDetail.class), "Product?");
		SpeakersList.pushNewPersonDetailList(activity, activity.managedQuery(Person.PersonMetaData.CONTENT_URI, null,
				"uuid='pe-1'", null, null), 0);
		ask(page(activity, PersonDetail.class), "Person?");
		BaseFragment.pushFragmentToBackStack(activity.getSupportFragmentManager(), new EventInformation());
		ask(top(activity, EventInformation.class), "Event?");

		assertTrue(stored().contains("<text>Booth?</text><refuuid>bo-1</refuuid>"));
		assertTrue(stored().contains("<text>Product?</text><refuuid>pr-1</refuuid>"));
		assertTrue(stored().contains("<text>Person?</text><refuuid>pe-1</refuuid>"));
		assertTrue(stored().contains("<text>Event?</text><refuuid>ev-1</refuuid>"));
	}
}
