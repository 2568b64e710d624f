/*
 * Runs the update service against the sample data and checks the changeset's effect on the content
 * provider and on the stored data version. The load method before each test refills the sample
 * data, which sits at version 12. The happy path reaches version 16, edits se-2, adds se-4 and
 * removes se-3. Further cases cover a product delete that must leave other products alone, an
 * expired auth time that sends the update through the login service before it applies, and an
 * unknown auth key that leaves both the data and the version unchanged.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.meldavo.database.Product;
import com.meldavo.database.Session;
import com.meldavo.database.Version;
import com.meldavo.service.LoginService;
import com.meldavo.service.UpdateService;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Before;
import org.junit.Test;

public class UpdateTest extends AppTest {

	private ConfGeniusApplication application;

	@Before
	public void load() throws Exception {
		application = (ConfGeniusApplication) app;
		// Runs before each test, so each test starts from the same data at version 12.
		loadSampleData();
	}

	/** Runs the update service once the app has started it, and waits for it to stop. */
	private void runUpdate() throws InterruptedException {
		UpdateService service = runService(UpdateService.class);
		// The service finishes asynchronously; the test waits until it stops itself, so every
		// check sees its writes.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private String title(String uuid) {
		Cursor c = app.getContentResolver().query(Session.SessionMetaData.CONTENT_URI, null, "uuid='" + uuid + "'", null, null);
		// Only the first matching row is read; the callers use uuids that occur once.
		c.moveToFirst();
		String title = c.getString(c.getColumnIndex("title"));
		c.close();
		return title;
	}

	private void assertChangesApplied() {
		assertEquals("Workshop Echokardiographie (verlegt)", title("se-2"));
		assertEquals(1, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-4'"));
		assertEquals(0, count(Session.SessionMetaData.CONTENT_URI, "uuid='se-3'"));
		// Version 16 shows that the changes were applied and the stored version was raised with
		// them.
		assertEquals(16, Version.getVersion(app));
	}

	@Test
	public void theNewerChangesAreApplied() throws Exception {
		app.startService(new Intent(app, UpdateService.class));
		runUpdate();
		assertChangesApplied();
		// The request left the platform's host name checks in place: a session without a
		// certificate passes neither.
		SSLSession unverified = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SSLSession.class },
				(proxy, method, args) -> { throw new SSLPeerUnverifiedException("no certificate"); });
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", unverified));
		assertFalse(SSLSocketFactory.getSocketFactory().getHostnameVerifier().verify("localhost", unverified));
	}

	@Test
	public void aDeletedProductTakesOnlyItsOwnRow() throws Exception {
		File changes = new File(folder, "changeset.xml");
		// Adds pr-2 at version 17, then deletes pr-1 at version 18; only pr-1 may disappear.
		FileUtils.writeStringToFile(changes, FileUtils.readFileToString(changes, "UTF-8").replace("</changeset>",
				"<change><type>add</type><version>17</version><product><uuid>pr-2</uuid><title>Zytoscan</title></product></change>"
				+ "<change><type>delete</type><version>18</version><product><uuid>pr-1</uuid></product></change></changeset>"), "UTF-8");
		app.startService(new Intent(app, UpdateService.class));
		runUpdate();
		assertEquals(0, count(Product.ProductsMetaData.CONTENT_URI, "uuid='pr-1'"));
		assertEquals(1, count(Product.ProductsMetaData.CONTENT_URI, "uuid='pr-2'"));
	}

	@Test
	public void anExpiredTokenLogsInFirst() throws Exception {
		// An auth time of 0 counts as expired, so the first update run hands over to LoginService,
		// and a second run then applies the changes.
		application.setAuthTime(0);
		app.startService(new Intent(app, UpdateService.class));
		runUpdate();
		LoginService login = runService(LoginService.class);
		waitFor(() -> shadowOf(login).isStoppedBySelf());
		runUpdate();
		assertChangesApplied();
	}

	@Test
	public void anUnknownTokenLeavesTheData() throws Exception {
		// With a key the server does not know, the update stops without writing; se-2 keeps its
		// title and the version stays at 12.
		application.setAuthKey("unknown");
		app.startService(new Intent(app, UpdateService.class));
		runUpdate();
		assertEquals("Workshop Echokardiographie", title("se-2"));
		assertEquals(12, Version.getVersion(app));
	}
}
