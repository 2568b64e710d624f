/*
 * Shows the application's currently selected event: its title, a web description with JavaScript
 * on, an image loaded in the background, an action grid, a documents button and an optional
 * question box. onCreateView inflates the layout and builds a Handler for the loaded image.
 * onActivityCreated caches the application and fills the views through setValues, which has to run
 * after onCreateView because every lookup goes through getView. onResume asks LoadImageService for
 * the image and onPause clears and recycles it, so the image is fetched again on each resume.
 * Clicks open documents, submit a question to a service, start the notes editor or export the
 * contact.
 */
package com.meldavo.fragment.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.meldavo.ConfGeniusApplication;
import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Document;
import com.meldavo.database.Event;
import com.meldavo.fragment.BaseFragment;
import com.meldavo.fragment.activity.NotesEditorActivity;
import com.meldavo.fragment.adapter.ActionAdapter;
import com.meldavo.fragment.list.DocumentsList;
import com.meldavo.fragment.widget.ContactDetailsBar;
import com.meldavo.fragment.widget.ContactDetailsList;
import com.meldavo.service.LoadImageService;
import com.meldavo.service.SubmitFeedbackService;
import com.meldavo.utils.MEGEventsLog;

public class EventInformation extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ConfGeniusApplication app;
	private ImageView image;
	/**
	 * Receives LoadImageService results, where a LOADING_IMAGE_SUCCESS message carries the Bitmap
	 * in obj.
	 */
	private Handler mHandler;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// view starts as null, so this block runs on every call and each call inflates a new
    	// layout and creates a new Handler.
    	View view = null;
    	if (view == null) {
    		view = View.inflate(getActivity(), R.layout.info_view, null);
    		mHandler = new Handler() {
    			public void handleMessage(Message msg) {
    				switch (msg.what) {
    					case LoadImageService.LOADING_IMAGE_SUCCESS:
    						// If the view is gone, hidden or paused, nothing will display the
    						// delivered bitmap, so it is recycled at once to free its memory.
    						if( getView() != null && isVisible() && isResumed() )//only in this case the fragment is attached to the activity
    							((ImageView)findViewById(R.id.info_image)).setImageBitmap((Bitmap)msg.obj);
    						else if(msg != null && msg.obj != null)
    							((Bitmap)msg.obj).recycle();
    						break;
    					default:
    						break;
                    }
    				super.handleMessage(msg);
    			}
    		};
        }

        return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
        app = (ConfGeniusApplication)getActivity().getApplication();
        // Runs here rather than in onCreateView because findViewById needs getView(), which is
        // only set after onCreateView has returned.
        onCreate();
    }

    /** Called when the activity is first created. */
	protected void onCreate() {
        setValues();
    }
    
    @Override
    public void onPause() {
    	// Relies on setValues having assigned image, and assumes any drawable is a BitmapDrawable.
    	// The ImageView is cleared before the recycle so it never draws a recycled bitmap.
    	if (image.getDrawable() != null) {
	    	BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
	    	image.setImageBitmap(null);
	    	if (bd != null && bd.getBitmap() != null) {
	    		bd.getBitmap().recycle();
	    	}
    	}
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	// The returned bitmap, possibly null, is shown now, and mHandler gets any result that is
    	// delivered later.
    	image.setImageBitmap(LoadImageService.loadImage(getContext(), app.getSelectedEvent().getImageUrl(), mHandler, 0));
	    super.onResume();
    }
	
    private void setValues()
    {
    	image = (ImageView)findViewById(R.id.info_image);
    	WebView description = (WebView)findViewById(R.id.info_description);
    	Button documents = (Button)findViewById(R.id.documents_button);
    	Button send = (Button) findViewById(R.id.send_question);
		Button cancel = (Button) findViewById(R.id.cancel_question);

		MEGEventsLog.logEvent(getActivity(), "Event Information");
		
		((TextView)findViewById(R.id.event_title)).setText(app.getSelectedEvent().getName());
		ContactDetail contactDetail = app.getSelectedEvent().getContactDetail();
		description.getSettings().setJavaScriptEnabled(true);
		description.loadUrl(app.getSelectedEvent().getDescriptionUrl(getContext()));
		
		ActionAdapter adapter = new ActionAdapter(getContext(),
				R.layout.grid_item, R.id.actionName, app.getSelectedEvent().getUuid());
		// The contact action is added only when details exist and setContactDetails returns true.
		// In every other case the triangle and the actions label are hidden.
		if(contactDetail != null) {
			ContactDetailsList contactsLayout = ((ContactDetailsList)findViewById(R.id.contactContainer));
			if(contactsLayout.setContactDetails(contactDetail))
				adapter.add(R.string.action_bubble_contact_large);
			else {
				//hide action triangle and label if no actions
				findViewById(R.id.upPoitingTriangle).setVisibility(View.GONE);
				findViewById(R.id.actionsLabel).setVisibility(View.GONE);
			}
		} else {
			//hide action triangle and label if no actions
			findViewById(R.id.upPoitingTriangle).setVisibility(View.GONE);
			findViewById(R.id.actionsLabel).setVisibility(View.GONE);
		}
		
		GridView gv = ((GridView)findViewById(R.id.actionGrid));
		gv.setOnItemClickListener(this);
		//set grid param width and height.
		ViewGroup.LayoutParams params = gv.getLayoutParams();
		if(params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		//one row or two rows, definitely not more:)
		int numberofColumns = getResources().getInteger(R.integer.numColumnsGridView);
		// Example: with 3 columns, 2 actions give 2/3 ≤ 1, so one row is used, one item high and 2
		// items wide. 4 actions give 4/3 > 1, so the grid is 2 items high and 3 wide. Any count
		// above the column count also gets just two rows.
		if(adapter.getCount()*1f/numberofColumns <= 1f) {//one row gridview
			params.height = (int)getResources().getDimension(R.dimen.gridItemHeight);
			params.width = (int)getResources().getDimension(R.dimen.gridItemWidth)*adapter.getCount();
		}
		else {//two rows gridview
			params.height = (int)getResources().getDimension(R.dimen.gridItemHeight)*2;
			params.width = (int)getResources().getDimension(R.dimen.gridItemWidth)*numberofColumns;
		}
		gv.setAdapter(adapter);
		int columns = getResources().getInteger(R.integer.numColumnsGridView);
		// With fewer actions than columns, the column count drops to the action count so the grid
		// has no empty columns.
		if (columns > adapter.getCount()) {
			gv.setNumColumns(adapter.getCount());
		}
		
		// The click listener is attached only when setDocumentsButtonValues returns true.
		if(setDocumentsButtonValues(app.getSelectedEvent().getDocuments(), documents)) {
			documents.setOnClickListener(this);
		}

		// When the feedback box is off, the whole feedback area is hidden and both of its buttons
		// stay without listeners.
		if(app.getSelectedEvent().isShowFeedbackBox()) {
	        send.setOnClickListener(this);
			cancel.setOnClickListener(this);
		}
		else findViewById(R.id.feedback).setVisibility(View.GONE);
    }
    
	private Activity getContext() {
		return getActivity();
	}
	/**
	 * Returns null before onCreateView has run and after the view is destroyed.
	 */
	private View findViewById(int id) {
		return this.getView().findViewById(id);
    }
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.documents_button) {
			// The event stores document uuids as one space-separated string. A single uuid
			// downloads that document directly, and several open a filtered DocumentsList.
			String[] uuids = app.getSelectedEvent().getDocuments().split(" ");
			if(uuids.length == 1) {
				DocumentsList.downloadDocument(getActivity(),Document.getDocumentForUuid(getActivity(),uuids[0]));
			}
			else {
				// Example: "a1 b2" builds uuid in ('a1','b2'). Empty tokens from doubled spaces
				// are skipped, and deleteCharAt drops the trailing comma.
				StringBuilder sb = new StringBuilder("uuid in (");
				for(String uuid:uuids)
					if(uuid.length() > 0) {
						sb.append("'").append(uuid).append("',");
					}
				//remove last ','
				sb.deleteCharAt(sb.length()-1);
				sb.append(")");
				DocumentsList list = new DocumentsList();
				list.setDocumentsListProperties(false, sb.toString());//do not show favorites in this case
				pushFragmentToBackStack(getFragmentManager(), list);
			}
		}	else if (view.getId() == R.id.send_question) {
			EditText questionBox = (EditText) findViewById(R.id.question_box);
	   		//hide keypad
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(questionBox.getWindowToken(),0);

	        // The event uuid goes in as the subject and the typed question as the text. The box is
	        // then cleared so the same question is not sent twice.
	        Intent intent = new Intent(getContext(), SubmitFeedbackService.class);
	        intent.putExtra(Intent.EXTRA_SUBJECT, app.getSelectedEvent().getUuid());
	        intent.putExtra(Intent.EXTRA_TEXT, questionBox.getText().toString());
	        getContext().startService(intent);
	        questionBox.setText("");
		}else if (view.getId() == R.id.cancel_question) {
			EditText questionBox = (EditText) findViewById(R.id.question_box);
			questionBox.setText("");
	   		//hide keypad
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(questionBox.getWindowToken(),0);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.getId() == R.id.actionGrid) {
			// The grid items are string resource ids, so the clicked action is matched by
			// comparing ids.
			int text = (Integer) parent.getItemAtPosition(position);
			if (text == R.string.action_bubble_note_large) {
				Event event = ((ConfGeniusApplication)getContext().getApplication()).getSelectedEvent();
				// Builds "<shortName> <note>: <organizer>" from the event's short name and two
				// localized strings.
				String subject = event.getShortName() + " " + getContext().getString(R.string.note)+ ": " + getContext().getResources().getString(R.string.organizer);
				Intent intent = new Intent(getActivity(), NotesEditorActivity.class);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_UID, event.getUuid());
				startActivity(intent);
			} else if (text == R.string.action_bubble_contact_large) {
				ContactDetailsBar.exportToAddressBook(getContext(), app.getSelectedEvent().getContactDetail(), app.getSelectedEvent().getName());
			}
		}
	}
}
