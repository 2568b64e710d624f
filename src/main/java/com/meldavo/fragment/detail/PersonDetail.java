/*
 * Shows one Person: photo, name, position, an HTML description, an action grid, a documents
 * button, a feedback box, a survey link and the sessions they moderate. The person comes from
 * newInstance, or is reloaded by the "uuid" key after recreation. onActivityCreated then logs the
 * view, binds the widgets and fills them in setValues. Each resume restarts loader 0. Its cursor
 * of sessions whose moderators column contains the person's uuid reaches onLoadFinished, which
 * builds the related sessions list. Clicks on buttons, grid actions and list rows start services,
 * activities or new fragments.
 */
package com.meldavo.fragment.detail;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.adapters.SessionsArrayAdapter;
import com.meldavo.database.CommonHolder;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.database.Person;
import com.meldavo.database.Session;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.SessionDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.widget.ContactDetailsBar;
import com.meldavo.fragment.widget.ContactDetailsList;
import com.meldavo.service.LoadImageService;
import com.meldavo.service.SubmitFeedbackService;
import com.meldavo.utils.MEGEventsLog;

import java.util.Arrays;

/**
 * Detail Fragment for a person which displays details.
 *
 */
public class PersonDetail extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Receives LoadImageService results for the photo. The bitmap is shown only while the
	 * ImageView is bound and the fragment is visible; otherwise it is recycled so it does not stay
	 * in memory.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LoadImageService.LOADING_IMAGE_SUCCESS:
				if(image!=null){
					if(isVisible())
						image.setImageBitmap((Bitmap)msg.obj);
					else
						if(msg.obj!=null)
							((Bitmap)msg.obj).recycle();
				}else
					((Bitmap)msg.obj).recycle();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private ImageView image;
	private TextView name;
	private TextView type;
	private WebView description;
	private Button documents;
	private Button send;
	private Button cancel;
	private Button surveyButton;
	private EditText questionBox;

	private Person person;

	public void setPerson(Person person){
		this.person=person;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fresh view is inflated on every call, so initViews must rebind all widgets after each
		// recreation.
		View view = null;
		if(view == null)
			view = View.inflate(getActivity(), R.layout.person_detail_view, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// person is null only when the fragment was recreated without newInstance; it is then
		// looked up by the uuid saved in saveInstanceState.
		if(person == null && savedInstanceState != null) {
			person = Person.getPersonForUuid(getContext(), savedInstanceState.getString("uuid"));
		}
		onCreate(person);
	}
	
	@Override
	public void saveInstanceState(Bundle instance) {
		// Requires person to be set; the key matches the one read in onActivityCreated.
		instance.putString("uuid", person.getUuid());
	}

	protected void onCreate(Person person) {
		this.person=person;
		MEGEventsLog.logEvent(getActivity(),"Person Detail View: "+person.getFullName());
		initViews();
		setValues();
	}

	@Override
	public void onDestroy() {
		person=null;
		super.onDestroy();
	}

	private Activity getContext(){
		return getActivity();
	}
	
	private void initViews(){
		image = (ImageView) findViewById(R.id.person_image);
		name=(TextView) findViewById(R.id.person_name);
		type=(TextView) findViewById(R.id.person_type);
		description=(WebView) findViewById(R.id.person_description);
		documents=(Button) findViewById(R.id.person_documents_button);
		send=(Button) findViewById(R.id.send_question);
		cancel=(Button) findViewById(R.id.cancel_question);
		questionBox=(EditText) findViewById(R.id.question_box);
		surveyButton = (Button) findViewById(R.id.session_surveylink_button);
	}
	
	private View findViewById(int id){
		return getView().findViewById(id);
	}

	@SuppressWarnings("deprecation")
	private void setValues() {
		if(ConfgeniousPreferences.getInstance(getContext()).SHOW_PERSON_IMAGE){
			// A bitmap returned here is shown at once; otherwise the photo can only arrive through
			// mHandler, which loadImage receives.
			Bitmap bitmap = LoadImageService.loadImage(getContext(), person.getImage(), mHandler, 0);
			if(bitmap!=null){
				image.setImageBitmap(bitmap);
			}
		}else{
			image.setVisibility(View.GONE);
			findViewById(R.id.person_image_clip).setVisibility(View.GONE);
		}
		// Joined with single spaces: title T, first F, last L gives "T F L".
		name.setText(person.getTitle()+" "+person.getFirstName()+" "+person.getLastName());
		type.setText(person.getPosition());
		description.getSettings().setJavaScriptEnabled(true);
		description.loadUrl(person.getDescriptionUrl(getContext()));
		// The adapter holds string resource ids, one per action; onItemClick reads them back as
		// Integers.
		ActionAdapter adapter = new ActionAdapter(getContext(), R.layout.grid_item, R.id.actionName, person.getUuid());
		if (person.getContactDetails() != null) {
			ContactDetailsList contactsLayout = (ContactDetailsList)findViewById(R.id.contactContainer);
			// The contact action is added only when setContactDetails returns true.
			if (contactsLayout.setContactDetails(person.getContactDetails())) {
				adapter.add(R.string.action_bubble_contact_large);
			}
		} else {
			findViewById(R.id.contactContainer).setVisibility(View.GONE);
		}
		// The notes action appears only when the configured My Notes segments include "speakers".
		if(Arrays.asList(ConfgeniousPreferences.getInstance(getContext()).SEGEMENTED_CONTROLS_MYNOTES).contains("speakers"))
			adapter.add(R.string.action_bubble_note_large);
		GridView gv = (GridView)findViewById(R.id.actionGrid);
		if (adapter.getCount() > 0) {
			gv.setOnItemClickListener(this);
			ViewGroup.LayoutParams params = gv.getLayoutParams();
			if(params==null)
				params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int numberofColumns=getResources().getInteger(R.integer.numColumnsGridView);
			// If the actions fit one row, the grid gets one item height and one item width per
			// action: with 3 columns and 2 actions, 2/3 ≤ 1 gives twice the item width. With more
			// actions than columns, such as 4 on 3, the grid gets double height and the width of
			// all columns.
			if((adapter.getCount()*1.0f)/numberofColumns<=1f){
				params.height = (int) (getResources().getDimension(R.dimen.gridItemHeight));
				params.width=(int) getResources().getDimension(R.dimen.gridItemWidth)*adapter.getCount();
			}else{
				params.height = (int) (getResources().getDimension(R.dimen.gridItemHeight));
				params.height*=2;
				params.width=(int) getResources().getDimension(R.dimen.gridItemWidth)*numberofColumns;
			}
			gv.setAdapter(adapter);
			// The column count is lowered to the number of actions, so 2 actions on a 3-column
			// setting use 2 columns and leave none empty.
			int columns=getResources().getInteger(R.integer.numColumnsGridView);
			if(columns>adapter.getCount())
				gv.setNumColumns(adapter.getCount());
		} else {
			gv.setVisibility(View.GONE);
			findViewById(R.id.actionsLabel).setVisibility(View.GONE);
			findViewById(R.id.triangleView).setVisibility(View.GONE);
		}
		// The click listener is attached only when setDocumentsButtonValues returns true for the
		// person's document list.
		if(setDocumentsButtonValues(person.getDocuments(), documents)){
			documents.setOnClickListener(this);
		}
		// When the feedback box is disabled, the whole feedback section is hidden and send and
		// cancel get no listeners.
		if (person.isShowFeedbackBox()) {
			send.setOnClickListener(this);
			cancel.setOnClickListener(this);
		} else {
			findViewById(R.id.feedback).setVisibility(View.GONE);
		}
		findViewById(R.id.requestFocus).requestFocus();
		if (surveyButton != null) {
			// A null or empty survey link hides the survey row; otherwise a tap opens the link as
			// text/html in whichever app handles it.
			if (person.getSurveyLink() == null || person.getSurveyLink().length() <= 0) {
				findViewById(R.id.surveyLinkLayout).setVisibility(View.GONE);
			} else {
				surveyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clicked) {
					   Intent intent = new Intent(Intent.ACTION_VIEW);
					   intent.setDataAndType(Uri.parse(person.getSurveyLink()), "text/html");
					   getContext().startActivity(intent);
					}
				});
			}
		}
	}

	private void inflateRelatedSessions(Cursor sessionsCursor){
		if(sessionsCursor!=null && sessionsCursor.getCount()>0){
			float listItemHeight=getContext().getResources().getDimension(R.dimen.sessionListItemheight);
			float listCategoryHeight=getContext().getResources().getDimension(R.dimen.list_category_height);
			float height=0f;
			// Starting from an empty category makes the first session always open a section.
			String category="";
			SessionsArrayAdapter arrayAdapter=new SessionsArrayAdapter(getContext(), R.layout.session_cursor_list_item, true,listDrawable);
			int sections=0;
			// A section is counted each time the day string changes between consecutive rows. Days
			// Mon, Mon, Tue give 2 sections, so the count equals the number of distinct days only
			// when rows are grouped by day.
			while(sessionsCursor.moveToNext()){
				Session session=new Session();
				session.setValues(sessionsCursor);
				String newCategory=session.getDayString();
				if(!newCategory.equals(category)){
					height+=listCategoryHeight;
					sections++;
					category=newCategory;
				}
				arrayAdapter.add(session);
				height+=listItemHeight;
			}
			ListView sessionsListView = (ListView) findViewById(R.id.relatedSessions);
			CommonHolder.initListWithAdapter(getContext(), arrayAdapter, sections, sessionsListView, 
					 getString(R.string.sessions), listDrawable);		
			sessionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The tap re-runs the loader's moderator query and opens a pager over those
					// sessions. The start page is the list position minus one, so tapping row 1
					// opens page 0.
					Cursor c=getContext().managedQuery(Session.SessionMetaData.CONTENT_URI, null, "moderators like ?", new String[]{"%"+person.getUuid()+"%"}, Session.getOrderBy(getContext()));
					MultiCursorAdapter adapter=new SessionDetailCursorAdapter(getActivity());
					adapter.addCursor(c);
					ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, position-1);
				}
			});
		}else
			findViewById(R.id.relatedSessions).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View clicked) {
		if(clicked.getId()==R.id.person_documents_button){
			// documents holds uuids separated by spaces; exactly one token downloads that document
			// directly.
			String[] uuids = person.getDocuments().split(" ");
			if (uuids.length == 1) {
				DocumentsList.downloadDocument(getActivity(), Document.getDocumentForUuid(getActivity(), uuids[0]));
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("uuid in (");
				// Empty tokens from repeated spaces are skipped, and each uuid is escaped as an
				// SQL string. For example, "a b" becomes uuid in ('a','b') once the trailing comma
				// is removed.
				for (String uuid: uuids) {
					if (uuid.length() > 0) {
						DatabaseUtils.appendEscapedSQLString(sb, uuid);
						sb.append(",");
					}
				}
				sb.deleteCharAt(sb.length() - 1);
				sb.append(")");
				DocumentsList list = new DocumentsList();
				list.setDocumentsListProperties(false, sb.toString());
				pushFragmentToBackStack(getFragmentManager(), list);
			}
		} else if (clicked.getId() == R.id.send_question) {
			// The keyboard is hidden, then the question goes to SubmitFeedbackService with the
			// person's uuid as subject, and the box is cleared.
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);
			Intent intent=new Intent(getContext(), SubmitFeedbackService.class);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,person.getUuid());
			intent.putExtra(android.content.Intent.EXTRA_TEXT,""+questionBox.getText().toString());
			getContext().startService(intent);
			questionBox.setText("");
		} else if(clicked.getId() == R.id.cancel_question){
			questionBox.setText("");
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(questionBox.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId()==R.id.actionGrid){
			// Grid items are the string resource ids added in setValues, so the chosen id selects
			// the action.
			int item = (Integer) parent.getItemAtPosition(position);
			if (item == R.string.action_bubble_note_large) {
				//get the currently selected event
				ConfGeniusApplication application=(ConfGeniusApplication)getContext().getApplication();
				Event event=application.getSelectedEvent();
				// The subject is the selected event's short name, the localized word for note, a
				// colon and the person's full name.
				String subject=event.getShortName()+" "+getContext().getString(R.string.note)+": "+person.getFullName();
				Intent intent=new Intent(getActivity(), NotesEditorActivity.class);
				intent.putExtra("entityUriString", Person.PersonMetaData.CONTENT_URI.toString());
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(android.content.Intent.EXTRA_UID, person.getUuid());
				startActivity(intent);
			} else if (item == R.string.action_bubble_contact_large) {
				ContactDetailsBar.exportToAddressBook(getContext(), person.getContactDetails(), person.getFullName());
			}
		}
	}
	
	@Override
	public void onResume() {
		// restartLoader drops any earlier result, so related sessions are queried again on every
		// resume; any exception it raises is ignored.
		super.onResume();
		try{
			getLoaderManager().restartLoader(0, null, this);
		}catch(Exception e){
		}
		removeProgressBar();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView() {
			image = null;
			name = null;
			type = null;
			description = null;
			documents = null;
			send = null;
			cancel = null;
			questionBox = null;
			((ListView)findViewById(R.id.relatedSessions)).setAdapter(null);
		super.onDestroyView();
	}
	
	public Person getPerson(){
		return person;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// LIKE with % on both sides matches any moderators value that contains the uuid anywhere.
		return new CursorLoader(getContext(), Session.SessionMetaData.CONTENT_URI, null, "moderators like ?", new String[]{"%"+person.getUuid()+"%"}, Session.getOrderBy(getContext()));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		inflateRelatedSessions(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	public static PersonDetail newInstance(Person person) {
		PersonDetail detail = new PersonDetail();
		detail.setPerson(person);
		return detail;
	}
}
