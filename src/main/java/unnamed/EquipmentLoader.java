/*
 * Builds the list of power curves for an equipment type from JSON. A non-empty copy in app-private
 * storage is preferred, with a packaged raw resource as the fallback. Entries that fail to parse
 * are skipped, while lookup or read failures leave the result null.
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

public class EquipmentLoader {

	/**
	 * Each sensor kind carries a numeric code and a text label.
	 */
	public enum SensorKind {
		SPEED(0, "speed"),
		SPEED_INTERACTIVE(1, "speed_interactive"),
		CADENCE(2,"cadence"),
		POWER(3,"power"),
		HEARTRATE(4,"heartrate"),
		SPEED_CADENCE(5,"speed_cadence");

		public int code;
		private String label;

		SensorKind(int code, String label) {
			this.code = code;
			this.label = label;
		}
	}
	
	private static final String TAG = EquipmentLoader.class.getSimpleName();
    private Context context = null;

    public EquipmentLoader(Context context) {
        this.context = context;
    }

    /**
     * Loads the power curves of an equipment level from its raw JSON resource.
     */
    public final List<PowerCurve> loadEquipmentLevels(int equipmentType) {

        List<PowerCurve> curves = null;

        // An equipment type of -1 skips loading and returns null.
        if (equipmentType != -1) {
        	// For example, type 3 gives the resource name equipment_level_3 and the file name
        	// equipment_level_3.json.
        	String fileBase=String.format("equipment_level_%1$d", equipmentType);

            JSONArray jsonArray=null;
            
            // Any exception, including the RuntimeException for a missing raw resource, is printed
            // and leaves curves null.
            try {
            	int resID = ResourceUtils.getResourceId(context, fileBase, "raw", context.getPackageName());
            	jsonArray=loadJsonFromRawOrFile(resID, fileBase+".json");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (jsonArray!=null) {
					curves = new ArrayList<PowerCurve>();

					// A bad entry is skipped alone; the rest of the array is still read.
					for (int i = 0; i < jsonArray.length(); i++) {

						try {
							JSONObject item = jsonArray.getJSONObject(i);

							int level=-1;
							
							String temp=item.getString("level");
							// A JSON null level reads back as the string "null" and keeps level at
							// -1.
							if (!temp.equals("null")) level=item.getInt("level");
							
							// a, b and c become the curve coefficients that publishEstimate uses.
							PowerCurve curve = new PowerCurve((float)item.getDouble("a"), (float)item.getDouble("b"), (float)item.getDouble("c"),
									level,
									(float)item.getDouble("slopeMax"),
									(float)item.getDouble("slopeMin"), item.getString("nameShort"));
							curves.add(curve);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			}           
        }       
        return curves;
    }

    private JSONArray loadJsonFromRawOrFile(int resId, String filename) {
    	
    	JSONArray jsonArray=null;
        	 
        	File f=this.context.getFileStreamPath(filename);
        	// A private file overrides the packaged resource only when it exists and is non-empty.
        	if ((f.exists())&&(f.length()>0)) {
        		jsonArray = readFileJson(f);
        	} else
        		try {
        			jsonArray = readRawJson(resId);

        		} catch (Resources.NotFoundException e) {
        			// Turns a missing resource into an unchecked exception, which
        			// loadEquipmentLevels catches.
        			throw new RuntimeException("Missing raw file: "+ filename);
        		}    
        

        return jsonArray;
    }

    private JSONArray readFileJson(final File f) {
        JSONArray jsonArray = null;
        InputStream iS = null;
        try {
            iS = new FileInputStream(f);
            final byte[] bytes = new byte[(int) f.length()];
            int off = 0;
            // Keeps reading until the buffer is full or the stream ends, then decodes only the
            // bytes actually read, using the default charset.
            int n;
            while (off < bytes.length && (n = iS.read(bytes, off, bytes.length - off)) > 0) off += n;
            jsonArray = new JSONArray(new String(bytes, 0, off));
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        } finally {
            if (iS != null) {
                try {
                    iS.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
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
