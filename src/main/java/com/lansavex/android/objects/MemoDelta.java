package com.lansavex.android.objects;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Delta is one contribution to a Memo: creator, cat_tags, desc, image
 * Delta list is a list of all Deltas affecting one Place/Location/POI
 */

public class MemoDelta {
	// fields
	public String  deltaMemoID;         // server memo ID
	public String  memoCreatorID;       // points to Memo=>userID (It's not the facebook ID)
	public String  creatorFBID;         // creator's Facebook id
	public String  desc;                // memo text
	public String  image;           // image url
	public Date updatedAt  = null;

	public boolean isPrivate;
	public JSONArray deltaArrCategoryIDs = new JSONArray();    // cat_ids:["","","",""..]

	/** Create deep copy of an object and return it;
	 * @return a deep clone of this object
	 */
	public MemoDelta copy(){
		MemoDelta cCopy = new MemoDelta();
		cCopy.deltaMemoID = this.deltaMemoID;
		cCopy.memoCreatorID = this.memoCreatorID;
		cCopy.creatorFBID = this.creatorFBID;
		cCopy.desc = this.desc;
		cCopy.image = this.image;
		cCopy.updatedAt = this.updatedAt;
		cCopy.isPrivate = this.isPrivate;
		try {	// Copy array: get the JSON string and create a new JSONArray chunk
			cCopy.deltaArrCategoryIDs = new JSONArray(this.deltaArrCategoryIDs.toString());
		} catch (JSONException e) {
		}
		return cCopy;
	}


}
