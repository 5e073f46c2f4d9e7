/*
 * Describes one user and resolves a memo creator ID to a known user. getUserByMemoCreatorID
 * searches MyApplication.mFriends by fbID_X and then tries MyApplication.mMyUser; XMatchWith tests
 * an "<id>_<name>" string against fbName and fbID.
 */
package com.lansavex.android.objects;

import com.lansavex.android.MyApplication;

public class MemoUserItem {
	public String serverUserID; // server user id
	public String appID_X; 			// obfuscated app id
	public String fbID;        // Real Facebook ID
	public String fbID_X;          // obfuscated Facebook ID
	public String fbName;
	public String fbEmail;

	public boolean isSelected;

	public MemoUserItem copy()
	{
		MemoUserItem cCopy = new MemoUserItem();
		cCopy.serverUserID = this.serverUserID;
		cCopy.appID_X = this.appID_X;
		cCopy.fbID = this.fbID;
		cCopy.fbID_X = this.fbID_X;
		cCopy.fbName = this.fbName;
		cCopy.fbEmail = this.fbEmail;
		cCopy.isSelected = this.isSelected;
		return cCopy;
	}


	// Matches "<xid>_<name>": the name must be equal and the first/last 3 chars of xid must match fbID
	public boolean XMatchWith(String someStr)
	{
		// A name containing "_" splits into more than two parts and fails; theXId needs at least 3
		// characters or substring throws. Example: "1234567_Ann" matches fbName "Ann" with fbID
		// "1239567", since the prefix "123" and suffix "567" agree.
		String[] parts = someStr.split("_");
		if ( parts.length != 2 ) return false;
		String theXId = parts[0];
		String theName = parts[1];

		if ( theName.compareTo(this.fbName) != 0 ) return false;

		if ( this.fbID.startsWith( theXId.substring(0,3)) &&
				this.fbID.endsWith( theXId.substring(theXId.length()-3))
				) return true;

		return false;
	}

	public static MemoUserItem getUserByMemoCreatorID(String memoCreatorID)
	{
		int friendCnt = MyApplication.mFriends.size();
		for ( int i = 0 ; i < friendCnt ; i++ )
		{
			MemoUserItem iFriend = MyApplication.mFriends.get(i);

			if ( iFriend == null ) continue;
			if (iFriend.fbID_X == null) continue;

			// Exact, case-sensitive comparison; the first matching friend wins.
			if ( iFriend.fbID_X.compareTo(memoCreatorID) == 0 ) return iFriend;
		}

		// The current user is checked only after no friend matched.
		if ( memoCreatorID.compareTo(MyApplication.mMyUser.fbID_X) == 0 )
		{
			return MyApplication.mMyUser;
		}

		return null;
	}

	@Override
	public String toString()
	{
		return String.format(
			"serverUserID:\t%s\n" +
					"appID_X:\t%s\n" +
					"fbID:\t%s\n" +
					"fbID_X:\t%s\n" +
					"fbName:\t%s\n",
			serverUserID, appID_X, fbID, fbID_X, fbName);
	}
}
