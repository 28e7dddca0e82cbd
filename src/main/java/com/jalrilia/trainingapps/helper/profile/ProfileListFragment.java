/*
 * Lists profile names for a host activity, which must implement ProfileSelectionListener. A tap
 * reports the profile's id to the host and checks the row, and the row whose id matches
 * selectedProfileId, taken from the "ProfileId" argument, is drawn bold. The lifecycle order is
 * relied on: onAttach stores the activity before onCreate builds the database helper and adapter
 * with it, and onActivityCreated fetches the ListView before onStart uses it. The database closes
 * in onPause and reopens in onResume, which also builds a one-time hint pointing at the
 * create-profile action.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.List;

import unnamed.R;
import unnamed.DatabaseManager;
import unnamed.Profile;
import unnamed.ProfileDao;
import unnamed.ProfileSelectionListener;

public class ProfileListFragment extends ListFragment 
{
    private static final String TAG = ProfileListFragment.class.getSimpleName();
	ListView listView;		
	private DatabaseManager dbHelper;
	ProfileDao profileManager;
	List<Profile> profiles;
	ProfileNameAdapter adapter = null;
	private Context context = null;
	private Activity activity = null;
    private ProfileSelectionListener listener = null;
    private ShowcaseView showcaseView;

	/**
	 * A position to check at the next onStart; it is reset to -1 once applied.
	 */
	int checkedPosition = -1;
	long selectedProfileId = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // context is assigned in onAttach, which runs before onCreate, so it is set here.
        dbHelper = new DatabaseManager(context);
        dbHelper.open();
        profileManager = new ProfileDao(dbHelper.database);
        profiles = profileManager.getAllProfiles();
        
		adapter = new ProfileNameAdapter(context);
		setListAdapter(adapter);
    }	
	
	@Override
	public void onStart() 
	{
		super.onStart();
        Bundle args = getArguments();
        if (args != null) 
        {
        	// If the arguments exist but lack the key, Bundle.getLong yields 0, not -1.
        	selectedProfileId = args.getLong("ProfileId");
        }
        
        // When working in two-pane mode, the list view highlights the selected item.
        if (getFragmentManager().findFragmentById(R.id.profile_list_fragment) != null) 
        {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        
        if (checkedPosition != -1)
        {
        	listView.setItemChecked(checkedPosition, true);
        	checkedPosition = -1;
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		listView = getListView();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		dbHelper.dbHelper.close();
		
		if (showcaseView != null && showcaseView.isShown())
		{
			showcaseView.hide();
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		dbHelper.open();
		
		// A new hint is built on each resume; singleShot(1L) lets the library record that hint 1
		// was shown and skip it afterwards.
		showcaseView = new ShowcaseView.Builder(activity)
		.setStyle(R.style.CustomShowcaseTheme)
		.setTarget(new Target()
		{
			// ActionItemTarget looks for the ActionBarView that action bars no longer have; the
			// action bar's item view carries the menu item's id. Without it the hint shows untargeted.
			@Override
			public Point getPoint()
			{
				View item = activity.findViewById(R.id.profileCreate);
				// Returning null while the action item is not laid out yet leaves the hint without
				// a target point.
				return item == null ? null : new ViewTarget(item).getPoint();
			}
		})
		.setContentTitle(R.string.showcaseview_create_profile)
		.hideOnTouchOutside()
		.singleShot(1L)
		.build();		
	}
	
    /**
     * Called when the ListFragment is attached to its parent Activity.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        context = activity;
        this.activity = activity;
        // Comprovem que l'Activity asociada implementi la interfície del listener
        try
        {
            // A host that is not a ProfileSelectionListener fails at attach time, with the
            // activity named in the message.
            listener = (ProfileSelectionListener)activity;
        }
        catch (ClassCastException e)
        {
            // L'Activity no implementa la interfície
            throw new ClassCastException(activity.toString() + " must implement OnProfileSelectedListener");
        }
    }
    
    /**
     * The listener must be set, which onAttach guarantees, and the position maps directly into
     * profiles.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Notify the active listener of the selection.
        this.listener.onProfileSelected(profiles.get(position).id);

        // Set the item as checked to be highlighted when in two-pane layout
        getListView().setItemChecked(position, true);
    } 
    
	final class ProfileNameAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;

		public ProfileNameAdapter(Context context) 
		{
			inflater = LayoutInflater.from(context);
		}

		public final int getCount() 
		{
			return profiles.size();
		}

		/**
		 * Returns the position, not the Profile, as in the activity's adapter.
		 */
		public final Object getItem(int position) 
		{
			return position;
		}

		public final long getItemId(int position) 
		{
			return position;
		}

		public final View getView(int position, View view, ViewGroup parent) 
		{
			if (view == null) 
			{
				view = inflater.inflate(R.layout.simple_list_item_activated_1, parent, false);
			}

			final TextView text = (TextView) view.findViewById(R.id.profileName);
			Profile p = profiles.get(position);
			text.setText(p.name);
			
			// Only the typeface marks the selected row; the checked state from the list handles
			// the two-pane highlight.
			if(p.id == selectedProfileId)	
			{
				text.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				text.setTypeface(null, Typeface.NORMAL);
			}		
			
			return view;
		}
	}    
}
