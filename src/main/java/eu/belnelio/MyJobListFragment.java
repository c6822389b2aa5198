/*
 * Loads jobs from the database file in the configured directory, shows them through JobListAdapter
 * and reports a click to the hosting activity as the job's id string. reloadJobs reads the
 * directory and a numeric method setting from preferences, runs a filtered search or a full fetch,
 * closes the database and reverses the result before display. reverseList and sortByLocation
 * reorder the same in-memory list and rebuild the adapter. The host must implement Callbacks or
 * onAttach throws; onDetach() resets the callbacks to a no-op. The activated row position is saved
 * in onSaveInstanceState() and restored when the view is created.
 */
package eu.belnelio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import eu.belnelio.data.GeoGpsDatabase;
import eu.belnelio.data.model.Job;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyJobListFragment extends ListFragment {
	
	private JobListAdapter adapter;
	private GeoGpsDatabase database;
	/**
	 * Shared by reference with the current adapter; reverses and sorts change it in place.
	 */
	private List<Job> jobs;
	/**
	 * Null means no filter; the host sets it before calling reloadJobs.
	 */
	private String filter;

	
	/**
	 * Starts as the no-op, so clicks before onAttach or after onDetach() go nowhere.
	 */
	private Callbacks callbacks = DUMMY_CALLBACKS;

	/**
	 * The current activated item position.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks DUMMY_CALLBACKS = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	
	/**
	 * Clearing unchecks the previously stored position and setting checks the new one; the field
	 * tracks the value either way.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		activatedPosition = position;
	}
	
	//Odwrotny porzadek
		public void reverseList(){
			Collections.reverse(jobs);
			adapter=new JobListAdapter(getActivity(), jobs);
			setListAdapter(adapter);
		}
		
		public  void sortByLocation (){
			
			// Locations are compared ignoring case, so abc and ABC tie and keep their relative
			// order because Collections.sort is stable; every job needs a non-null location.
			Collections.sort(this.jobs, new Comparator<Job>() {
				public int compare(Job p1, Job p2) {
				return p1.getLocation().compareToIgnoreCase(p2.getLocation());
				}});
			adapter=new JobListAdapter(getActivity(), jobs);
			setListAdapter(adapter);
		}	
		
		public void reloadJobs() {
			SharedPreferences	settings = PreferenceManager.getDefaultSharedPreferences(getActivity());	
			 // With no directory stored the prefix is nic, giving the relative file name
			 // nicgeogps.db.
			String path = settings.getString("database_preference", "nic");		 
			 
			 database =new GeoGpsDatabase (getActivity(), path+"geogps.db");
			
			 
				if ( filter != null)
				{
					
					// The method setting is stored as a string and parsed, so a non-numeric value
					// throws NumberFormatException here.
					jobs=  database.searchJobs(Integer.parseInt(settings.getString("list_preference_method_job", "0"))  , filter);
				}
				else{
				
					  jobs=	database.getJobs(Integer.parseInt(settings.getString("list_preference_method_job", "0")));
				}
				// The database is closed right after the query; only the in-memory list is used
				// from here on.
				database.close();
				//odwrotny porzadek
				reverseList();
				adapter=new JobListAdapter(getActivity(), jobs);
				setListAdapter(adapter);
				
		}
		
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MyJobListFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		callbacks = (Callbacks) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState
					.getInt("activated_position"));
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
      callbacks.onItemSelected(  "" + ((Job) adapter.getItem(position)).getId() );
	}


public void setFilter( String  filter  ){
	
	// Takes effect only on the next reloadJobs.
	this.filter =  filter ;
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dodaj do listy itemow
		
reloadJobs();
		
		

	}



	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real position is saved, and onViewCreated restores one only when the key is
		// present.
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", activatedPosition);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		reloadJobs();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = DUMMY_CALLBACKS;
	}
}
