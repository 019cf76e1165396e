/*
 * Holds one zmanim push entry and copies it to and from a keyed store. pack writes every field and
 * unpack reads every field back, and each calls the superclass first so that inherited fields
 * travel with them. Keys match the field names, except that latitude and longitude use "lat" and
 * "long".
 */
package com.zenrirex.siddurlib.model;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;

@SuppressWarnings("unused")
public class ZmanPush extends RBBaseModel
{
	public String id;
	public Integer location_id;
	public String zmanim_id;
	public Double latitude;
	public Double longitude;
	public Double altitude;
	public String location_name;
	public String englishName;
	public String hebrewName;
	public Integer time_offset;
	public String time_zone;
	public String days;
	public String next_send;

	@Override
	protected void pack(Repackable repackable)
	{
		super.pack(repackable);
		repackable.putString("id", id);
		repackable.putInteger("location_id", location_id);
		repackable.putString("zmanim_id", zmanim_id);
		// The stored keys here are "lat" and "long", not the field names. unpack must read the
		// same keys, or these values come back null.
		repackable.putDouble("lat", latitude);
		repackable.putDouble("long", longitude);
		repackable.putDouble("altitude", altitude);
		repackable.putString("location_name", location_name);
		repackable.putString("englishName", englishName);
		repackable.putString("hebrewName", hebrewName);
		repackable.putInteger("time_offset", time_offset);
		repackable.putString("time_zone", time_zone);
		repackable.putString("days", days);
		repackable.putString("next_send", next_send);
	}

	@Override
	protected void unpack(Unpackable unpackable)
	{
		// Each read below uses the key that pack wrote for the same field. Renaming a key on one
		// side only breaks the round trip for that field.
		super.unpack(unpackable);
		id = unpackable.getString("id");
		location_id = unpackable.getInteger("location_id");
		zmanim_id = unpackable.getString("zmanim_id");
		latitude = unpackable.getDouble("lat");
		longitude = unpackable.getDouble("long");
		altitude = unpackable.getDouble("altitude");
		location_name = unpackable.getString("location_name");
		englishName = unpackable.getString("englishName");
		hebrewName = unpackable.getString("hebrewName");
		time_offset = unpackable.getInteger("time_offset");
		time_zone = unpackable.getString("time_zone");
		days = unpackable.getString("days");
		next_send = unpackable.getString("next_send");
	}
}
