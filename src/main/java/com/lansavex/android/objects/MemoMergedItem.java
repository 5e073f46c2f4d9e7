package com.lansavex.android.objects;

import com.lansavex.android.DLog;
import com.lansavex.android.MyApplication;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A merged POI is an object that is the sum of Deltas
 * Each Delta item is linked to an object list itself
 * ex. {mergedID, [Deltas...], geo, place_id, addr, country_name, website, phone_num, created_at, updated_at}
 * It represents a physical location with Deltas (Memos)
 */
public class MemoMergedItem {
	public String  mergedMemoID;        // server memo ID
	public double  fLatitude;               // geo = {lat,lng}
	public double  fLongitude;
	public String  businessPlaceID;     // Place id in Google Maps
	public String  businessName;        // POI
	public String  businessFullAddress; // JUST ADDRESS
	public String  businessCountry;     // state_name
	public String  businessCity;        // city
	public String  businessWebsite;     // web
	public String  businessPhone;       // phone
	public Date    createdAt = null;
	public Date    updatedAt = null;

	public ArrayList<MemoDelta> arrDeltas   = new ArrayList<>();     // An array of all up-to-date Deltas for this Memo
	public JSONArray arrMergedCatIDs = new JSONArray();    // a union of all Deltas' arrCategoryIDs
	private int myIndexInArray = -1;

	/**
	 * @return the index of myself inside MyApplication.mArrMergedMemos array
	 */
	public int indexInMergedArray(){
		if (MyApplication.mArrMergedMemos == null || MyApplication.mArrMergedMemos.size() == 0 ) return -1;
		if ( (myIndexInArray != -1) && (myIndexInArray < MyApplication.mArrMergedMemos.size() ) )
			if ( MyApplication.mArrMergedMemos.get(myIndexInArray).mergedMemoID.equalsIgnoreCase(this.mergedMemoID) )
				return myIndexInArray;

		// no luck? search the array
		int cnt = MyApplication.mArrMergedMemos.size();
		for ( int i = 0 ; i < cnt ; i++ )
		{
			if ( MyApplication.mArrMergedMemos.get(i).mergedMemoID.equalsIgnoreCase(this.mergedMemoID) )
				return (myIndexInArray=i);
		}

		return -1;
	}

	/**
	 * @param obj - the memo dictionary returned by the server
	 * @param friendsList - Facebook IDs of friends, used to order the deltas
	 * @return A (Merged)MemoItem built from all the deltas that created it
	 */
	public static MemoMergedItem BuildMergedFromDict(JSONObject obj, JSONArray friendsList) {

		MemoMergedItem cMMemo = new MemoMergedItem();
		if (obj != null) {
			cMMemo.mergedMemoID = Utils.GetStringFromDict(obj, "Code");
			// Will build an array of all the Deltas, if not found -> empty array
			JSONArray friendsOnlyArray = Utils.GetArrayFromDict(obj, "FriendsRecommendations");
			cMMemo.updatedAt = validateMyFriendsOnly(cMMemo,obj, friendsOnlyArray, friendsList);

			cMMemo.fLatitude = Utils.GetDoubleFromDict(obj, "Latitude", 0.0);
			cMMemo.fLongitude = Utils.GetDoubleFromDict(obj, "Longitude", 0.0);
			cMMemo.businessPlaceID = Utils.GetStringFromDict(obj, "BusinessGoogleMapId");
			cMMemo.businessName = Utils.GetStringFromDict(obj, "BusinessName");
			cMMemo.businessFullAddress = Utils.GetStringFromDict(obj, "BusinessAddress");
			cMMemo.businessCountry = Utils.GetStringFromDict(obj, "BusinessState");
			cMMemo.businessCity = Utils.GetStringFromDict(obj, "BusinessCity");
			cMMemo.businessWebsite = Utils.GetStringFromDict(obj, "BusinessUrl");
			cMMemo.businessPhone = Utils.GetStringFromDict(obj, "BusinessPhone");
			cMMemo.createdAt = Utils.StringToDate(Utils.GetStringFromDict(obj, "CreatedOn"));
		}
		cMMemo.MergeCatIDs();

		return cMMemo;
	}

	/**
	 * @param deltaIdx - The index of the Delta item, converting FROM
	 * @return A simple MemoItem from the data of a MergedMemoItem
	 */
	public MemoItem copyToNormalMemo(int deltaIdx){

		MemoItem cMemo = new MemoItem();
		cMemo.baseMemoID = this.mergedMemoID;
		if ( this.arrDeltas.size() > deltaIdx )
		{
			MemoDelta cMemoDelta = this.arrDeltas.get(deltaIdx);
			cMemo.baseMemoID = cMemoDelta.deltaMemoID;
			cMemo.memoCreatorID = cMemoDelta.memoCreatorID;
			cMemo.desc = cMemoDelta.desc;
			cMemo.image = cMemoDelta.image;
			cMemo.isPrivate = cMemoDelta.isPrivate;

			try {	// Copy array: get the JSON string and create a new JSONArray chunk
				cMemo.arrCategoryIDs = new JSONArray(cMemoDelta.deltaArrCategoryIDs.toString());
			} catch (JSONException e) {
			}
		}

		cMemo.fLatitude = this.fLatitude;
		cMemo.fLongitude = this.fLongitude;
		cMemo.businessPlaceID = this.businessPlaceID;
		cMemo.businessName = this.businessName;
		cMemo.businessFullAddress = this.businessFullAddress;
		cMemo.businessCountry = this.businessCountry;
		cMemo.businessCity = this.businessCity;
		cMemo.businessWebsite = this.businessWebsite;
		cMemo.businessPhone = this.businessPhone;
		cMemo.createdAt = this.createdAt;
		cMemo.updatedAt = this.updatedAt;

		return cMemo;
	}

	/**
	 * @return a deep clone of this object
	 */
	public MemoMergedItem copy(){

		MemoMergedItem cCopy = new MemoMergedItem();
		cCopy.mergedMemoID = this.mergedMemoID;

		// Must manually copy this! (Deltas is a field that unlike CatArray, requires to re-create each item by hand)
		cCopy.arrDeltas = new ArrayList<>();
		for ( MemoDelta iDelta : this.arrDeltas )
			cCopy.arrDeltas.add(iDelta.copy());

		try {	// Copy array: get the JSON string and create a new JSONArray chunk
			cCopy.arrMergedCatIDs = new JSONArray(this.arrMergedCatIDs.toString());
		} catch (JSONException e) {
		}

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

		return cCopy;
	}

	/**
	 * Merge for categories:
	 * We collect all the possible categories from all my deltas
	 */
	public void MergeCatIDs() {

		this.arrMergedCatIDs = new JSONArray();	// reset

		if ( this.arrDeltas == null ) return;

		int deltasCount = this.arrDeltas.size();
		for (int deltaIndx = 0; deltaIndx < deltasCount; ++deltaIndx) {
			MemoDelta cDelta= this.arrDeltas.get(deltaIndx);
			if (cDelta.deltaArrCategoryIDs == null) continue;
			int catsInDeltaCount = cDelta.deltaArrCategoryIDs.length();
			for (int catIdx = 0; catIdx < catsInDeltaCount; ++catIdx) {
				try {
					String catID = cDelta.deltaArrCategoryIDs.getString(catIdx);
					if (!Utils.DoesArrayContain(this.arrMergedCatIDs, catID)) {
						this.arrMergedCatIDs.put(catID);
					}
				} catch (JSONException e){}
			}
		}
	}


	public static Date validateMyFriendsOnly(MemoMergedItem cMMemo, JSONObject returnedMemo, JSONArray friendsOnlyDeltas, JSONArray friendsList) {
		// loop over this array and if one of you isn't a friend dump your memos
		int friendsOnlyDeltasCount = friendsOnlyDeltas.length();
		cMMemo.arrDeltas = new ArrayList<>();

		String m_userID           = Utils.GetStringFromDict(returnedMemo, "UserKey");
		String m_mergedMemoID     = Utils.GetStringFromDict(returnedMemo, "Code");
		Date newestUpdatedAt      = Utils.StringToDate(Utils.GetStringFromDict(returnedMemo, "LastUpdatedOn"));


		// 1st Delta - the original memo from returnedMemo itself!
		//
		{
			MemoDelta cDelta     = new MemoDelta();
			cDelta.deltaMemoID   = m_mergedMemoID;
			cDelta.memoCreatorID = m_userID;
			cDelta.creatorFBID   = Utils.MemoCreatorID2FacebookID(m_userID);
			cDelta.desc          = Utils.GetStringFromDict(returnedMemo, "MemoText");
			cDelta.image         = Utils.GetStringFromDict(returnedMemo, "MemoImage");
			cDelta.updatedAt     = Utils.StringToDate(Utils.GetStringFromDict(returnedMemo, "LastUpdatedOn"));
			cDelta.isPrivate     = Utils.GetBoolFromDict(returnedMemo, "MemoIsPrivate", false);

			cDelta.deltaArrCategoryIDs = Utils.StringToArray(Utils.GetStringFromDict(returnedMemo, "CategoryCodes"));

			cMMemo.arrDeltas.add(cDelta);
		}

		// The rest of the Deltas get added
		for (int myFriendMemoIdx = 0; myFriendMemoIdx < friendsOnlyDeltasCount; ++myFriendMemoIdx) {
			JSONObject myFriendMemo = null;
			try {
				myFriendMemo = friendsOnlyDeltas.getJSONObject(myFriendMemoIdx);
			} catch (JSONException e) {}

			String tmpBaseMemoID = Utils.GetStringFromDict(myFriendMemo, "Code");
			String tmpMyFrndID = Utils.GetStringFromDict(myFriendMemo, "UserKey");

			// The original memo is already the first Delta -> skip it
			if (tmpMyFrndID.equalsIgnoreCase(m_userID) &&
					tmpBaseMemoID.equalsIgnoreCase(m_mergedMemoID)) continue;

			if ( MemoUserItem.getUserByMemoCreatorID(tmpMyFrndID) == null &&
				 !tmpMyFrndID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X) )
			{	// IF IT'S SOMEONE I DON'T KNOW -- SKIP HIM/HER!!!
				DLog.MyLogV(String.format("dbg: ### Memo(%s) by %s was not created by me nor a friend !!! ###", tmpBaseMemoID, tmpMyFrndID));
				continue;
			}

			if (!creatorIdExistsInDeltaArrayOf(tmpMyFrndID, cMMemo)) {
				Date friendMemoUpdatedAt = Utils.StringToDate(Utils.GetStringFromDict(myFriendMemo, "LastUpdatedOn"));
				if (friendMemoUpdatedAt != null)
					if ( newestUpdatedAt == null || friendMemoUpdatedAt.compareTo(newestUpdatedAt) == 1 )
							newestUpdatedAt = friendMemoUpdatedAt;

				MemoDelta cDelta = new MemoDelta();
				cDelta.deltaMemoID = tmpBaseMemoID;
				cDelta.memoCreatorID = tmpMyFrndID;
				cDelta.creatorFBID = Utils.MemoCreatorID2FacebookID(cDelta.memoCreatorID);
				cDelta.desc = Utils.GetStringFromDict(myFriendMemo, "MemoText");
				cDelta.image = Utils.GetStringFromDict(myFriendMemo, "MemoImage");
				cDelta.updatedAt     = Utils.StringToDate(Utils.GetStringFromDict(myFriendMemo, "LastUpdatedOn"));
				cDelta.isPrivate     = Utils.GetBoolFromDict(myFriendMemo, "MemoIsPrivate", false);

				cDelta.deltaArrCategoryIDs = Utils.StringToArray(Utils.GetStringFromDict(myFriendMemo, "CategoryCodes"));

				cMMemo.arrDeltas.add(cDelta);

			} else {
				// this creator already has a Delta in this merged memo
				DLog.MyLogV(String.format("dbg: ### Memo(%s) by %s is a duplicate !!! ###", tmpBaseMemoID, tmpMyFrndID));
			}
		}

		// sort Deltas array
		Collections.sort(cMMemo.arrDeltas, new Comparator<MemoDelta>() {
			@Override
			public int compare(MemoDelta lhs, MemoDelta rhs) {

				// One of them is mine - Pin it to the top!
				if (lhs.memoCreatorID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X)) return -1;
				if (rhs.memoCreatorID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X)) return  1;


				if ( friendsList != null && friendsList.length() > 0 )
				{	// non-friends are ordered before friends
					boolean isLhsMyFrnd = Utils.DoesArrayContain(friendsList, lhs.creatorFBID);
					boolean isRhsMyFrnd = Utils.DoesArrayContain(friendsList, rhs.creatorFBID);
					if ( ((isLhsMyFrnd == true) && (isRhsMyFrnd == false)) ) return 1;  // switch positions
					if ( ((isLhsMyFrnd == false) && (isRhsMyFrnd == true)) ) return -1;
				}

				// newest first; a delta without a date goes after those with one
				if ( lhs.updatedAt == null || rhs.updatedAt == null )
					return (lhs.updatedAt == null ? 1 : 0) - (rhs.updatedAt == null ? 1 : 0);
				return rhs.updatedAt.compareTo(lhs.updatedAt);
			}
		});

		return newestUpdatedAt;
	}

	/** Check for duplicate creators among the Deltas
	 * @param searchID - The user ID of the Memo creator (from FB_ID_X)
	 * @param cMMerged - The object of the merged-Memo to check Deltas in
	 * @return true if a duplicate/creator match was found
	 */
	public static boolean creatorIdExistsInDeltaArrayOf(String searchID, MemoMergedItem cMMerged) {
		int deltArrCount = cMMerged.arrDeltas.size();
		for (int dIndx = 0; dIndx < deltArrCount; ++dIndx) {
			MemoDelta cDltItem = cMMerged.arrDeltas.get(dIndx);
			if (cDltItem.memoCreatorID.equalsIgnoreCase(searchID)) {
				return true;
			}
		}

		return false;
	}

}
