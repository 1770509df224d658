/*
 * A Parcelable record for one rename criterion. It holds a type code, an enabled flag and three
 * untyped value lists (strings, booleans, ints) whose meaning depends on the type. writeToParcel
 * and readFromParcel must keep the same field order. Positional getters return a caller-supplied
 * default instead of failing when an index is out of range.
 */
package com.galviro.bulkrenamewizard.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RenameCriteriaModel implements Parcelable {
	
	private int mCriteriaType;

	private boolean mIsEnabled;

	/**
	 * These arrays are never left null by the constructors or parcel reads. Getters return these
	 * arrays themselves, so changes made by callers change the model.
	 */
	private String[] mStrings;
	private boolean[] mBooleans;
	private int[] mIntegers;
	
	public static final Parcelable.Creator<RenameCriteriaModel> CREATOR =
			new Parcelable.Creator<RenameCriteriaModel>() {

		@Override
		public RenameCriteriaModel createFromParcel(Parcel source) {
			return new RenameCriteriaModel(source);
		}
		
		@Override
		public RenameCriteriaModel[] newArray(int size) {
			return new RenameCriteriaModel[size];
		}
	};
	
	/**
	 * Starts enabled with three empty arrays; the final type is the given argument.
	 */
	public RenameCriteriaModel(int criteriaType) {
		super();
		mCriteriaType = -1;
		mIsEnabled = true;
		
		mStrings = new String[0];
		mBooleans = new boolean[0];
		mIntegers = new int[0];
		
		mCriteriaType = criteriaType;
	}
	
	public RenameCriteriaModel(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The enabled flag travels as int 1 or 0, and readFromParcel reads fields back in exactly this
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCriteriaType);
		dest.writeInt((mIsEnabled) ? 1 : 0);
		
		dest.writeStringArray(mStrings);
		dest.writeBooleanArray(mBooleans);
		dest.writeIntArray(mIntegers);
	}
	
	public void readFromParcel(Parcel source) {
		mCriteriaType = source.readInt();
		mIsEnabled = (source.readInt() == 1);
		
		mStrings = source.createStringArray();
		mBooleans = source.createBooleanArray();
		mIntegers = source.createIntArray();
		
		// Replaces null arrays from the parcel with empty ones, so indexed getters and array users
		// never see null.
		if (mStrings == null) mStrings = new String[0];
		if (mBooleans == null) mBooleans = new boolean[0];
		if (mIntegers == null) mIntegers = new int[0];
	}
	
	public int getCriteriaType() {
		return mCriteriaType;
	}

	public void setEnabled(boolean isEnabled) {
		mIsEnabled = isEnabled;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}
	
	/**
	 * A null or empty list leaves the current strings unchanged, unlike the varargs overload,
	 * which resets to empty on null.
	 */
	public void setStrings(List<String> strs) {
		int len = 0;
		
		if (strs != null && (len = strs.size()) > 0) 
			setStrings(strs.toArray(new String[len]));
	}
	
	public void setStrings(String... strs) {
		if (strs == null) {
			mStrings = new String[0];
		} else {
			mStrings = strs;
		}
	}

	public String[] getStrings() {
		return mStrings;
	}
	
	/**
	 * Out-of-range positions give the default: with strings ["a"], getStringAt(1, "x") returns
	 * "x".
	 */
	public String getStringAt(int position, String def) {
		return (mStrings != null && position >= 0 && position < mStrings.length)
				? mStrings[position] : def;
	}
	
	public void setBooleans(List<Boolean> bools) {
		int len = 0;
		
		if (bools != null && (len = bools.size()) > 0) {
			boolean[] bs = new boolean[len];
			for (int i = 0; i < len; i++) bs[i] = bools.get(i);
			
			setBooleans(bs);
		}
	}
	
	public void setBooleans(boolean... bools) {
		if (bools == null) {
			mBooleans = new boolean[0];
		} else {
			mBooleans = bools;
		}
	}
	
	public boolean[] getBooleans() {
		return mBooleans;
	}
	
	public boolean getBooleanAt(int position, boolean def) {
		return (mBooleans != null && position >= 0 && position < mBooleans.length) 
				? mBooleans[position] : def;
	}
	
	public void setIntegers(List<Integer> ints) {
		int len = 0;
		
		if (ints != null && (len = ints.size()) > 0) {
			int[] is = new int[len];
			for (int i = 0; i < len; i++) is[i] = ints.get(i);
			
			setIntegers(is);
		}
	}
	
	/**
	 * A null argument keeps the previous ints instead of clearing them.
	 */
	public void setIntegers(int... ints) {
		if (ints != null) mIntegers = ints;
	}
	
	public int[] getIntegers() {
		return mIntegers;
	}
	
	public int getIntegerAt(int position, int def) {
		return (mIntegers != null && position >= 0 && position < mIntegers.length)
				? mIntegers[position] : def;
	}
}
