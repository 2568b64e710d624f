/*
 * Shows the detail screen for one conference session. It fills a title, a
 * date/time/duration/location list, a moderator block and list, document, survey and feedback
 * controls, a description web view, a track row and an action grid. It then loads child sessions
 * and the sponsoring booth through two cursor loaders. The session arrives through
 * newInstance/setSession, or is looked up again by uuid in onActivityCreated after recreation.
 * onCreate(Session) then runs initViews before setValues, and setValues starts loaders 0 and 1,
 * whose cursors reach onLoadFinished. Clicks are routed by view id, and onDestroyView tears down
 * the loaders and drops every view reference.
 */
package com.meldavo.fragment.detail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.localytics.android.LocalyticsSession;
import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.adapters.ExhibitionCursorAdapter;
import com.meldavo.adapters.PeopleArrayAdapter;
import com.meldavo.adapters.SessionsCursorAdapter;
import com.meldavo.database.Booth;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.KeyValuePair;
import com.meldavo.database.Location;
import com.meldavo.database.Moderator;
import com.meldavo.database.Person;
import com.meldavo.database.Session;
import com.meldavo.database.Track;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.list.SessionsList;
import com.meldavo.fragment.list.SpeakersList;
import com.meldavo.service.LoadImageService;
import com.meldavo.service.SubmitFeedbackService;
import com.meldavo.utils.CalendarUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as its own listener in three roles: button clicks (documents, send, cancel), item clicks on
 * four different lists told apart by parent id, and cursor loader callbacks for loader ids 0 and
 * 1.
 */
public class SessionDetail extends BaseFragment implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private TextView sessionTitle;

	private ImageView image;

	private Button documentsButton;

	private EditText questionBox;

	private Button sendButton;
	private Button cancelButton;

	/**
	 * Persons resolved from the session's moderators, each tagged with its moderator category
	 * through setTemp; filled by setModerator and shared with the moderators list adapter.
	 */
	private Vector<Person> moderatorsVector;

	/**
	 * Set by setSession before the view exists, or restored from the saved uuid in
	 * onActivityCreated; cleared in onDestroy.
	 */
	private Session session;

	private WebView description;

	private TextView type;

	private TextView track;

	private TextView moderatorName;

	private TextView moderatorType;

	/**
	 * Receives bitmaps posted by LoadImageService for the moderator image; created in setSession.
	 */
	private Handler mHandler;

	private ArrayAdapter<KeyValuePair> sessionDetailsAdapter;

	private ListView sessionDetails;
	
	/**
	 * Selection built when loader 0 is created; kept so a click on a child session can push a list
	 * that reruns the same selection.
	 */
	private String relatedSessionsQuery;
	
	private Button surveyButton;

	/**
	 * Besides storing the session, builds the image handler on the calling thread's looper and
	 * sets the page title to the session start time as hours:minutes.
	 */
	public void setSession(Session session) {
		this.session = session;
		this.mHandler = new Handler(){
	        public void handleMessage(Message msg) {
	            switch (msg.what){
	            case LoadImageService.LOADING_IMAGE_SUCCESS:
	            	// A loaded bitmap is shown only while the image view exists and the fragment
	            	// is visible; otherwise it is recycled so its pixel memory is freed instead of
	            	// held by an unused object.
	            	if (image!=null){
	            		if (isVisible())
	            			image.setImageBitmap((Bitmap)msg.obj);
	            		else{
	            			if (msg.obj!=null) ((Bitmap)msg.obj).recycle();
	            		}
	            	}
	            	else{
	            		((Bitmap)msg.obj).recycle();
	            	}
	                break;
	            default:
	                break;
	            }
	            super.handleMessage(msg);
	        }
	    };
	    setPageTitle(DateFormat.format("kk:mm", session.getStartTimeCalendar()).toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If this fragment already owns a view, it is reused instead of inflated again. It must
		// first be detached from its old parent, because a view can have only one parent and
		// adding it again would throw.
		View view=getView();
		if (view==null){
			view= View.inflate(getActivity(), R.layout.session_detail_view, null);
		}
		else{
			if (view.getParent() != null) {
				((ViewGroup)view.getParent()).removeView(view);
			}
		}
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// After the process or activity is recreated, newInstance was not called, so session is
		// null; the uuid written by saveInstanceState is used to reload it.
		if (session==null && savedInstanceState!=null){
			session=Session.getSessionForUuid(getContext(), savedInstanceState.getString("uuid"));
		}
		onCreate(session);
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {
		// Writes the uuid under the same "uuid" key that onActivityCreated reads back.
		outState.putString("uuid", session.getUuid());
	}

	/**
	 * An overload taking the session, not the lifecycle onCreate. It logs a view event tagged with
	 * the session title to both analytics services, then builds the views in a fixed order:
	 * initViews must run before setValues, which reads every field it sets.
	 */
	protected void onCreate(Session session) {
		LocalyticsSession ls = ((ConfGeniusApplication)getContext().getApplication()).newAnalyticsSessiong();		
		ls.tagEvent("Session Detail View: "+ session.getTitle());
		ls.close();
		ls.upload();
		FlurryAgent.logEvent("Session Detail View: "+ session.getTitle());
		// A fresh vector on each call keeps moderators from being added twice if this path runs
		// again.
		moderatorsVector = new Vector<Person>();

		initViews();
		setValues();
	}

	private Activity getContext() {
		return getActivity();
	}

	/**
	 * Looks up every view once; setValues checks most of them for null before use, so a layout
	 * without one of them simply skips that part.
	 */
	private void initViews() {
		sessionTitle = (TextView) findViewById(R.id.session_title);
		image = (ImageView) findViewById(R.id.person_image);
		documentsButton = (Button) findViewById(R.id.session_documents_button);
		questionBox = (EditText) findViewById(R.id.question_box);
		sendButton = (Button) findViewById(R.id.send_question);
		cancelButton = (Button) findViewById(R.id.cancel_question);
		description = (WebView) findViewById(R.id.session_description);
		type = (TextView) findViewById(R.id.session_type);
		track = (TextView) findViewById(R.id.session_track);
		moderatorName = (TextView) findViewById(R.id.person_name);
		moderatorType = (TextView) findViewById(R.id.person_type);
		surveyButton = (Button)findViewById(R.id.session_surveylink_button);
		// Each row binds the pair's key and value into the key_value layout; isEnabled returning
		// false makes every row unselectable and unclickable.
		sessionDetailsAdapter = new ArrayAdapter<KeyValuePair>(getContext(), R.layout.key_value, R.id.key){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=super.getView(position, convertView, parent);
				KeyValuePair item=getItem(position);
				((TextView)view.findViewById(R.id.key)).setText(item.getKey());
				((TextView)view.findViewById(R.id.value)).setText(item.getValue());
				return view;
			}
			@Override
			public boolean isEnabled(int position) {
				return false;
			}
		};
		sessionDetails = (ListView) findViewById(R.id.session_details_layout);

	}

	/**
	 * Only valid while the fragment has a view, i.e. between onCreateView and onDestroyView.
	 */
	private View findViewById(int id) {
		return getView().findViewById(id);
	}

	private void setValues() {

		setModerator();

		if (sessionTitle != null)
			sessionTitle.setText(session.getTitle());

		// May be null; it decides both the location row below and the location action in the grid.
		Location locationObj = Location.getLocationForUuid(getContext(), session.getLocation());
		
		
		if (sessionDetails != null){
			sessionDetails.setAdapter(sessionDetailsAdapter);
			sessionDetails.setEnabled(true);
			// Date row formatted day.month.year, e.g. 05.03.2014.
			KeyValuePair keyValuePair = new KeyValuePair(getContext().getResources().getString(R.string.meg_date),String.valueOf(DateFormat.format("dd.MM.yyyy", session.getStartTimeCalendar())));
			sessionDetailsAdapter.add(keyValuePair);
				
			keyValuePair = new KeyValuePair(getContext().getResources().getString(R.string.meg_time),String.valueOf(DateFormat.format("kk:mm", session.getStartTimeCalendar())));
			sessionDetailsAdapter.add(keyValuePair);
			// Duration in whole minutes: end minus start in milliseconds, divided by 60000 and
			// truncated, e.g. 5,400,000 ms gives "90" followed by the minutes label.
			keyValuePair = new KeyValuePair(getContext().getResources().getString(R.string.duration),String.valueOf((session.getEndTimeCalendar().getTimeInMillis()-session.getStartTimeCalendar().getTimeInMillis())/(1000*60))+" "+getContext().getResources().getString(R.string.mins));
			sessionDetailsAdapter.add(keyValuePair);
			if (locationObj != null){
				keyValuePair = new KeyValuePair(getContext().getResources().getString(R.string.location),String.valueOf(locationObj.getLower()));
				sessionDetailsAdapter.add(keyValuePair);
			}			
			// The list gets an explicit height of rows times (row height plus divider), so all
			// rows fit at once; e.g. 4 rows of 48 px with a 1 px divider give 196 px.
			int height=0;
			int itemheight=(int) getContext().getResources().getDimension(R.dimen.key_value_height);
			for (int i = 0; i < sessionDetailsAdapter.getCount(); i++) {
				height += itemheight + sessionDetails.getDividerHeight();
			}
			ViewGroup.LayoutParams params=sessionDetails.getLayoutParams();
			params.height=height;
			sessionDetails.setLayoutParams(params);
		}

		if (documentsButton != null)
			if (setDocumentsButtonValues(session.getDocuments(), documentsButton)){
				documentsButton.setOnClickListener(this);
			}
		
		if (surveyButton!=null){
			// With a non-empty survey link the button opens it through ACTION_VIEW as text/html;
			// without one the whole survey layout is hidden.
			if (session.getSurveyLink()!=null && session.getSurveyLink().length()>0){
				surveyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse(session.getSurveyLink()), "text/html");
						getContext().startActivity(i);
					}
				});
			}
			else{
				findViewById(R.id.surveyLinkLayout).setVisibility(View.GONE);
			}
		}

		if (sendButton != null) { 
			// The feedback area stays only when the session allows feedback; send and cancel then
			// both route to onClick.
			if (session.isShowFeedbackBox()){
				sendButton.setOnClickListener(this);
				cancelButton.setOnClickListener(this);
			}
			else{
				findViewById(R.id.feedback).setVisibility(View.GONE);
			}
		}

		if (description != null) {
			// The web view loads the session's description URL only when the description text is
			// non-empty; otherwise it is hidden.
			if (session.getDescription().length() > 0) {
				description.getSettings().setJavaScriptEnabled(true);
				description.loadUrl(session.getDescriptionUrl(getActivity()));

			} else {
				description.setVisibility(View.GONE);
			}

		}

		if (type != null) {
			// The type row is always hidden whenever the layout contains it.
			findViewById(R.id.type_holder).setVisibility(View.GONE);
		}

		if (track != null) {
			Track trackObj;
			// The track row shows only when the preference enables tracks and the track resolves
			// with a non-empty title. Its color strip uses getColorOrWhiteIfZero.
			if (ConfgeniousPreferences.getInstance(getContext()).SHOW_TRACKS_FILTER_SESSION)
				trackObj = Track.getTrackForUuidAllValues(getContext(),
						session.getTrack());
			else
				trackObj = null;
			if (trackObj == null || trackObj.getTitle() == null	|| trackObj.getTitle().length() <= 0) {
				findViewById(R.id.track_holder).setVisibility(View.GONE);
			} else {
				track.setText(trackObj.getTitle());
				findViewById(R.id.trackColor).setBackgroundColor(trackObj.getColorOrWhiteIfZero());
			}
		}

		GridView gv= (GridView) findViewById(R.id.actionGrid);
		if (gv!=null){

			// My plan and calendar are always offered; location only for a resolved location with
			// a uuid, and notes only when "conference" is among the notes segment settings. So the
			// grid holds two to four actions.
			ActionAdapter adapter=new ActionAdapter(getContext(), R.layout.grid_item, R.id.actionName, session.getUuid());
			adapter.setMyplan(session.isMyPlan());
			adapter.add(R.string.action_bubble_myplan_large);
			adapter.add(R.string.action_bubble_calendar_large);
			if (locationObj!=null && locationObj.getUuid()!=null)
				adapter.add(R.string.action_bubble_location_large);
			int id=Arrays.asList(ConfgeniousPreferences.getInstance(getContext()).SEGEMENTED_CONTROLS_MYNOTES).indexOf("conference");
			if (id>=0){
				adapter.add(R.string.action_bubble_note_large);
			}
			gv.setOnItemClickListener(this);
			
			ViewGroup.LayoutParams gvParams=gv.getLayoutParams();
			if (gvParams==null)
				gvParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int numberofColumns = getResources().getInteger(R.integer.numColumnsGridView);
			// one row when all actions fit, otherwise two rows at full column width
			float f=(adapter.getCount()*1.0f/numberofColumns);
			if (f<=1)
			{
				 int buttonHeight=(int) getResources().getDimension(R.dimen.gridItemHeight);
				 gvParams.height=buttonHeight;
				 int buttonWidth=(int) getResources().getDimension(R.dimen.gridItemWidth)*adapter.getCount();
				 gvParams.width=buttonWidth;
			}
			else
			{
				 int buttonHeight=(int) getResources().getDimension(R.dimen.gridItemHeight);
				 gvParams.height=2*buttonHeight;
				 int buttonWidth=(int) getResources().getDimension(R.dimen.gridItemWidth)*numberofColumns;
				 gvParams.width=buttonWidth;
			}
			
			gv.setLayoutParams(gvParams);
			gv.setAdapter(adapter);
			int columns = getResources().getInteger(R.integer.numColumnsGridView);
			// With fewer actions than columns the column count drops to the action count, matching
			// the width set above.
			if (columns>adapter.getCount()) gv.setNumColumns(adapter.getCount());
		}
		
		if (findViewById(R.id.session_streaming_button)!=null){
			findViewById(R.id.session_streaming_button).setVisibility(View.GONE);
		}

		// Loader 0 fetches child sessions and loader 1 the sponsoring booth; both report back to
		// this fragment.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onClick(View v) {
		if (v == documentsButton) {
			// The session's documents are a space-separated list of uuids. A single uuid downloads
			// that document directly; several open a list filtered by them.
			String []uuids=session.getDocuments().split(" ");
			if (uuids.length==1){
				DocumentsList.downloadDocument(getActivity(), Document.getDocumentForUuid(getActivity(),uuids[0]));
			}
			else{
				StringBuilder sb=new StringBuilder("uuid in (");
				for (String uuid : uuids) {
					// Each non-empty uuid is escaped and followed by a comma, skipping tokens left
					// by repeated spaces; the trailing comma is then removed, e.g. "a b" becomes
					// uuid in ('a','b').
					if (uuid.length()>0) sb.append(DatabaseUtils.sqlEscapeString(uuid)).append(",");
				}
				sb.deleteCharAt(sb.length()-1);
				sb.append(")");
				DocumentsList nsfv=new DocumentsList();
				nsfv.setDocumentsListProperties(false, sb.toString());
				pushFragmentToBackStack(getFragmentManager(), nsfv);
			}
		} else
			if (v.getId() == R.id.send_question) {
				// Sending hides the keyboard and passes the session uuid as subject and the typed
				// text to SubmitFeedbackService, then clears the box.
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);
				Toast.makeText(getContext(), "Sending feedback...", Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(getContext(), SubmitFeedbackService.class);
				intent.putExtra(Intent.EXTRA_SUBJECT,session.getUuid());
				intent.putExtra(Intent.EXTRA_TEXT,questionBox.getText().toString());
				getContext().startService(intent);
				questionBox.setText("");
			} else
				if (v.getId() == R.id.cancel_question){
					questionBox.setText("");
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);
				}


	}

	/**
	 * Flips the plan flag on the model first, then writes the new value as 1 or 0 to the provider
	 * row whose uuid matches.
	 */
	private void addToMyPlan() {
		session.setMyPlan(!session.isMyPlan(),getContext());
		ContentValues cv=new ContentValues();
		cv.put("my_plan", session.isMyPlan()?1:0);
		getContext().getContentResolver().update(Session.SessionMetaData.CONTENT_URI, cv, "uuid=?", new String[]{session.getUuid()});
	}

	private void setModerator() {
		// Moderators whose person cannot be found or has an empty full name are skipped; the rest
		// carry their category in temp for sorting and grouping.
		Iterator<Moderator> moderatorIterator = session.getModerators()
				.iterator();
		while (moderatorIterator.hasNext()) {
			Moderator moderator = moderatorIterator.next();
			Person moderatorPerson = Person.getPersonForUuid(getContext(),
					moderator.getPerson());
			if (moderatorPerson != null && moderatorPerson.getFullName().length() > 0) {
				moderatorPerson.setTemp(moderator.getCategory());
				moderatorsVector.add(moderatorPerson);
			}
		}
		if (findViewById(R.id.session_moderatorPlaceHolder)!=null){
			if (ConfgeniousPreferences.getInstance(getContext()).SESSION_SHOW_MODERATOR_ON_TOP){
				// The top block stays visible only with the preference on, exactly one raw
				// moderator entry on the session, and at least one resolved person.
				if (session.getModerators().size() != 1)  findViewById(R.id.session_moderatorPlaceHolder).setVisibility(View.GONE);
				if (moderatorsVector.size() > 0){
					Person person = moderatorsVector.firstElement();
					// Name shown as title, first name and last name joined by single spaces.
					moderatorName.setText(person.getTitle() + " " 
							+ person.getFirstName() + " " + person.getLastName());
					if (person.getPosition().length() > 0) {
						moderatorType.setText(person.getPosition());
					}
					if (ConfgeniousPreferences.getInstance(getContext()).SHOW_PERSON_IMAGE){
						// A non-null bitmap returned here is shown at once; mHandler is passed
						// along and handles LOADING_IMAGE_SUCCESS messages for this image.
						Bitmap bitmap = LoadImageService.loadImage(getContext(), person.getImage(), mHandler, 0);
						if (bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
					else{
						image.setVisibility(View.GONE);
						findViewById(R.id.person_image_clip).setVisibility(View.GONE);	
					}
				}
				else{
					findViewById(R.id.session_moderatorPlaceHolder).setVisibility(View.GONE);
				}
			}
			else{
				findViewById(R.id.session_moderatorPlaceHolder).setVisibility(View.GONE);
			}
		}

		ListView moderators_list=(ListView)findViewById(R.id.moderators_list);
		if (moderators_list !=null){
			PeopleArrayAdapter paa = new PeopleArrayAdapter(
					getContext(), R.layout.document_booth_cursor_list_item, true, listDrawable,
					moderatorsVector);
			moderators_list.setAdapter(paa);
			// "authors" category sorts last; within a category by last name, then first name
			paa.sort(new Comparator<Person>() {

				// Categories that differ: "authors" sorts after any other, otherwise
				// case-insensitive order, e.g. "chairs" before "authors". Same category: last
				// name, then first name; if either last name is empty the two compare equal.
				public int compare(Person lhs, Person rhs) {
					int output = lhs.getTemp().compareToIgnoreCase(rhs.getTemp());
					if (output != 0){
						if (lhs.getTemp().equalsIgnoreCase("authors"))
							return 1;
						else
							if (rhs.getTemp().equalsIgnoreCase("authors"))
								return -1;
							else
								return output;
					}
					else{
						String lhsLastName = lhs.getLastName();
						String rhsLastName = rhs.getLastName();
						if (!TextUtils.isEmpty(lhsLastName) && !TextUtils.isEmpty(rhsLastName)){
							output = lhsLastName.compareToIgnoreCase(rhsLastName);
							if (output != 0) 
								return output;
							else
								return lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());						
						}		
					}
					return 0;
				}
			});
			// Counts the distinct categories and passes that count to initListWithAdapter as its
			// third argument.
			HashSet<String> keys = new HashSet<String>();
			Iterator<Person> itr=moderatorsVector.iterator();
			while (itr.hasNext()){
				Person person=itr.next();
				if (!keys.contains(person.getTemp())){
					keys.add(person.getTemp());
				}
			}
			moderators_list.setOnItemClickListener(this);
			CommonHolder.initListWithAdapter(getContext(), paa, keys.size(), moderators_list, null, listDrawable);
		}
	}

	/**
	 * Wraps the child-session cursor from loader 0 in a sessions adapter under the sessions
	 * heading; returns initListWithAdapter's result.
	 */
	public boolean inflateMetaSessions(Cursor sessionsCursor) {
		SessionsCursorAdapter aa = new SessionsCursorAdapter(getContext(), R.layout.session_cursor_list_item,
				sessionsCursor, false, listDrawable, false, true, true, activityComponent);
		ListView lv=(ListView) findViewById(R.id.session_metasessions_list);
		lv.setOnItemClickListener(this);
		return CommonHolder.initListWithAdapter(getContext(), aa,0, lv,	getString(R.string.sessions), listDrawable);
	}

	/**
	 * Shows the sponsoring booth cursor from loader 1 under the "sponsored by" heading, with a
	 * disclosure marker on each row.
	 */
	private void inflateRelatedBooth(Cursor relatedBoothsCursor) {
		ExhibitionCursorAdapter aa = new ExhibitionCursorAdapter(getContext(),
				R.layout.document_booth_cursor_list_item, relatedBoothsCursor, false, false, null, listDrawable);
		aa.setShowDetailDisclosure(true);
        CommonHolder.initListWithAdapter(getContext(), aa, 0, (ListView) findViewById(R.id.relatedBooths),
				getString(R.string.sponsored_by), listDrawable);
        // The click listener is attached only when the layout has the booths list.
        if (findViewById(R.id.relatedBooths)!=null) ((ListView)findViewById(R.id.relatedBooths)).setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId()==R.id.session_metasessions_list){
			// Hands the pushed list the same selection loader 0 used, with the clicked position
			// reduced by one.
			SessionsList.pushNewListFragment(getActivity(), relatedSessionsQuery, position-1);
		}
		else if (parent.getId()==R.id.actionGrid){
			ActionAdapter adapter=(ActionAdapter) parent.getAdapter();
			int item=adapter.getItem(position);
			if (item==R.string.action_bubble_myplan_large){
				// After the flag is toggled and stored, the adapter gets the new state and redraws
				// so the action reflects it.
				addToMyPlan();
				adapter.setMyplan(session.isMyPlan());
				adapter.notifyDataSetChanged();
			}
			else
				if (item==R.string.action_bubble_calendar_large){
					CalendarUtils.addToCalendarActivity(getContext(), session);
				}
				else 
					if (item==R.string.action_bubble_note_large){
						// Builds the note subject as event short name, the note label, the session
						// title and its start as day.month.year - hours:minutes.
						Event event=((ConfGeniusApplication)getContext().getApplication()).getSelectedEvent();
						String subject=event.getShortName();
						subject+=" "+getContext().getString(R.string.note)+": ";
						subject+=session.getTitle();
						subject+=" "+DateFormat.format("dd.MM.yyyy - kk:mm", session.getStartTimeCalendar()); 
						Intent intent=new Intent(getActivity(), NotesEditorActivity.class);
						intent.putExtra("entityUriString", Session.SessionMetaData.CONTENT_URI.toString());
						intent.putExtra(Intent.EXTRA_SUBJECT,subject);
						intent.putExtra(Intent.EXTRA_UID, session.getUuid());
						startActivity(intent);
					}
					else
						if (item==R.string.action_bubble_location_large){
							// Looks the location up again from the session's location uuid.
							LocationDetail nsfv=LocationDetail.newInstance(Location.getLocationForUuid(getActivity(), session.getLocation()));
							pushFragmentToBackStack(getFragmentManager(), nsfv);
						}
		}
		else if (parent.getId()==R.id.moderators_list){
			PeopleArrayAdapter papaa= (PeopleArrayAdapter) parent.getAdapter();
			// Copies every person from the adapter, in its sorted order, so the detail list can
			// page through all moderators from the clicked position.
			Vector<Person> persons=new Vector<Person>();
			for (int i = 0; i < papaa.getCount(); i++) {
				Person person = papaa.getItem(i);
				persons.add(person);
			}
			SpeakersList.pushNewPersonDetailList(getActivity(), persons, position);
		}
		else if (parent.getId()==R.id.relatedBooths){
			Booth booth=new Booth();
			// Builds the booth from the cursor row under the clicked position.
			booth.setValues((Cursor)parent.getItemAtPosition(position),getActivity());
			BoothDetail nsfv=new BoothDetail();
			nsfv.setBooth(booth);
			pushFragmentToBackStack(getFragmentManager(), nsfv);
		}
	}

	@Override
	public void onDestroyView() {
		// Loaders are destroyed first so no load result arrives after the views below are cleared.
		// The nulled image field then makes the handler recycle late bitmaps.
		getLoaderManager().destroyLoader(0);
		getLoaderManager().destroyLoader(1);
		ViewGroup parent=(ViewGroup)getView().getParent();
		if (parent!=null) parent.removeView(getView());
		sessionTitle=null;
		image=null;
		documentsButton=null;
		questionBox=null;
		sendButton=null;
		cancelButton=null;
		description=null;
		type=null;
		track=null;
		moderatorName=null;
		moderatorType=null;
		sessionDetails=null;
		sessionDetailsAdapter=null;
		surveyButton=null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Dropped only here, not in onDestroyView, so a view recreated from the back stack still
		// has its session.
		session=null;
		super.onDestroy();
	}

	@Override
	public void onResume() {	
		super.onResume();
		try{
			// Restarting both loaders reloads child sessions and booth on each resume; any
			// exception from this is ignored so the progress bar is still removed.
			getLoaderManager().restartLoader(0, null, this);
			getLoaderManager().restartLoader(1, null, this);	
		}catch (Exception e) {;}
		removeProgressBar();
	}

	/**
	 * The usual way to create this fragment: sets the session and builds the image handler before
	 * the fragment is attached.
	 */
	public static SessionDetail newInstance(Session session){
		SessionDetail nsfv=new SessionDetail();
		nsfv.setSession(session);
		return nsfv;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle loaderArgs) {
		if (id==0){
			// Children are sessions whose parent column equals this session's escaped uuid,
			// ordered as Session.getOrderBy returns.
			relatedSessionsQuery="parent=" + DatabaseUtils.sqlEscapeString(session.getUuid());
			return new CursorLoader(getContext(), Session.SessionMetaData.CONTENT_URI, null, relatedSessionsQuery, null, Session.getOrderBy(getContext()));
		}
		else if(id==1)
		{			
			// A booth is queried only when the session names a sponsor, bound as the single
			// argument of "uuid in (?)". Otherwise the booths list is hidden and no loader is
			// made, as for any unknown id.
			if (!TextUtils.isEmpty(session.getSponsoredBy())){
				StringBuilder sb = new StringBuilder("uuid in (");
				sb.append("?)");
				return new CursorLoader(getActivity(), Booth.BoothMetaData.CONTENT_URI, null, sb.toString(), new String[]{session.getSponsoredBy()},Booth.SORT_ORDER);
			}
			else
				if (findViewById(R.id.relatedBooths) != null){
					findViewById(R.id.relatedBooths).setVisibility(View.GONE);			
				}
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results are routed by loader id: 0 fills the child sessions list, 1 the sponsoring booth
		// list.
		if (loader.getId()==0){
			inflateMetaSessions(cursor);
		}
		else if(loader.getId()==1)
		{
			inflateRelatedBooth(cursor);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
}
