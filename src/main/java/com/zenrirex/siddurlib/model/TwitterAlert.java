/*
 * Copies six string fields of an alert straight from the unpacked source with no conversion, so
 * even the follower count stays a string.
 */
package com.zenrirex.siddurlib.model;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.Unpackable;

/**
 *
 * Twitter alert item
 *
 */
public class TwitterAlert extends RBBaseModel {
	public String download_ts, created_at, text, id_str, user_screen_name, user_followers_count;
	
	@Override
	protected void unpack(Unpackable u) {
		super.unpack(u);
		
		download_ts = u.getString("download_ts");
		created_at = u.getString("created_at");
		text = u.getString("text");
		id_str = u.getString("id_str");
		user_screen_name = u.getString("user_screen_name");
		user_followers_count = u.getString("user_followers_count");
	}
}
