/*
 * Holds a name entry made of a first name, a mother's name and a gender, plus flags and sync
 * fields. unpack reads either server JSON keys such as first_name and mothers_name or the local
 * camelCase keys that pack writes. toString joins the two names with a connecting word chosen by
 * gender and script.
 */
package com.zenrirex.siddurlib.model;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;
import com.zenrirex.model.UnpackableJSON;
import com.zenrirex.util.RBDateTime;

import java.util.Date;

public class MishaberachItem extends RBBaseModel implements RBModelDBHelper.ModelWithId {
	public Integer _id;
	public String firstName, motherName, gender, dateModified, dateLastSynced, GUID;
	public Boolean isDeleted, isPublic, syncStatus;
 	
	@Override
	public Integer getID() {
		return _id;
	}

	@Override
	protected void pack(Repackable repack) {
		super.pack(repack);
		repack.putInteger("_id", _id);
		repack.putString("firstName", firstName);
		repack.putString("motherName", motherName);
		repack.putString("gender", gender);
		repack.putString("dateModified", dateModified);
		repack.putBoolean("isDeleted", isDeleted);
		repack.putBoolean("isPublic", isPublic);
		repack.putString("dateModified", dateModified);
		repack.putString("dateLastSynced", dateLastSynced);
		repack.putString("GUID", GUID);
		repack.putBoolean("syncStatus", syncStatus);
	}

	@Override
	public void setID(Integer id) {
		_id = id;
	}
	
	/**
	 * Returns "" when firstName is null or empty. Otherwise it returns, for example, "A Ben B".
	 * gender must not be null, and any value other than "M" gives the female word.
	 */
	public String toString(boolean isFormal) {
		if (firstName != null && firstName.length() != 0) {
			String res="";
			//Latin names get a transliterated word, Hebrew names the Hebrew word
			if(firstName.charAt(0) < '{') {
				res="Ben";
				if(isFormal) {
					
					if(!gender.equals("M"))
						res="Bas";
				} else {
					if (!gender.equals("M"))
						res = "Bat"; 
				}
				
			} else {
				res = gender.equals("M") ? "בן" : "בת";
			} 
			
			return firstName + " " + res + " " + motherName;
		} else 
			return "";
		
	} 
	
	@Override
	protected void unpack(Unpackable u) {
		super.unpack(u);
		
		if (u instanceof UnpackableJSON) {
			firstName = u.getString("first_name");
			motherName = u.getString("mothers_name");
			gender = u.getString("gender");
			dateModified = u.getString("date_modified");
			// A missing is_deleted counts as false and a missing isPublic as true. dateLastSynced
			// is stamped with the current UTC time at parse, and syncStatus starts false.
			isDeleted = u.getBoolean("is_deleted", false);
			isPublic = u.getBoolean("isPublic", true);
			dateModified = u.getString("date_modified");
			dateLastSynced = RBDateTime.ISO_8601_FORMAT_UTC.format(new Date());
			GUID = u.getString("id");
			syncStatus = false;
		} else {
			_id = u.getInteger("_id");
			firstName = u.getString("firstName");
			motherName = u.getString("motherName");
			gender = u.getString("gender");
			dateModified = u.getString("dateModified");
			isDeleted = u.getBoolean("isDeleted");
			isPublic = u.getBoolean("isPublic");
			dateModified = u.getString("dateModified");
			dateLastSynced = u.getString("dateLastSynced");
			GUID = u.getString("GUID");
			syncStatus = u.getBoolean("syncStatus");
		}
		
	}
}
