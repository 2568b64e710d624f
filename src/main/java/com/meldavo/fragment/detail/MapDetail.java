/*
 * Shows one location's map image with its tappable annotations and, when one is given, a contact
 * bar. The image URL, Location and focus uuid are set through newInstance before the fragment is
 * attached, or restored from the saved bundle after recreation. Each resume starts a background
 * thread that asks LoadImageService for the image. The result returns on the fragment's Handler,
 * either posted directly or as a success or error message. It ends in setImageBitmap, which passes
 * the bitmap and the location's annotations to the InteractiveMapView. Pausing or stopping clears
 * the map, and a bitmap that arrives while paused is recycled.
 */
package com.meldavo.fragment.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meldavo.R;
import com.meldavo.database.Booth;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Location;
import com.meldavo.database.MapAnnotation;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.widget.ContactDetailsBar;
import com.meldavo.service.LoadImageService;
import com.meldavo.widget.InteractiveMapView;

import java.util.Vector;

public class MapDetail extends BaseFragment implements InteractiveMapView.OnAnnotationClickListener, View.OnClickListener {
	private String url;
	/**
	 * Matched by substring against annotation booth and location uuids to choose the focused
	 * annotation, and passed to the map view with each new bitmap.
	 */
	private String annotationUuid;
	private Location location;
	/**The Handler used to post drawable bitmaps.*/
	Handler mHandler;
	private InteractiveMapView mapView;
	private ContactDetail contactDetail;
	/**
	 * Inflated once and kept across view recreations; onCreateView detaches it from its old parent
	 * before returning it again. getContext also reads from it.
	 */
	private View view;
	
	public void setContactDetail(ContactDetail contactDetail){
		this.contactDetail=contactDetail;
	}
	
	/**Value to remember if the fragment has been paused
	 * so that no new images are loaded
	*/
	private boolean paused;
	
	public void setMapDetailProperties(String url, Location location, String annotationUuid){
		this.location=location;
		this.url=url;
		this.annotationUuid=annotationUuid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstance) {
		if (view == null) {
			view = View.inflate(getActivity(), R.layout.image_view, null);
			view.findViewById(R.id.retryButton).setOnClickListener(this);
			mHandler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// msg.what carries LoadImageService result codes; any other code only reaches
					// the default handling at the end.
					switch (msg.what) {
					case LoadImageService.LOADING_IMAGE_ERROR:
						errorLoadingImage();
						if(isVisible()){
							Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
						}
						break;
					case LoadImageService.LOADING_IMAGE_SUCCESS:
						// if screen has been paused recycle the image
						if (paused) {
							if (msg.obj != null)
								((Bitmap) msg.obj).recycle();
							super.handleMessage(msg);
							return;
						} else {
							setImageBitmap((Bitmap)msg.obj);
							super.handleMessage(msg);
							return;
						}
					}
					super.handleMessage(msg);
				}
			};
			// The contact bar is hidden when there is no ContactDetail or when
			// inflateContactDetails returns true.
			if(contactDetail!=null){
				if(ContactDetailsBar.inflateContactDetails(getActivity(), null, contactDetail, (LinearLayout) view.findViewById(R.id.contactHolder),false)){
					view.findViewById(R.id.contactHolder).setVisibility(View.GONE);
				}
			}else{
				view.findViewById(R.id.contactHolder).setVisibility(View.GONE);
			}
			
		} else if(view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		// url is null here only when the system recreated the fragment without newInstance, so the
		// fields are rebuilt from the keys written by saveInstanceState.
		if(url == null && savedInstance != null) {
			String uuid = savedInstance.getString("uuid");
			if (uuid != null) location = Location.getLocationForUuid(getActivity(), uuid);
			url = savedInstance.getString("url");
			annotationUuid = savedInstance.getString("focus");
			setMapDetailProperties(url, location, annotationUuid);
		}
		// Binds mapView before onResume starts loading; setImageBitmap shows nothing while mapView
		// is null.
		onCreate();
	}
	
	@Override
	public void saveInstanceState(Bundle instance) {
		if (location != null) instance.putString("uuid", location.getUuid());
		if (url != null) instance.putString("url", url);
		if (annotationUuid != null) instance.putString("focus", annotationUuid);
	}
	
	@Override
	public void onResume() {
		paused = false;
		// Any exception thrown while loading on this thread is discarded.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					setValues();
				}catch (Exception e){}
			}
		}).start();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		paused = true;
		// A null bitmap clears the map view. The paused flag makes any later success message
		// recycle its bitmap instead of showing it.
		setImageBitmap(null);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		//make sure to recycle map if you walk between maps, for example location -> sub location that way the original map is freed up!!
		setImageBitmap(null);
		super.onStop();
	}
	
	public void focusAnnotation(String annotationUuid) {
		this.annotationUuid = annotationUuid;
		// The uuid is stored first, so the next setImageBitmap still focuses it even when the map
		// has no children yet.
		if (mapView == null || mapView.getScrollHandler() == null) return;
		int count = mapView.getScrollHandler().getChildCount();
		if (annotationUuid != null) {
			for (int i = 0; i < count; i++) {
				View button = mapView.getScrollHandler().getChildAt(i);
				MapAnnotation annotation = (MapAnnotation) button.findViewById(R.id.button).getTag();
				// Matching is by substring, so an annotation field holding several uuids matches
				// any of them; the first matching child is focused.
				if (annotation != null && 
						((annotation.locationUuid != null && annotation.locationUuid.contains(annotationUuid))
								|| (annotation.boothUuid != null && annotation.boothUuid.contains(annotationUuid)))) {
					mapView.focusAnnotation(button);
					return;
				}
			}
		}
	}
	
	protected void onCreate() {
		paused = false;
		initViews();
	}
	
	/**
	 * Method to set the appropriate values if an error occurred during loading the image.
	 */
	void errorLoadingImage(){
		try{
			if(isVisible()){
					findViewById(R.id.loading).setVisibility(View.GONE);
					findViewById(R.id.retry).setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		mapView = (InteractiveMapView) findViewById(R.id.mapView);
		mapView.setOnAnnotaionClickListener(this);
	}
	
	private View findViewById(int id){
		return getView().findViewById(id);
	}
	
	
	/**Method to set the bitmap or reset the Fragment and the map view.
	 * @param bitmap The bitmap which is shown.
	 */
	public void setImageBitmap(final Bitmap bitmap){
		// A null bitmap means reset. A real bitmap that arrives after the activity or view is gone
		// is recycled, since nothing can show it.
		if(bitmap == null || getActivity() == null || getView() == null) {
			if (bitmap != null) bitmap.recycle();
			if (mapView != null) mapView.clear();
			return;
		}
		if(mapView!=null){
			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.retry).setVisibility(View.GONE);
			Vector<MapAnnotation> annotations = null;
			// Without a location no annotations are passed, and the final flag is true exactly
			// when location is null.
			if (location != null) annotations = location.getMapAnnotations(getContext(), bitmap);
			mapView.setBitmap(bitmap, 
					annotations, 
					location, 
					annotationUuid, 
					location == null);

			// Posted, so the resize runs after the current message, once setBitmap has been
			// applied.
			mHandler.post(new Runnable(){
				public void run() {
					if(mapView!=null)
						mapView.resizeAndReposition();
				}
			});

		}
	}

	private Context getContext(){
		return view.getContext();
	}
	
	private void setValues(){
		//retrieve the image Bitmap, set it to the ImageView and resize it
		if(url != null){
			String matchString=url;
			// Example: map.png?v=3 is requested as map.png.
			if(url.contains("?"))
				matchString=url.substring(0, url.indexOf("?"));
			final Bitmap bd = LoadImageService.loadImage(getContext(), matchString, mHandler, 0);
			// A non-null result is posted to the UI thread. A null result only hides the retry
			// view; success and error codes go to the Handler passed to loadImage.
			if(bd!=null){
				mHandler.post(new Runnable(){
					public void run() {
						setImageBitmap(bd);
					}
				});
			}else{
				mHandler.post(new Runnable(){
					public void run() {
						try{
							if(getView()!=null)
									findViewById(R.id.retry).setVisibility(View.GONE);
						}catch (Exception e) {}
					}
				});
			}
		}
	}
	
	@Override
	public void onAnnotationClicked(MapAnnotation annotation, String origin) {
		// Booth wins over location, and location over a reference map; an annotation with none of
		// the three set does nothing.
		if (annotation.boothUuid != null && annotation.boothUuid.length() > 0) {
			BoothDetail fragment = BoothDetail.newInstance(Booth.getBoothForUuid(getContext(), annotation.boothUuid));
			pushFragmentToBackStack(getFragmentManager(), fragment);
		} else if (annotation.locationUuid != null && annotation.locationUuid.length() > 0) {
			LocationDetail fragment = LocationDetail.newInstance(Location.getLocationForUuid(getContext(), annotation.locationUuid));
			pushFragmentToBackStack(getFragmentManager(), fragment);
		} else if (annotation.referenceMapUuid != null && annotation.referenceMapUuid.length() > 0) {
			Location location = Location.getLocationForUuid(getActivity(), annotation.referenceMapUuid);
			MapDetail detail = MapDetail.newInstance(location.getMapUrl(), location, null);
			pushFragmentToBackStack(getFragmentManager(), detail);
		}
	}
	
	public Location getLocation() {
		return location;
	}

	@Override
	public void onClick(View clicked) {
		// Retry runs setValues on the click's thread, not on a new thread as onResume does.
		if (clicked.getId() == R.id.retryButton) {
			try {
				setValues();
			} catch(Exception e) {}
		}
	}
	
	@Override
	public void onDestroy() {
		mHandler = null;
		url = null;
		annotationUuid = null;
		location = null;
		view = null;
		contactDetail = null;
		super.onDestroy();
	}
	public static MapDetail newInstance(String url, Location location, String annotationUuid){
		MapDetail mapDetail= new MapDetail();
		mapDetail.setMapDetailProperties(url, location, annotationUuid);
		return mapDetail;
	}

}
