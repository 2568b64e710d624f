package com.meldavo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meldavo.database.MapAnnotation;
import com.meldavo.fragment.activity.MapActivity;
import com.meldavo.fragment.detail.BoothDetail;
import com.meldavo.fragment.detail.LocationDetail;
import com.meldavo.fragment.detail.MapDetail;
import com.meldavo.fragment.list.MapsList;
import com.meldavo.widget.ImageViewTouchBase;
import com.meldavo.widget.InteractiveMapView;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Maps tab on the stand-in's sample: one map or a list of maps, annotations, zoom, focus. */
public class MapTest extends AppTest {

	/**
	 * Advances the paused main looper's clock by 50 ms and runs whatever falls due in that span,
	 * such as posted layout and fragment work.
	 */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Settles first so that pending fragment transactions are applied before rootView is asked for
	 * its fragment.
	 */
	private Fragment shown(FragmentActivity activity) {
		settle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
	}

	/** The map of the shown MapDetail, once its image has come from the stand-in (and its annotations are on it). */
	private InteractiveMapView loadedMap(FragmentActivity activity, String locationUuid) throws Exception {
		MapDetail detail = (MapDetail) shown(activity);
		assertEquals(locationUuid, detail.getLocation().getUuid());
		InteractiveMapView map = (InteractiveMapView) detail.getView().findViewById(R.id.mapView);
		// The image arrives asynchronously, so this polls until the view has a drawable; the
		// settle after it lets the annotation layout that follows the image run.
		waitFor(() -> image(map).getDrawable() != null);
		settle();
		return map;
	}

	/** The annotation's button view, found by the booth, location or map it leads to. */
	private View annotation(InteractiveMapView map, String uuid) {
		// Each child of the scroll handler wraps a button whose tag is its MapAnnotation; a match
		// on any of the three uuids is enough.
		for (int i = 0; i < map.getScrollHandler().getChildCount(); i++) {
			View child = map.getScrollHandler().getChildAt(i);
			MapAnnotation a = (MapAnnotation) child.findViewById(R.id.button).getTag();
			if (uuid.equals(a.boothUuid) || uuid.equals(a.locationUuid) || uuid.equals(a.referenceMapUuid)) {
				return child;
			}
		}
		// Fails the test here rather than returning null, so a missing annotation is reported by
		// its uuid.
		throw new AssertionError("no annotation for " + uuid);
	}

	/**
	 * Builds one event with a pointer for each x,y pair; pointer ids equal their index. A trailing
	 * odd value is ignored, so 4 floats give 2 pointers.
	 */
	private static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event time are equal; meta and button state, device, edge flags, source and
		// flags are 0, and the x/y precision is 1.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers on the map, moved from `from` to `to` pixels apart, around x=160, y=150. */
	private void pinch(InteractiveMapView map, float from, float to) {
		touch(map, MotionEvent.ACTION_DOWN, 160 - from / 2, 150);
		// Pointer index 1 in the action's index bits marks the second finger as the one going
		// down. Without it the event would name pointer 0. With from=40, the fingers are at x=140
		// and x=180.
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - from / 2, 150, 160 + from / 2, 150);
		touch(map, MotionEvent.ACTION_MOVE, 160 - to / 2, 150, 160 + to / 2, 150);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - to / 2, 150, 160 + to / 2, 150);
		// Only the first finger remains for the final UP, so this event carries a single pointer.
		touch(map, MotionEvent.ACTION_UP, 160 - to / 2, 150);
		settle();
	}

	private void tap(InteractiveMapView map, View annotation) {
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) annotation.getLayoutParams();
		// Touches the centre of the annotation's laid-out box: x 20 and width 40 give a tap at x
		// 40.
		float x = p.x + p.width / 2f, y = p.y + p.height / 2f;
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	private ImageViewTouchBase image(InteractiveMapView map) {
		return (ImageViewTouchBase) map.findViewById(R.id.imageView);
	}

	/** Where the image shows now, in the map view. */
	private RectF shownImage(InteractiveMapView map) {
		// 640x480 is the sample map's size, which the first test checks as a width of 640. Mapping
		// it through the image matrix applies both scale and translation, so the result is the
		// image's bounds in the view.
		RectF r = new RectF(0, 0, 640, 480);
		image(map).getImageMatrix().mapRect(r);
		return r;
	}

	/** The annotation is zoomed to, its transition runs, and afterwards its normal border returns. */
	private void assertFocused(InteractiveMapView map, String uuid) {
		View button = annotation(map, uuid).findViewById(R.id.button);
		// After focusing, the image is expected at scale 3 for the annotations these tests focus.
		assertEquals(3f, image(map).getScale(), 0.01f);
		// The highlight swaps the button's border for a transition, and the normal state list
		// returns once two seconds have run.
		assertTrue(button.getBackground() instanceof TransitionDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(button.getBackground() instanceof StateListDrawable);
	}

	/** The sample's events.xml with the hall's annotation plist changed by the edit. */
	private String withAnnotations(UnaryOperator<String> edit) throws Exception {
		String xml = FileUtils.readFileToString(new File(folder, "events.xml"), UTF_8);
		// The annotation data is base64 text up to the next tag. Only the first annotation_data
		// element is read and edited.
		Matcher data = Pattern.compile("<annotation_data>([^<]*)").matcher(xml);
		data.find();
		// The MIME decoder accepts line breaks in the stored base64. The edited plist is written
		// back with the plain encoder, as one line.
		String plist = edit.apply(new String(Base64.getMimeDecoder().decode(data.group(1)), UTF_8));
		// String.replace swaps every occurrence of the old base64 text in the file, not only the
		// matched one.
		return xml.replace(data.group(1), Base64.getEncoder().encodeToString(plist.getBytes(UTF_8)));
	}

	@Test
	public void theOnlyMapOpensWithItsAnnotationsZoomsAndOpensWhatTheyShow() throws Exception {
		loadSampleData();
		MapActivity activity = open(MapActivity.class, null).get();
		InteractiveMapView map = loadedMap(activity, "loc-hall");
		assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
		assertEquals(640, ((BitmapDrawable) image(map).getDrawable()).getBitmap().getWidth());
		// The hall holds two annotations: the booth and Saal B.
		assertEquals(2, map.getScrollHandler().getChildCount());

		// The booth's annotation covers x 0.1-0.35, y 0.2-0.35 of the image.
		RectF r = shownImage(map);
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) annotation(map, "bo-1").getLayoutParams();
		// The tolerance of 2 px absorbs rounding into int layout params. An image shown 320 wide
		// from left 0 puts the booth at x 32, width 80.
		assertEquals(r.left + 0.1f * r.width(), p.x, 2);
		assertEquals(r.top + 0.2f * r.height(), p.y, 2);
		assertEquals(0.25f * r.width(), p.width, 2);
		assertEquals(0.15f * r.height(), p.height, 2);

		// Spreading the fingers from 40 to 80 px apart doubles their distance. The map must then
		// more than 1.5 its scale, and the annotation must keep a quarter of the image's width.
		pinch(map, 40, 80);
		float zoomed = image(map).getScale();
		assertTrue(zoomed > 1.5f);
		p = (AbsoluteLayout.LayoutParams) annotation(map, "bo-1").getLayoutParams();
		assertEquals(0.25f * shownImage(map).width(), p.width, 2);
		assertTrue(shownImage(map).width() > r.width() * 1.5f);
		pinch(map, 80, 40);
		assertTrue(image(map).getScale() < zoomed);

		tap(map, annotation(map, "bo-1"));
		BoothDetail booth = (BoothDetail) shown(activity);
		assertEquals("ACME Medizintechnik", ((TextView) booth.getView().findViewById(R.id.booth_name)).getText().toString());
		// After the booth is popped, the map is found and waited for again rather than reusing the
		// earlier view reference.
		activity.getSupportFragmentManager().popBackStackImmediate();
		map = loadedMap(activity, "loc-hall");
		tap(map, annotation(map, "loc-saal-b"));
		LocationDetail location = (LocationDetail) shown(activity);
		assertEquals("Saal B", ((TextView) location.getView().findViewById(R.id.location_name)).getText().toString());

		// The main screen's map action for the booth brings back its map and shows where it is.
		Intent focus = new Intent("openLocationInMap").putExtra("mapUuid", "loc-hall").putExtra("focusUuid", "bo-1");
		// The activity listens for this broadcast. mapUuid names the map and focusUuid names the
		// annotation to zoom to.
		app.sendBroadcast(focus);
		map = loadedMap(activity, "loc-hall");
		assertFocused(map, "bo-1");
	}

	@Test
	public void focusZoomsSoTheAnnotationFillsMostOfTheHeight() throws Exception {
		// Saal B's annotation gets taller, the booth's gets no height.
		FileUtils.writeStringToFile(new File(folder, "events.xml"), withAnnotations(plist -> plist
				.replace("<real>0.3</real>", "<real>0.6</real>").replace("<real>0.15</real>", "<real>0</real>")), UTF_8);
		loadSampleData();
		MapActivity activity = open(MapActivity.class, null).get();
		InteractiveMapView map = loadedMap(activity, "loc-hall");

		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) annotation(map, "loc-saal-b").getLayoutParams();
		// 70% of the map height is truncated to int before it is divided by the annotation's
		// height. A height of 400 gives 280; an annotation 140 high then needs scale 2.
		float fills = (int) (map.getHeight() * 0.7f) / (float) p.height;
		app.sendBroadcast(new Intent("openLocationInMap").putExtra("mapUuid", "loc-hall").putExtra("focusUuid", "loc-saal-b"));
		settle();
		assertEquals(fills, image(map).getScale(), 0.01f);

		// Without a height the map zooms in as far as it goes, once.
		app.sendBroadcast(new Intent("openLocationInMap").putExtra("mapUuid", "loc-hall").putExtra("focusUuid", "bo-1"));
		// Runs tasks one by one, up to 100. If focusing a zero-height annotation kept posting more
		// zoom steps, the looper would never idle and the check after this loop fails.
		for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		assertFocused(map, "bo-1");
	}

	@Test
	public void aMapThatCantLoadOffersARetry() throws Exception {
		// With the image moved out of the served folder, the first fetch of the map fails.
		File served = new File(folder, "maps/halle1.png");
		File kept = new File(folder, "halle1.png");
		FileUtils.moveFile(served, kept);
		loadSampleData();
		ActivityController<MapActivity> controller;
		// The server answers once the screen has started its load, as a network would.
		try (Socket hold = holdServer()) {
			controller = open(MapActivity.class, null);
			// Gives the load time to start on its own thread before the server is released.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		MapActivity activity = controller.get();
		View retry = activity.findViewById(R.id.retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
		assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

		// The image is served again before retry, so this load succeeds.
		FileUtils.moveFile(kept, served);
		activity.findViewById(R.id.retryButton).performClick();
		InteractiveMapView map = loadedMap(activity, "loc-hall");
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(2, map.getScrollHandler().getChildCount());

		// Back on the screen, the map, no longer kept, is fetched again and shown.
		controller.pause();
		// The fetched map is kept in the app's images dir. The delete must succeed, which proves
		// the map was stored there, and resume then has to fetch it again.
		assertTrue(new File(app.getDir("images", 0), "maps/halle1.png").delete());
		controller.resume();
		loadedMap(activity, "loc-hall");
	}

	@Test
	public void severalMapsAreListedWithThumbnailsAndLeadToEachOther() throws Exception {
		// Saal B becomes a map too, and the hall's annotation for it leads to that map.
		File events = new File(folder, "events.xml");
		// Every location that is not a map becomes one, using the hall's image and thumbnail.
		// Renaming location_uuid keys to map_uuid turns the hall's annotation for Saal B into a
		// link to a map.
		String xml = withAnnotations(plist -> plist.replace("location_uuid", "map_uuid"))
				.replace("<display_as_map>false</display_as_map>", "<display_as_map>true</display_as_map>"
						+ "<map_url>/maps/halle1.png</map_url><map_thumb_url>/maps/halle1_thumb.png</map_thumb_url>");
		FileUtils.writeStringToFile(events, xml, UTF_8);
		loadSampleData();

		MapActivity activity = open(MapActivity.class, null).get();
		assertTrue(shown(activity) instanceof MapsList);
		assertEquals(app.getString(R.string.maps), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 2);
		// The fast-scroll index puts the letters after both maps' H at the list's end.
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		// Section Z maps to position 2, one past the last row, because both rows sort under H.
		assertEquals(2, index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("Z")));
		// The thumbnails were fetched from the stand-in with the data.
		int hall = -1;
		// Both maps are titled Halle 1 and their order is not asserted, so the hall's row is found
		// by its description.
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			if ("Erdgeschoss".equals(((TextView) row.findViewById(R.id.exhibition_description)).getText().toString())) hall = i;
			assertEquals("Halle 1", ((TextView) row.findViewById(R.id.exhibition_name)).getText().toString());
			BitmapDrawable drawn = (BitmapDrawable) ((ImageView) row.findViewById(R.id.map_thumbnail)).getDrawable();
			assertEquals(120, drawn.getBitmap().getWidth());
		}

		list.performItemClick(list.getChildAt(hall), hall, 0);
		InteractiveMapView map = loadedMap(activity, "loc-hall");
		tap(map, annotation(map, "loc-saal-b"));
		// Saal B's map has no annotations of its own.
		assertEquals(0, loadedMap(activity, "loc-saal-b").getScrollHandler().getChildCount());

		// A booth's map action from another screen goes back to the list and opens the booth's map.
		Intent focus = new Intent("openLocationInMap").putExtra("mapUuid", "loc-hall").putExtra("focusUuid", "bo-1");
		app.sendBroadcast(focus);
		settle();
		// One back stack entry remains: the hall map over the list. The Saal B map has been
		// popped.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertFocused(loadedMap(activity, "loc-hall"), "bo-1");
	}
}
