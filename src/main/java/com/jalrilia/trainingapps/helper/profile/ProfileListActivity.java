/*
 * Shows every stored profile as a list row, where the row whose id equals selectedProfileId is
 * bold and coloured, and tapping another row makes it current by marking it used and writing its
 * id to "currentProfileId" in the default shared preferences. onCreate opens the database and
 * loads the profiles. For the profile passed in the "ProfileId" extra, it checks that profile's
 * equipment and may ask to enable Bluetooth or request location or camera permissions before
 * wiring the add button. Results from the configurator, the details screen and the Bluetooth
 * prompt come back through onActivityResult, which reloads the list and may finish the activity.
 * The row adapter reads the shared profiles list and selectedProfileId at draw time, so every
 * change to them is followed by notifyDataSetChanged.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorTypeActivity;

import java.util.List;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DatabaseManager;
import unnamed.Equipment;
import unnamed.EquipmentDao;
import unnamed.PermissionRequester;
import unnamed.Profile;
import unnamed.ProfileDao;
import unnamed.Trainer;

public class ProfileListActivity extends ListActivity
{
	private static final String TAG = ProfileListActivity.class.getSimpleName();
	private ListView listView;	
	private LinearLayout addProfileButton;
	private DatabaseManager dbHelper;
	private ProfileDao profileManager;
	private AppConfig settings = AppConfig.getInstance();
	private List<Profile> profiles;
	private ProfileRowAdapter adapter = null;
	private ShowcaseView showcaseView;
	/**
	 * Id of the highlighted profile; -1 means no row matches, which is also the default used when
	 * a returned "ProfileId" extra is missing.
	 */
	private long selectedProfileId = -1;
	private AlertDialog deleteDialog;
	private PermissionRequester permissionHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_profile_list);
		
		// Without the "ProfileId" extra, selectedProfileId stays -1, so no row is highlighted and
		// no equipment check runs unless a profile's id is -1.
		Bundle b = this.getIntent().getExtras();
		if (b != null && b.containsKey("ProfileId"))
		{
			selectedProfileId = b.getLong("ProfileId");
		}	
		
		permissionHelper = new PermissionRequester(this);
		
		// This connection backs profileManager and the delete handler; onPause closes it and
		// onResume reopens it.
		dbHelper = new DatabaseManager(this);
		dbHelper.open();
		profileManager = new ProfileDao(dbHelper.database);
		profiles = profileManager.getAllProfiles();
		
		adapter = new ProfileRowAdapter(this);
		setListAdapter(adapter);
		
		listView = getListView();
	
		listView.setOnItemClickListener(itemClickListener);
		
		// Only the profile matching the passed id triggers the equipment and permission checks;
		// other profiles are skipped.
		for (Profile p : profiles)
		{
			if (p.id == selectedProfileId)
			{
				// A separate helper is opened and closed just around the equipment read, leaving
				// dbHelper's connection untouched.
				DatabaseManager tempDbHelper = new DatabaseManager(this);
				tempDbHelper.open();
				EquipmentDao equipDao = new EquipmentDao(tempDbHelper.database);
				List<Equipment> eqs = equipDao.getEquipmentForProfile(selectedProfileId);
				tempDbHelper.dbHelper.close();
				
				boolean bLE = false;
				boolean bBitgym = false;
				
				// Because of the else-if, an item that both uses Bluetooth and is a Bitgym type
				// only sets bLE; camera permission is then added only if another item sets
				// bBitgym.
				for (int i = 0; i < eqs.size(); i++)
				{
					Equipment eq = eqs.get(i);
 					if (Trainer.usesBluetooth(eq.jalriliaEquipmentId))
					{
						bLE = true;
					}
					else if (Trainer.isBitgymType(eq.jalriliaEquipmentId))
					{
						bBitgym = true;
					}
				}
				
				if (bLE)
				{
					// On a device without Bluetooth the default adapter is null, so no enable
					// prompt is shown and the location check still runs.
					BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter(); 
					if (mBT != null && !mBT.isEnabled()) 
					{
						Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
						startActivityForResult(enableBTIntent, 3); 
						
						// Returning here leaves the add-profile button and the Up action unset for
						// this instance. The activity finishes when result code 3 comes back with
						// RESULT_OK.
						return;
					}
					
					if (permissionHelper != null)
					{
						// Android requires location permission for Bluetooth LE scanning, so it is
						// queued whenever a Bluetooth trainer is linked.
						if (!permissionHelper.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							permissionHelper.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
						}
					}
				}
				
				if (bBitgym)
				{
					if (permissionHelper != null)
					{
						if (!permissionHelper.isGranted(Manifest.permission.CAMERA))
						{
							permissionHelper.addPermission(Manifest.permission.CAMERA);
						}
					}
				}				
				
				// Permissions are collected first and requested in one batch. Returning early
				// defers the button and action-bar setup below to onRequestPermissionsResult.
				if (permissionHelper != null && permissionHelper.pendingCount() > 0)
				{
					permissionHelper.requestPending();
					return;
				}
			}
		}
		
		// Reached when nothing was pending or no profile matched; the same wiring is repeated in
		// onRequestPermissionsResult for the early-return path.
		addProfileButton = (LinearLayout)findViewById(R.id.llAddProfile);
		addProfileButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent(ProfileListActivity.this, ProfileConfiguratorTypeActivity.class);
				// Request code 0 sends the configurator's answer to case 0 of onActivityResult.
				startActivityForResult(intent, 0);
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		dbHelper.dbHelper.close();
		if (showcaseView != null && showcaseView.isShown())
		{
			showcaseView.hide();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		dbHelper.open();
	}
	
	/**
	 * Clears the old list, then swaps in a freshly loaded one; the adapter reads the profiles
	 * field on each call, so the notify makes it redraw from the new list.
	 */
	private void refreshProfiles()
	{
		profiles.clear();
		profiles = profileManager.getAllProfiles();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The null check runs the setup only when onCreate returned before wiring the button, so
		// listeners are not attached twice.
		if (addProfileButton == null)
		{
			addProfileButton = (LinearLayout)findViewById(R.id.llAddProfile);
			addProfileButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(ProfileListActivity.this, ProfileConfiguratorTypeActivity.class);
					startActivityForResult(intent, 0);
				}
			});

			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId_ = item.getItemId();
		
		// The create menu item opens the configurator with the same request code as the add
		// button; home simply finishes.
		if (itemId_ == R.id.profileCreate)
		{
			Intent intent = new Intent(this, ProfileConfiguratorTypeActivity.class);
			startActivityForResult(intent, 0);
		}
		else if (itemId_ == android.R.id.home)
		{
			finish();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.profile_list, menu);			
		// Rows carry their own delete icon; the menu's delete item is ProfileActivity's.
		menu.findItem(R.id.profileRemove).setVisible(false);
        return super.onCreateOptionsMenu(menu);
	}
	
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The list position indexes profiles directly, matching the adapter, which uses
			// positions as item ids.
			Profile p = profiles.get(position);
			
			// Tapping the already-selected row changes nothing and writes nothing.
			if (selectedProfileId != p.id)
			{
				profileManager.markUsed(p.id);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileListActivity.this).edit(); 
				editor.putLong("currentProfileId", p.id);
		        editor.commit();
				selectedProfileId = p.id;
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
			case 3: //bluetooth enable request
				if (resultCode == RESULT_OK)
				{
					// With exactly one profile, that profile becomes current. With several, the
					// stored selection is left as it was. The activity then finishes without
					// setting a result.
					if (profiles.size() == 1)
					{
						selectedProfileId = profiles.get(0).id;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileListActivity.this).edit(); 
						editor.putLong("currentProfileId", selectedProfileId);
				        editor.commit();	
					}
					refreshProfiles();

					finish();
				}
				break;
			
			case 0: //returning from the profile configurator
				if (resultCode == 1)
				{
					// data is dereferenced, so result code 1 must come with an intent; a missing
					// extra stores -1 as the current id.
					long profileId = data.getLongExtra("ProfileId", -1);
					selectedProfileId = profileId;
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileListActivity.this).edit(); 
					editor.putLong("currentProfileId", profileId);
			        editor.commit();	
					refreshProfiles();
					
					// Result 1 tells the caller a profile was chosen.
					setResult(1);
					finish();
				}
				break;
				
			case 1: //returning from the profile details
				// Reloads for any result code from the details screen.
				refreshProfiles();
				break;
				
			case 2:
				// Same selection rule as the Bluetooth case, but it also passes result 1 back
				// before finishing.
				if (resultCode == 1)
				{
					if (profiles.size() == 1)
					{
						selectedProfileId = profiles.get(0).id;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileListActivity.this).edit(); 
						editor.putLong("currentProfileId", selectedProfileId);
				        editor.commit();	
					}
					refreshProfiles();
					setResult(1);
					finish();
				}
				break;
		}
	}
	
	final class ProfileRowAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;

		public ProfileRowAdapter(Context context) 
		{
			inflater = LayoutInflater.from(context);
		}

		public final int getCount() 
		{
			return profiles.size();
		}

		public final Object getItem(int position) 
		{
			// Returns the position boxed, not the Profile; callers read profiles themselves.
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
				view = inflater.inflate(R.layout.profile_list_activity_row, parent,	false);
			}

			TextView text = (TextView) view.findViewById(R.id.name);
			final Profile p = profiles.get(position);

			text.setText(p.name);
			
			if(p.id == selectedProfileId)	
			{
				text.setTypeface(null, Typeface.BOLD);
				// The selected row's background colour comes from settings.maxZoom.
				view.setBackgroundColor(settings.maxZoom);
			}
			else
			{
				text.setTypeface(null, Typeface.NORMAL);
				view.setBackgroundColor(Color.TRANSPARENT);
			}		
			
			////////// manage profile listener /////////////
			ImageView ivManageProfile = (ImageView) view.findViewById(R.id.ivManageProfile);
			// Listeners are re-attached on every bind because a recycled view may last have shown
			// another profile; p is captured final for this row.
			ivManageProfile.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(ProfileListActivity.this, ProfileDetailsActivity.class);
					Bundle b = new Bundle();
					b.putLong("ProfileId", p.id);
					intent.putExtras(b);
					ProfileListActivity.this.startActivityForResult(intent, 1);
				}
			});		
			////////// delete profile listener /////////////
			ImageView ivDeleteFav = (ImageView)view.findViewById(R.id.ivDeleteProfile);
			
			ivDeleteFav.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					deleteDialog = new AlertDialog.Builder(ProfileListActivity.this)
							.setTitle(R.string.dialog_title_delete_entry)
							.setMessage(R.string.dialog_message_delete_entry)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{					
									// The index is taken before removal and later used to choose a
									// replacement selection.
									int index = profiles.indexOf(p);
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileListActivity.this);
									// A stored current id pointing at the deleted profile is
									// removed so it no longer refers to a missing row.
									if (prefs.contains("currentProfileId") && prefs.getLong("currentProfileId", -1) == p.id)
									{
									    SharedPreferences.Editor editor = prefs.edit();
									    editor.remove("currentProfileId");
									    editor.commit();
									}
									
									long id = p.id;  //deletedProfileId
									
									// The profile row is deleted and its equipment links are then
									// removed through the main connection.
									profileManager.deleteProfile(p);
									EquipmentDao equipManager = new EquipmentDao(dbHelper.database);
									equipManager.unlinkAllEquipment(p);
									
									profiles.remove(p);									
									
									// Example: with [A,B,C], deleting the selected C at index 2
									// leaves size 2, so 2 >= 2 selects B and stores its id.
									// Deleting the selected A at index 0 leaves size 2, so neither
									// branch runs and selectedProfileId keeps A's id.
									if (id == selectedProfileId)
									{
										//the active profile was deleted: when it was at the end of the list, select the last remaining one
										if (profiles.size() > 0 && index >= profiles.size())
										{
											int newIndex = profiles.size() - 1;
										    Profile pNew = profiles.get(newIndex);
											SharedPreferences.Editor editor = prefs.edit();
										    editor.putLong("currentProfileId", pNew.id);
										    editor.commit();
											selectedProfileId = pNew.id;
										}
										else if (profiles.size() == 0)
										{
											selectedProfileId = -1;
										}
									}

									// Reloads from the database, so the list reflects the stored
									// state after the deletion.
									refreshProfiles();
								}	
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 
								{		

								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();		
				}
			});		
			
			return view;
		}
	}



}
