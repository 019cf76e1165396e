/*
 * Holds one minyan record as a map from column name to string value, with the integer id kept
 * separately. setData fills the map from a JSON object streamed by Gson, keeping only known keys
 * and storing "id" under BaseColumns._ID. unpack fills it from a Bundle or a Cursor using the same
 * column names. pack writes every map entry back as a string and then writes _id as an integer.
 * get reads single columns and never returns null.
 */
package com.zenrirex.siddurlib.model;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;
import com.zenrirex.model.UnpackableBundle;
import com.zenrirex.model.UnpackableCursor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Minyan item 
 *
 */
public class Minyan extends RBBaseModel implements RBModelDBHelper.ModelWithId{
	
	/**
	 * Stays null until setData or unpack runs, so calling get or pack before then throws a
	 * NullPointerException.
	 */
	public HashMap<String, String> mInfo;
	public Integer _id;
	/**
	 * Returns "" both for an absent key and for a key mapped to null, for example a cursor column
	 * holding SQL NULL.
	 */
	public String get(String col) {
		return mInfo.get(col) == null ? "" : mInfo.get(col);
	}
	
	@Override
	public Integer getID() {
		return _id;
	}
	
	@Override
	protected void pack(Repackable repack) {
		super.pack(repack);
		
		// BaseColumns._ID is among the entries when the id was loaded, so it is written once as a
		// string here and again as an integer below; the Bundle branch of unpack reads it back
		// with getInteger.
		Iterator<Map.Entry<String, String>> it = mInfo.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			repack.putString(pairs.getKey(), pairs.getValue());
		}
		
		repack.putInteger("_id", _id);
	}
	
	/**
	 * The reader must be positioned at the start of an object, and the method consumes exactly
	 * that object. The map is created only if absent, so calling this again on the same instance
	 * overwrites matching keys and keeps the others.
	 */
	public void setData(JsonReader reader) throws IOException {
		if (mInfo == null)
			mInfo = new HashMap<String, String>();
		reader.beginObject();
		while (reader.hasNext()) {
			String colName = reader.nextName();
			
			// A JSON null is skipped, so the key keeps any earlier value or stays absent, and get
			// then returns "".
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue(); continue;
			}
			
			// The server id becomes both _id and the map entry under BaseColumns._ID, the name the
			// Cursor and Bundle paths use. nextString also accepts a JSON number, so {"id": 42}
			// gives "42" and _id 42. A non-numeric string makes Integer.valueOf throw
			// NumberFormatException.
			if (colName.equals("id")) {
				String val = reader.nextString();
				_id = Integer.valueOf(val);
				mInfo.put(BaseColumns._ID, val);
				continue;
			}
			// Each remaining known key is stored under its own name as a string. A value that is
			// an object, an array or a boolean makes nextString throw IllegalStateException.
			if (colName.equals("name")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("address")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("address2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("date_modified")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("city")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("country")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("email")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("FridayMincha1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("FridayMinchaTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("latitude")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("level")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("longitude")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("Maariv1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("Maariv2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("MaarivTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("Mincha1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("Mincha2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("MinchaTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("Miscellaneous")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("Nusach")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("phone1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("phone2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("rabbi")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosMaariv1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosMaarivTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosMincha1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosMinchaTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosShacharis1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosShacharis2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosShacharis3")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShabbosShacharisTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			// Only the listed numbered keys are kept: ShacharisMTh1 to ShacharisMTh5 are stored,
			// while a ShacharisMTh6 key would fall through to the skip below.
			if (colName.equals("ShacharisMTh1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisMTh2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisMTh3")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisMTh4")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisMTh5")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisMThTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisRCh1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisRCh2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisRCh3")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisRCh4")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisRCh5")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisRChTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisSun1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisSun2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisSun3")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisSun4")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisSun5")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisSunTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisTWF1")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisTWF2")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisTWF3")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisTWF4")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisTWF5")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("ShacharisTWFTxt")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("state")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("website")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			if (colName.equals("zip")) {
				String val = reader.nextString();
				mInfo.put(colName, val);
				continue;
			}
			
			else  {
				//Unknown key, skip its value
				reader.skipValue();
			}
		}
		// Consumes the closing brace, leaving the reader just after this object so that a caller
		// walking an array can read the next one.
		reader.endObject();
	}
	
	@Override
	public void setID(Integer id) {
		_id = id;
		
	}
	
	@Override
	protected void unpack(Unpackable u) {
		super.unpack(u);
		
		// Read before the map is filled, because the Bundle branch below uses it to rebuild the id
		// entry. For any Unpackable that is neither a Bundle nor a Cursor, this id is the only
		// value set.
		_id = u.getInteger(BaseColumns._ID);
		
		if (mInfo == null)
			mInfo = new HashMap<String, String>();
		
		// Every key is copied, but Bundle.getString returns null for a value that is not a String,
		// so such entries are stored as null and read by get as "".
		if (u instanceof UnpackableBundle) {
			Bundle b = ((UnpackableBundle)u).getO();
			Iterator<String> it = b.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// The id was packed as an integer, so it is put back as the string of _id.
				mInfo.put(key, key.equals(BaseColumns._ID) ? String.valueOf(_id) : b.getString(key));
			}
			
		} else if (u instanceof UnpackableCursor) {
			// Copies the current row by column index, so the cursor must already be positioned on
			// a row. getString turns numeric columns into text, so an _id of 7 is stored as "7".
			Cursor c = ((UnpackableCursor)u).getO();
			String [] columnNamesFromCursor= c.getColumnNames();
			
			for (int i = 0; i < columnNamesFromCursor.length; i++) {
				mInfo.put(columnNamesFromCursor[i], c.getString(i));
			}	
		}
	}

}
