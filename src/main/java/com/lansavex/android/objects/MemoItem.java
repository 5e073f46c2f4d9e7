/*
 * Holds one memo about one place, filled from a server JSON dictionary by BuildFromDict, cloned by
 * copy, or turned into a MemoMergedItem by copyToMergedMemo. In that conversion the place data
 * (coordinates, business details, dates) stays on the merged item, while the author's content
 * (creator, text, image, privacy, category ids) moves into a single MemoDelta. Category ids live
 * in a JSONArray that is copied by reparsing its JSON text, so a copy never shares that list with
 * its source.
 */
package com.lansavex.android.objects;

import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoItem {
	// fields
	public String  baseMemoID;          // server memo ID
	public String  memoCreatorID;       	// points to Memo=>userID (It's not the facebook ID)
	public String  desc;                // memo text
	public String  image;           // image url
	public double  fLatitude;               // geo = {lat,lng}
	public double  fLongitude;
	public String  businessPlaceID;     // Place id in Google Maps
	public String  businessName;        // POI
	public String  businessFullAddress; // JUST ADDRESS
	public String  businessCountry;    	// state_name
	public String  businessCity;		// city
	public String  businessWebsite;     // web
	public String  businessPhone;       // phone
	public Date    createdAt = null;
	public Date    updatedAt = null;

	public boolean isPrivate;

	public JSONArray arrCategoryIDs = new JSONArray();    // category ids of this memo


	/**
	 * A null obj gives an item left at its defaults: null strings and dates, 0.0 coordinates,
	 * false isPrivate and an empty category array. Present keys are read with explicit fallbacks
	 * of 0.0 for coordinates and false for privacy; note that BusinessState fills businessCountry.
	 */
	public static MemoItem BuildFromDict(JSONObject obj) {

		MemoItem cMemo = new MemoItem();

		if (obj != null) {
			cMemo.baseMemoID = Utils.GetStringFromDict(obj, "Code");
			cMemo.fLatitude = Utils.GetDoubleFromDict(obj, "Latitude", 0.0);
			cMemo.fLongitude = Utils.GetDoubleFromDict(obj, "Longitude", 0.0);
			cMemo.businessPlaceID = Utils.GetStringFromDict(obj, "BusinessGoogleMapId");
			cMemo.businessName = Utils.GetStringFromDict(obj, "BusinessName");
			cMemo.businessFullAddress = Utils.GetStringFromDict(obj, "BusinessAddress");
			cMemo.businessCountry = Utils.GetStringFromDict(obj, "BusinessState");
			cMemo.businessCity = Utils.GetStringFromDict(obj, "BusinessCity");
			cMemo.businessWebsite = Utils.GetStringFromDict(obj, "BusinessUrl");
			cMemo.businessPhone = Utils.GetStringFromDict(obj, "BusinessPhone");
			cMemo.memoCreatorID = Utils.GetStringFromDict(obj, "UserKey");
			cMemo.desc = Utils.GetStringFromDict(obj, "MemoText");
			cMemo.image = Utils.GetStringFromDict(obj, "MemoImage");
			cMemo.createdAt = Utils.StringToDate(Utils.GetStringFromDict(obj, "CreatedOn"));
			cMemo.updatedAt = Utils.StringToDate(Utils.GetStringFromDict(obj, "LastUpdatedOn"));
			cMemo.isPrivate = Utils.GetBoolFromDict(obj, "MemoIsPrivate", false);
			// CategoryCodes is read as a string and converted to a JSONArray by
			// Utils.StringToArray.
			cMemo.arrCategoryIDs = Utils.StringToArray(Utils.GetStringFromDict(obj, "CategoryCodes"));
		}

		return cMemo;
	}

	public MemoItem copy(){
		MemoItem cCopy = new MemoItem();
		cCopy.baseMemoID = this.baseMemoID;
		cCopy.memoCreatorID = this.memoCreatorID;
		cCopy.desc = this.desc;
		cCopy.image = this.image;
		cCopy.fLatitude = this.fLatitude;
		cCopy.fLongitude = this.fLongitude;
		cCopy.businessPlaceID = this.businessPlaceID;
		cCopy.businessName = this.businessName;
		cCopy.businessFullAddress = this.businessFullAddress;
		cCopy.businessCountry = this.businessCountry;
		cCopy.businessCity = this.businessCity;
		cCopy.businessWebsite = this.businessWebsite;
		cCopy.businessPhone = this.businessPhone;
		cCopy.createdAt = this.createdAt;
		cCopy.updatedAt = this.updatedAt;
		cCopy.isPrivate = this.isPrivate;

		// If reparsing throws, the catch keeps the copy's own empty array from the field
		// initializer, not a shared reference.
		try {	// Copy array: get the JSON string and create a new JSONArray chunk
			cCopy.arrCategoryIDs = new JSONArray(this.arrCategoryIDs.toString());
		} catch (JSONException e) {
		}
		return cCopy;
	}

	/**
	 * The merged ID and the single delta's ID are both baseMemoID, and updatedAt is set on both;
	 * creatorFBID is derived from memoCreatorID through Utils.
	 */
	public MemoMergedItem copyToMergedMemo(){

		MemoMergedItem cCopy = new MemoMergedItem();
		cCopy.mergedMemoID = this.baseMemoID;

		MemoDelta cDelta = new MemoDelta();
		cDelta.deltaMemoID = cCopy.mergedMemoID;
		cDelta.memoCreatorID = this.memoCreatorID;
		cDelta.creatorFBID = Utils.MemoCreatorID2FacebookID(cDelta.memoCreatorID);
		cDelta.desc = this.desc;
		cDelta.image = this.image;
		cDelta.updatedAt = this.updatedAt;
		cDelta.isPrivate = this.isPrivate;

		try {	// Copy array: get the JSON string and create a new JSONArray chunk
			cDelta.deltaArrCategoryIDs = new JSONArray(this.arrCategoryIDs.toString());
		} catch (JSONException e) {
		}

		// Replacing the list leaves exactly one delta, this memo's.
		cCopy.arrDeltas = new ArrayList<>();
		cCopy.arrDeltas.add(cDelta);

		cCopy.fLatitude = this.fLatitude;
		cCopy.fLongitude = this.fLongitude;
		cCopy.businessPlaceID = this.businessPlaceID;
		cCopy.businessName = this.businessName;
		cCopy.businessFullAddress = this.businessFullAddress;
		cCopy.businessCountry = this.businessCountry;
		cCopy.businessCity = this.businessCity;
		cCopy.businessWebsite = this.businessWebsite;
		cCopy.businessPhone = this.businessPhone;
		cCopy.createdAt = this.createdAt;
		cCopy.updatedAt = this.updatedAt;

		// Must run after arrDeltas is filled, because it rebuilds arrMergedCatIDs from the deltas;
		// with one delta the result is that delta's ids without duplicates, so ["a","b","a"]
		// becomes ["a","b"].
		cCopy.MergeCatIDs();	// will collect all the categories from all my deltas

		return cCopy;
	}

}
