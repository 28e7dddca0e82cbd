/*
 * Reads the wheel circumference table from JSON, preferring a non-empty file in app-private
 * storage over the raw wheel_circumference resource. Each array entry becomes a
 * WheelCircumference, and entries that fail to parse are skipped. A read or parse failure returns
 * null.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelCircumferenceLoader {
	
	private static final String TAG = WheelCircumferenceLoader.class.getSimpleName();
    private Context context = null;

    public WheelCircumferenceLoader(Context ctx) {
        context = ctx;
    }
	
	/**
     * Load wheel circumferences from /res/raw/wheel_circumference.json
     * 
     * @return list of wheel circumferences, or null if none could be read
     */
    public final List<WheelCircumference> loadWheelCircumferences() {

        List<WheelCircumference> wheelCircumferences = null;

        // The id comes from a name lookup, so the resource does not need a compile-time reference.
        final int resID = ResourceUtils.getResourceId(context, "wheel_circumference", "raw", context.getPackageName());

	    final JSONArray jsonArray = loadJsonFromRawOrFile(resID, "wheel_circumference.json");

	    if (jsonArray != null) {
	
	    	wheelCircumferences = new ArrayList<WheelCircumference>();

	        for (int i = 0; i < jsonArray.length(); i++) {
	
	            try {
	                final JSONObject item = jsonArray.getJSONObject(i);
	
		            // The circumference is read as an int and widened to float. The ISO value is
		            // null when the key is missing or set to JSON null, while a missing
		            // circumference or type skips the entry.
		            final WheelCircumference circumference = new WheelCircumference(item.getInt("circumference"),
		                																item.getString("type"),
		                																(item.isNull("iso"))?null:item.getString("iso"));
		
		            wheelCircumferences.add(circumference);	            
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	    }

        return wheelCircumferences;
    }
	
    private JSONArray loadJsonFromRawOrFile(final int resId, final String filename) {
    	
    	JSONArray jsonArray=null;
        	 
        	File f=this.context.getFileStreamPath(filename);
        	// A non-empty private file takes precedence over the packaged resource.
        	if ((f.exists())&&(f.length()>0)) {
        		jsonArray = readFileJson(f);
        	} else
        		try {
        			jsonArray = readRawJson(resId);
        		} catch (Resources.NotFoundException e) {        			
        			// Unlike EquipmentLoader, this unchecked exception is not caught by the caller
        			// here, so it propagates out of loadWheelCircumferences.
        			throw new RuntimeException("Missing raw file: "+ filename);
        		}    
        

        return jsonArray;
    }	
    
    private JSONArray readFileJson(final File f) {
        JSONArray jsonArray = null;

        try {
            final InputStream iS = new FileInputStream(f);
            // The buffer is sized to the file length, and the whole buffer is decoded with the
            // default charset.
            final byte[] bytes = new byte[(int) f.length()];
            iS.read(bytes);
            iS.close();
            jsonArray = new JSONArray(new String(bytes));
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    private JSONArray readRawJson(final int resId) {
        final InputStream iS = context.getResources().openRawResource(resId);

        JSONArray jsonArray = null;

        try {
            // The buffer is sized by available(), and one read call fills it.
            final byte[] bytes = new byte[iS.available()];
            iS.read(bytes);
            iS.close();
            jsonArray = new JSONArray(new String(bytes));          
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    
}
