/*
 * Lists events from the local database and lets the user narrow them to one day or reset to all.
 * afterContentSet reads the today and messages-only extras and calls applayDateFilter. That method
 * runs a range query when both dateFilter and dateFilterTo are set, otherwise the mode-dependent
 * query in getEventsList, then binds the result to the list. The date picker and the all-events
 * menu item change dateFilter and reload through the same method. dateFilter is shared state:
 * getEventsList shifts it back one second and showDatePicker shifts it forward again. An empty
 * result shows a dialog that closes the screen.
 */
package com.dratarel.cityguide.controllers;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ListView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.adapters.EventsAdapter;
import com.dratarel.cityguide.models.Event;
import com.dratarel.cityguide.models.EventDao;
import com.dratarel.cityguide.utils.CommonHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventsListActivity extends BaseActivity {

    public static final String USE_TODAY_FILTER_KEY = "todayFilter";
    public static final String SHOW_MESSAGES_ONLY = "onlyMessages";

    /**
     * Set from the extras; a true today filter also hides the options menu.
     */
    protected boolean todayEventsFilter = false;
    protected boolean onlyMessages = false;

    /**
     * Start of the chosen day, or of the range when dateFilterTo is also set; null means today is
     * used.
     */
    protected Date dateFilter = null;
    protected Date dateFilterTo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.activityKey = CommonHelper.AvalibleActivities.EventsListActivity;
        this.setActivityName(this.getString(R.string.event_list_activity));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events_list_activity);

        afterContentSet();
    }

    protected void afterContentSet(){
        todayEventsFilter = getIntent().getBooleanExtra(USE_TODAY_FILTER_KEY, false);
        onlyMessages = getIntent().getBooleanExtra(SHOW_MESSAGES_ONLY, false);

        applayDateFilter();
    }


    /**
     * Builds a greenDAO query in one of three modes: one day, past messages, or upcoming events.
     * Successive where and whereOr calls on the builder are combined with AND.
     */
    protected List<Event> getEventsList(){

        Date fromDate;

        if (dateFilter == null ){
            // Without a filter the start is today at midnight, local time.
            fromDate = new Date();
            fromDate.setHours(0);
            fromDate.setMinutes(0);
            fromDate.setSeconds(0);
        } else {
            // This aliases the field, so changes made to fromDate below also change dateFilter.
            fromDate = dateFilter;
        }

        QueryBuilder<Event> qb = CommonHelper.eventDao.queryBuilder();
        qb.LOG_SQL = true;


        if(todayEventsFilter || (dateFilter != null)){

            // A separate Date, so moving it to 23:59:59 leaves fromDate unchanged.
            Date toDate = new Date(fromDate.toGMTString());
            toDate.setHours(23);
            toDate.setMinutes(59);
            toDate.setSeconds(59);

            // Moves the start back one second, for example 00:00:00 to 23:59:59 of the day before;
            // when a filter is set this also shifts dateFilter itself.
            fromDate.setTime(fromDate.getTime()-1000);

            // Matches events that start within the day, or that started earlier and are still
            // running at its start.
            qb = qb.whereOr(
                    qb.and(EventDao.Properties.DateFrom.ge(fromDate)
                            ,EventDao.Properties.DateFrom.le(toDate) ),
                    qb.and(EventDao.Properties.DateFrom.le(fromDate)
                            ,EventDao.Properties.DateTo.ge(fromDate))
            );

            // Excludes messages; a null flag counts as a normal event.
            qb = qb.whereOr(EventDao.Properties.IsMessage.eq(false), EventDao.Properties.IsMessage.isNull());

            qb = qb.orderAsc(EventDao.Properties.DateFrom);

        } else if(onlyMessages){
            // Messages whose start or end lies before today's start.
            qb = qb.whereOr(EventDao.Properties.DateFrom.lt(fromDate), EventDao.Properties.DateTo.lt(fromDate));
            qb = qb.where(EventDao.Properties.IsMessage.eq(true));

            qb = qb.orderAsc(EventDao.Properties.DateFrom);
        } else {
            // Events that start or end today or later, with messages excluded as in the one-day
            // mode.
            qb = qb.whereOr(EventDao.Properties.DateFrom.ge(fromDate), EventDao.Properties.DateTo.ge(fromDate));
            qb = qb.whereOr(EventDao.Properties.IsMessage.eq(false), EventDao.Properties.IsMessage.isNull());
            qb = qb.orderAsc(EventDao.Properties.DateFrom);
        }

        return qb.list();
    }

    // Events overlapping the range between dateFilter and dateFilterTo
    protected List<Event> getEventListForRange(){
        QueryBuilder.LOG_SQL = true;
        // Overlap test: an event is dropped only if it starts after the range ends or ends before
        // the range begins. With a range from 10 to 20, an event from 15 to 25 is kept and one
        // from 21 to 30 is not. Millisecond values are compared, so both filter dates must be
        // non-null.
        return CommonHelper.eventDao.queryRaw(String.format("WHERE NOT(T.'DATE_FROM' > %d OR T.'DATE_TO' < %d)", dateFilterTo.getTime(), dateFilter.getTime()));
    }

    public void applayDateFilter(){
        ListView eventsListView = (ListView)findViewById(R.id.eventsList);

        List<Event> eventList;

        // The range query needs both ends; with only dateFilter set, the one-day mode of
        // getEventsList is used.
        if(dateFilter != null && dateFilterTo != null){
            eventList = getEventListForRange();
        } else {
            eventList = getEventsList();
        }

        EventsAdapter adapter = getEventAdapter(eventList, commonHelper);
        eventsListView.setAdapter(adapter);

        // The dialog cannot be dismissed without closing the activity.
        if(eventList.size() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_events_found))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(!todayEventsFilter) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.events_menu, menu);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean parentActivityReturn = true;

        // Items other than the two handled here go to the base class, and its result is returned.
        if (item.getItemId() == R.id.events_menu_go_to_date) {
            showDatePicker();
        } else if(item.getItemId() == R.id.events_menu_all_events) {
            clearDateFilter();
        } else  {
            parentActivityReturn = super.onOptionsItemSelected(item);
        }

        return parentActivityReturn;

    }

    public void showDatePicker(){

        Calendar mcurrentDate=Calendar.getInstance();

        if (dateFilter != null ){
            // Adds back the second that getEventsList took off, so the picker opens on the
            // filtered day and not the day before.
            dateFilter.setTime(dateFilter.getTime()+1000);
            mcurrentDate.setTime(dateFilter);
        } else {
            mcurrentDate.setTime(new Date());
        }

        DatePickerDialog mDatePicker=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                Calendar mcurrentDate=Calendar.getInstance();
                mcurrentDate.set(Calendar.YEAR,selectedyear);
                mcurrentDate.set(Calendar.MONTH,selectedmonth);
                mcurrentDate.set(Calendar.DAY_OF_MONTH,selectedday);
                // The chosen day at midnight; clearing dateFilterTo makes applayDateFilter use the
                // one-day query.
                dateFilter = mcurrentDate.getTime();
                dateFilter.setHours(0);
                dateFilter.setMinutes(0);
                dateFilter.setSeconds(0);
                dateFilterTo = null;
                applayDateFilter();

            }
        },mcurrentDate.get(Calendar.YEAR), mcurrentDate.get(Calendar.MONTH), mcurrentDate.get(Calendar.DAY_OF_MONTH));

        mDatePicker.show();
    }

    /**
     * Only dateFilter is cleared; with it null the range query is skipped whatever dateFilterTo
     * holds.
     */
    public void clearDateFilter(){
        dateFilter = null;
        applayDateFilter();
    }

    protected EventsAdapter getEventAdapter(List<Event> eventList, CommonHelper commonHelper){
        return new EventsAdapter(this, eventList, commonHelper);
    }

    /**
     * Sets both range ends without reloading; the list changes only when applayDateFilter runs
     * next.
     */
    public void setFilterRange(Date dateFrom, Date dateTo){
        dateFilter = dateFrom;
        dateFilterTo = dateTo;
    }
}
