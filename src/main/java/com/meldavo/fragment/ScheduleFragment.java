/*
 * Shows one set of sessions as a grid of blocks laid against a time ruler, with one column or row
 * per location and a header row of location names. onCreateView reads the axis preference and
 * picks the layout. onActivityCreated wires the ruler, scroller, block layout and header, then
 * starts loader 0 with sessionQuery. Each load result passes through generateLocationsList, which
 * sets the hour range, rebuilds the location table and header, and returns the sessions.
 * onLoadFinished then places those sessions into BlockViews, with overlapping sessions in one
 * location sharing a block. The block scroller drives the header and ruler scroll positions, and
 * tapping a block opens a session detail.
 */
package com.meldavo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.database.Location;
import com.meldavo.database.Session;
import com.meldavo.database.Track;
import com.meldavo.fragment.adapter.MultiCursorAdapter;
import com.meldavo.fragment.adapter.SessionDetailCursorAdapter;
import com.meldavo.fragment.adapter.ViewPagerStateConverterAdapter;
import com.meldavo.fragment.widget.scheduleview.BlockView;
import com.meldavo.fragment.widget.scheduleview.BlocksLayout;
import com.meldavo.fragment.widget.scheduleview.ObservableScrollView;
import com.meldavo.fragment.widget.scheduleview.OnScrollListener;
import com.meldavo.fragment.widget.scheduleview.TimeRulerView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class ScheduleFragment extends BaseFragment implements OnScrollListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Maps a location uuid to its Location; locationVector holds the same locations in query
     * order, and a location's index there is the column number of its blocks. Both are replaced in
     * generateLocationsList before onLoadFinished reads them.
     */
    private Hashtable<String, Location> locationTable;
    private Vector<Location> locationVector;

    /**
     * Selection string for the session loader, set through scheduleForDate or setSessionQuery.
     */
    private String sessionQuery;
    /**
     * Text for the selected_day view; onActivityCreated applies it again in case setDay ran before
     * the view existed.
     */
    private String day;

    private BlocksLayout blocks;
    private TimeRulerView timeRulerView;
    private ObservableScrollView osv;
    
    private LinearLayout columnsView;
    
    private View hsv;

    /**
     * Longer display side minus the scaled location-axis width, plus 20, handed to the block
     * layout. For example, a 1280x800 display with a 100px dimension and scale 2 gives 1280 - 200
     * + 20 = 1100.
     */
    private int screenSize;
    
    /**
     * Read once in onCreateView. When false, locations run across the top and time runs down; when
     * true, locations run down the side and time runs across.
     */
    private boolean showLocationsOnYAxis;

    private int screenHeight;
    private int screenWidth;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showLocationsOnYAxis = ConfgeniousPreferences.getInstance(getActivity()).SHOW_LOCATION_ON_Y_AXIS;
     
        screenHeight = this.getActivity().getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
     
        int delta = (int)getResources().getDimension(R.dimen.scheduleViewLocationYAxisWidth);
        delta = delta * ConfgeniousPreferences.getInstance(getActivity()).SCALE_SCHEDULE_WIDTH;
      
        // Taking the larger side makes the value the same in portrait and landscape.
        if(screenHeight > screenWidth){
            this.screenSize = screenHeight - delta + 20;
        }else{
            this.screenSize = screenWidth - delta + 20;
        }
                
        View view;
        if(!showLocationsOnYAxis){                  
            view = View.inflate(getActivity(),R.layout.fragment_schedule_location_x_axis, null);
        }else{         
            view = View.inflate(getActivity(),R.layout.fragment_schedule, null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //ruler        
        timeRulerView = (TimeRulerView) getView().findViewById(R.id.timeRuler);
        timeRulerView.setDrawRuler(true);    
        
        // Re-applies a day that may have been set before the view existed, when setDay could not
        // find selected_day.
        setDay(day);
        
        //scroller
        osv = (ObservableScrollView) getView().findViewById(R.id.blocks_scroller);
        osv.setOnScrollListener(this);      

        blocks = (BlocksLayout) getView().findViewById(R.id.blocks);
        // The block layout receives the size before it is first laid out.
        blocks.setScreenSize(screenSize);
        
        columnsView = (LinearLayout) getView().findViewById(R.id.columnRuler);
        hsv = getView().findViewById(R.id.columnsHSV);
        // the column header only follows the block scroller, it ignores touches itself
        hsv.setOnTouchListener(new View.OnTouchListener() {		
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

        // Loader id 0 is the same id that onResume and setSessionQuery restart.
        getLoaderManager().initLoader(0, null, this);

    }
    
	/**
	 * Keeps the header and ruler aligned with the grid by copying one scroll axis to each. In
	 * x-axis mode the header follows horizontal scrolling and the ruler follows vertical
	 * scrolling; in y-axis mode the two are swapped.
	 */
	public void onScrollChanged(View view) {      
        if(!showLocationsOnYAxis){
            hsv.scrollTo(view.getScrollX(), 0);
            timeRulerView.scrollTo(0, view.getScrollY());
        }else{
            timeRulerView.scrollTo(view.getScrollX(), 0);
            hsv.scrollTo(0,view.getScrollY());
        }
	}

    /**
     * Queries every session row matching sessionQuery, with no projection, selection arguments or
     * sort order; id and args are not used.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), Session.SessionMetaData.CONTENT_URI, null, sessionQuery, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor sessionsCursor) {
        // Must run first, because it rebuilds locationTable and locationVector, which the column
        // lookup below depends on.
        Vector<Session> sessionsVector = generateLocationsList(sessionsCursor);

        // Clears the blocks from a previous load, so a restarted loader does not stack duplicates.
        blocks.removeAllBlocks();
        try {
            // Both tables last only for this pass: one holds the sessions already placed per
            // location uuid, the other holds the block chosen for each placed session uuid.
            Hashtable<String, Vector<Session>> sessionsAtLocationTable = new Hashtable<String, Vector<Session>>();
            Hashtable<String, BlockView> blockForSessionTable = new Hashtable<String, BlockView>();
            for (Session session : sessionsVector) {
                String locationUuid = session.getLocation();

                // Sessions whose location was not returned by the location query get no block.
                if (locationTable.containsKey(locationUuid)) {
                    int columnNum = this.locationVector.indexOf(this.locationTable.get(locationUuid));
                    if (columnNum >= 0) {
                        Vector<Session> sessionsInLocation = null;
                        BlockView blockView = null;

                        if(sessionsAtLocationTable.containsKey(locationUuid)) {
                            sessionsInLocation = sessionsAtLocationTable.get(locationUuid);

                            // overlapping sessions in the same location share one block
                            for(Session sessionInLocation : sessionsInLocation) {
                                Calendar testSessionStartTime = sessionInLocation.getStartTimeCalendar();
                                Calendar testSessionEndTime = sessionInLocation.getEndTimeCalendar();
                                Calendar startTime = session.getStartTimeCalendar();
                                Calendar endTime = session.getEndTimeCalendar();

                                // Treats the times as half-open intervals. For example,
                                // 10:00-11:00 and 10:30-11:30 overlap, but 10:00-11:00 and
                                // 11:00-12:00 do not. The loop takes the block of the first
                                // overlapping session it finds.
                                if (testSessionStartTime.compareTo(endTime) < 0 && startTime.compareTo(testSessionEndTime) < 0) {
                                    blockView = blockForSessionTable.get(sessionInLocation.getUuid());
                                    break;
                                }
                            }
                        } else {
                            // The first session seen in a location starts an empty list; it is
                            // added just below.
                            Vector<Session> vec = new Vector<Session>();
                            sessionsAtLocationTable.put(locationUuid, vec);
                        }

                        if (blockView == null) {
                            blockView = new BlockView(this.getActivity(), session, columnNum );
                            blockView.setOnClickListener(this);
                            blocks.addBlock(blockView);
                        } else {
                            blockView.addSession(session);
                        }

                        // Records the session after placing it, so later sessions in the same
                        // location are tested against it.
                        Vector<Session> sesssionsVec = sessionsAtLocationTable.get(locationUuid);
                        sesssionsVec.add(session);

                        blockForSessionTable.put(session.getUuid(), blockView);

                        // Marks the block with its session count once it holds more than one.
                        if(blockView.getSessions().size() > 1) {
                            blockView.setAsMultipleSessionsAssociated(blockView.getSessions().size());
                        }
                    }
                }
            }
        } finally {
        }
        blocks.setColumns(this.locationVector.size());

        // Posts the scroll to run later on the main thread, after this callback returns and the
        // layout requests made in generateLocationsList have had a chance to run.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {     
            public void run() {
                scrollToCurrentTime();
            }
        });
    }

    public void onLoaderReset(Loader<Cursor> loader) { }

    /**
     * Turns every cursor row into a Session with its Track and returns them in cursor order. Along
     * the way it sets the hour range on the ruler and the blocks, loads the locations the sessions
     * use and rebuilds the header row.
     */
    private Vector<Session> generateLocationsList(Cursor cursor) {
     
        Vector<Session> sessionVector = new Vector<Session>();

        // Builds an IN clause of quoted location uuids, one entry per session, so the same uuid
        // can repeat; the group by added later collapses repeats.
        StringBuilder sb = new StringBuilder("uuid in (");
       
        int startHour = 0;
        int endHour = 0;
        
        while (cursor.moveToNext()) {    
      
            Session session = new Session();
            session.setValues(cursor);
            session.setTrackObject(Track.getTrackForUuidAllValues(getActivity(), session.getTrack()));

            sb.append("'").append(session.getLocation()).append("',");          
            
            sessionVector.add(session);

            int hour;
            
            hour = (session.getStartTimeCalendar()).get(Calendar.HOUR_OF_DAY);
            // The first session sets the start and later ones can only move it earlier, so a
            // session at midnight keeps start 0. Sessions at 9:30 and 14:00 give startHour 9.
            if (hour < startHour || sessionVector.size() == 1) {
                startHour = hour;
            }

            hour = (session.getEndTimeCalendar()).get(Calendar.HOUR_OF_DAY);
            // Likewise the first session sets the end and later ones can only move it later.
            if (hour > endHour || sessionVector.size() == 1) {
                endHour = hour;
            }
        }
        // Extends the range to cover the whole last hour. A last session ending at 17:30 gives
        // endHour 17, which becomes 18. With no sessions, the range is 0 to 1.
        endHour++;

        timeRulerView.setTimePeriod(startHour, endHour);
        blocks.setTimePeriod(startHour,endHour);
        blocks.requestLayout();
        blocks.invalidate();
        timeRulerView.invalidate();
        timeRulerView.requestLayout();
       

        // A trailing comma means at least one uuid was added, so it is swapped for the closing
        // parenthesis. Otherwise sb becomes null, TextUtils.isEmpty reports it as empty, and no
        // location query runs.
        if (sb.toString().endsWith(",")) {
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
        } else {
            sb = null;
        }

        // Replaced even when there are no sessions, so an empty result also clears the columns and
        // header.
        this.locationTable = new Hashtable<String, Location>();
        this.locationVector = new Vector<Location>();
        // the header row is rebuilt with them
        columnsView.removeAllViews();

        if (!TextUtils.isEmpty(sb)) {
            Uri uri = Location.LocationMetaData.CONTENT_URI;
            // The selection becomes "uuid in (...) group by uuid", and rows come back sorted by
            // lower_short. That order is the column order.
            Cursor locationCursor = getActivity().managedQuery(uri, null, sb.append(" group by uuid " ).toString(), null, "lower_short ASC");

            while (locationCursor.moveToNext()) {
                Location location = new Location();
                location.setValues(locationCursor);
                this.locationTable.put(location.getUuid(), location);
                this.locationVector.add(location);



                View view = View.inflate(getActivity(), R.layout.column_item,null);
                View rl = view.findViewById(R.id.column_item_layout);


                TextView textTextView = (TextView) view.findViewById(R.id.text);
                textTextView.setText(location.getLowerShort());
                // In x-axis mode the header cell width is scaled by SCALE_SCHEDULE_WIDTH and the
                // bottom separator is hidden. In y-axis mode the height is scaled by
                // SCALE_SCHEDULE_HEIGHT and the right separator is hidden.
                if(!showLocationsOnYAxis){
                    rl.setLayoutParams(new LinearLayout.LayoutParams(
                            (int)getResources().getDimension(R.dimen.scheduleViewLocationYAxisWidth) * ConfgeniousPreferences.getInstance(getActivity()).SCALE_SCHEDULE_WIDTH,
                            (int)getResources().getDimension(R.dimen.scheduleViewLocationYAxisHeight)));
                    view.findViewById(R.id.separatorBottom).setVisibility(View.GONE);
                }else{
                    rl.setLayoutParams(new LinearLayout.LayoutParams(
                            (int)getResources().getDimension(R.dimen.scheduleViewLocationYAxisWidth),
                            (int)getResources().getDimension(R.dimen.scheduleViewLocationYAxisHeight) * ConfgeniousPreferences.getInstance(getActivity()).SCALE_SCHEDULE_HEIGHT));
                    view.findViewById(R.id.separatorRight).setVisibility(View.GONE);

                }
                columnsView.addView(view);               

            }
            

        }


        return sessionVector;
    }

    /**
     * Scrolls so the current-time offset from the block layout sits in the middle of the scroller
     * along the time axis. For example, offset 900 with a scroller 600 high gives y = 900 - 300 =
     * 600.
     */
    public void scrollToCurrentTime() {
        int nowViewOffset = this.blocks.getNowViewOffset();
        int x = 0;
        int y = 0;

        if(!showLocationsOnYAxis){  
            y = nowViewOffset - (this.osv.getHeight() / 2);
        }else{
            x = nowViewOffset - (this.osv.getRight() - this.osv.getLeft())/2;
        }

        this.osv.scrollTo(x, y);
    }
    
    /**
     * Creates the fragment with its session selection set before the fragment is attached.
     */
    public static ScheduleFragment scheduleForDate(String query) {   
        ScheduleFragment fragment = new ScheduleFragment();
        fragment.sessionQuery = query;

        return fragment;
    }

	
	
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reloads on every resume; any exception from the restart is ignored.
            getLoaderManager().restartLoader(0, null, this);
        } catch (Exception e) {

        }
        
        // Lets the user's orientation setting apply while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

    }

    /**
     * Only BlockViews register this listener. A block with one session opens that session
     * directly. Otherwise the vector returned by getSessions is sorted in place by title, ignoring
     * case, and a chooser dialog lists the titles.
     */
    public void onClick(View v) {
        final Vector<Session> session = ((BlockView) v).getSessions();

        if(session.size() == 1) {
            openSessionDetailForSession(session.get(0).getUuid());
        } else {
            Collections.sort(session, new Comparator<Session>() {
                @Override
                public int compare(Session lhs, Session rhs) {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });

            // Each row shows the session title at 17dip, not the adapter's default toString text.
            final ArrayAdapter<Session> adapter = new ArrayAdapter<Session>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, session) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView tv = (TextView) view.findViewById(android.R.id.text1);

                    // Set the text size 17 dip for ListView each item
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                    tv.setText(getItem(position).getTitle());

                    return view;
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    openSessionDetailForSession(adapter.getItem(which).getUuid());
                }
            }).create();

            dialog.show();
        }
    }

    /**
     * Queries the single session row by uuid using the application's session order, wraps it in a
     * detail adapter and pushes that adapter at position 0.
     */
    private void openSessionDetailForSession(String sessionUuid) {
        Cursor normalCursor = this.getActivity().managedQuery(Session.SessionMetaData.CONTENT_URI, null, "uuid=?", new String[] { sessionUuid }, Session.getOrderBy(this.getActivity().getApplicationContext()));
        MultiCursorAdapter adapter = new SessionDetailCursorAdapter(this.getActivity());
        adapter.addCursor(normalCursor);

        ViewPagerStateConverterAdapter.pushNewConverterAdapter(getActivity(), adapter, 0);
    }
    
    /**
     * Stores the new selection and reloads loader 0 so the grid reflects it; any exception from
     * the restart is ignored.
     */
    public void setSessionQuery(String query){
    	this.sessionQuery = query;
    	try {
            getLoaderManager().restartLoader(0, null, this);
        } catch (Exception e) {

        }
    }
    
    /**
     * Stores the day and shows it only if the view and its selected_day field exist; otherwise
     * onActivityCreated applies it later.
     */
    public void setDay(String day){
       this.day = day;

        if(getView() != null && getView().findViewById(R.id.selected_day) != null) {
            ((TextView) getView().findViewById(R.id.selected_day)).setText(day);
        }
    }
}
