/*
 * Manages the database side of one tracked activity. The constructor opens a DatabaseManager,
 * hands its SQLiteDatabase to three table accessors, loads the last saved location and starts the
 * shared SessionManager. start() deletes a session that has no last session data, reopens the
 * database if stop() closed it, and inserts activityObject when no session row refers to it.
 * deleteEmptySession() removes the current session, then its activity once nothing refers to it.
 * All accessors must share one database handle, so any reopen has to repoint each of them.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;

import java.util.List;

public class ActivityTracker {
	private static final String TAG = ActivityTracker.class.getSimpleName();

	Context context;

	boolean flagV;
	public boolean started;
	
	public TrainingController.TrainingMode listener;

    public Video activityDataSource;

    public Profile trainingSession = null;
    public DatabaseManager databaseHelper;
	public SQLiteDatabase database;
    public ActivityDao equipmentDataSource;
    public ActivitySessionTable sessionDataSource;
    public ActivitySessionDataTable sensorDataSource;
    Activity activityObject;
    ActivitySession activitySessionObject;
	boolean sessionsLoaded;
	boolean paused;
	boolean activityState;

    public TrainingSession2 settings;

    public int sportType = TrainingController.EngineType.DEFAULT.periodMillis;

    public long startTime = 0L;
    
    UserManager userManager;
    LatLng location;
    
	/**
	 * The database is opened here and stays open until stop(). Each accessor holds its own
	 * reference to this handle rather than reading it through databaseHelper.
	 */
	public ActivityTracker(final Context ctx, boolean flagV, TrainingController.TrainingMode listener) {
		settings = TrainingSession2.getInstance();
		userManager = UserManager.getInstance();
		this.context = ctx;
		
        databaseHelper = new DatabaseManager(this.context);
        databaseHelper.open();
		database = databaseHelper.database;

        equipmentDataSource = new ActivityDao(database);
        
        sessionDataSource = new ActivitySessionTable(database);
        
        sensorDataSource = new ActivitySessionDataTable(database);
        
        this.flagV = flagV;
        this.listener = listener;

        location = FragmentPreferences.getLastLocation(context);
        
        selectedId = -1;
        
        sessionManager = SessionManager.getInstance();

    	sessionManager.start(context);

	}
	
    public List<Equipment> equipmentList;
    public Equipment currentEquipment;

    /**
     * Joins the jalriliaEquipmentId of each item with "|" and then drops the trailing separator.
     * For example, ids 3 and 7 give "3|7|" and then "3|7"; a null or empty list gives an empty
     * string.
     */
    final String getEquipmentNames() {
        String results = "";
        if (equipmentList != null) {
            for (final Equipment equipment : equipmentList)
                results += equipment.jalriliaEquipmentId + "|";
            if (!results.equals(""))
                results = results.substring(0, results.length() - 1);
        }
        return results;
    }

	public final void start() {
		started = true;
		new StringBuilder("activityStarted = ").append(activityState);
		
		// A session whose getLastSessionData() is null is deleted before anything else runs.
		if (activitySessionObject != null && activitySessionObject.getLastSessionData() == null) {
			new StringBuilder("activitySessionObject  = ").append(activitySessionObject).append(" activitySessionObject.getLastSessionData  = ").append(activitySessionObject.getLastSessionData());
        	sessionDataSource.delete(activitySessionObject);
        }

		if (activityObject != null) {
		   	new StringBuilder("activityObject = ").append(activityObject);

			// stop() closes the helper, so a later start() opens a new one and must point all
			// three accessors at the new handle; otherwise they would keep using the closed
			// database.
			if (databaseHelper == null || !databaseHelper.database.isOpen()) {
                databaseHelper = new DatabaseManager(context);
                databaseHelper.open();
				database = databaseHelper.database;
				equipmentDataSource.db = database;
				sessionDataSource.database = database;
				sensorDataSource.database = database;
			}
			// The activity row is inserted only when no session is found for its id.
			if (sessionDataSource.findFirstByActivityId(activityObject.id) == null) {
				new StringBuilder("activitySessionDataSource.getTrainingSession(activityObject.getId()) = ").append(sessionDataSource.findFirstByActivityId(activityObject.id));
				equipmentDataSource.insertActivity(activityObject); 
			}
		}
	}

    int selectedId; 
    SessionManager sessionManager;

    /** Set once a point is stored in the current session, and once the session is closed. */
    boolean hasData, finished, sessionLinked;
    int lastDistance;

    /**
     * A session that never stored a point is deleted, and so is the activity once no session
     * refers to it.
     */
    final void deleteEmptySession() {
        if (activitySessionObject != null) {
            sessionDataSource.delete(activitySessionObject);
        }
        // The session is deleted first so that this lookup no longer finds it; the activity is
        // removed only if no other session remains.
        if (activityObject != null && sessionDataSource.findFirstByActivityId(activityObject.id) == null) {
            equipmentDataSource.deleteTraining(activityObject);
        }
    }

    final public void stop() {
      	  // Closes only an open database; start() checks the same isOpen() state to decide whether
      	  // to reopen.
      	  if (databaseHelper != null && databaseHelper.database.isOpen()) {
      		  databaseHelper.dbHelper.close();
      	  }
	}
}
