/*
 * Carries one download job as an Intent extra. HomeView fills mAction and mDownloadUrl and passes
 * it to DownloadService under "action". Android writes it with writeToParcel and rebuilds it
 * through CREATOR and the private Parcel constructor.
 */
package com.norromex.download;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionData implements Parcelable {
	public int mAction;
	public String mDownloadUrl;
	public String mFilePath;
	public String mItemName;
	public String mItemNameZhCN;
	public String mItemModifyDate;
	public int mItemNum;
	public int mRetry;
	public String mLastMessage;

	public ActionData() {
	}

	/**
	 * Reads the fields back in exactly the order writeToParcel wrote them. A new field must go in
	 * at the same place in both methods, or every later value is read wrong.
	 */
	private ActionData(Parcel in) {
		mAction = in.readInt();
		mDownloadUrl = in.readString();
		mFilePath = in.readString();
		mItemName = in.readString();
		mItemNameZhCN = in.readString();
		mItemModifyDate = in.readString();
		mItemNum = in.readInt();
		mRetry = in.readInt();
		mLastMessage = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mAction);
		out.writeString(mDownloadUrl);
		out.writeString(mFilePath);
		out.writeString(mItemName);
		out.writeString(mItemNameZhCN);
		out.writeString(mItemModifyDate);
		out.writeInt(mItemNum);
		out.writeInt(mRetry);
		out.writeString(mLastMessage);
	}

	public static final Parcelable.Creator<ActionData> CREATOR = new Parcelable.Creator<ActionData>() {
		public ActionData createFromParcel(Parcel in) {
			return new ActionData(in);
		}

		public ActionData[] newArray(int size) {
			return new ActionData[size];
		}
	};
}
