package com.syvanex.alarms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A set of long keys kept in ascending order, such as the category ids of an alarm. It travels in
 * intents and saved state as a Parcelable.
 */
public class LongArray implements Parcelable {
	private long[] mKeys;
	private int mSize;

	public LongArray() {
		mKeys = new long[10];
		mSize = 0;
	}

	private LongArray(Parcel in) {
		mKeys = in.createLongArray();
		mSize = mKeys.length;
	}

	/**
	 * Adds the key unless it is there already.
	 */
	public void put(long key) {
		int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (i < 0) {
			i = ~i;
			if (mSize == mKeys.length) {
				mKeys = Arrays.copyOf(mKeys, mSize * 2 + 1);
			}
			System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
			mKeys[i] = key;
			++mSize;
		}
	}

	/**
	 * Adds a key that is expected to be past the last one, as keys read in order are.
	 */
	public void append(long key) {
		if (mSize > 0 && key <= mKeys[mSize - 1]) {
			put(key);
			return;
		}
		if (mSize == mKeys.length) {
			mKeys = Arrays.copyOf(mKeys, mSize * 2 + 1);
		}
		mKeys[mSize++] = key;
	}

	public void delete(long key) {
		int i = indexOfKey(key);
		if (i >= 0) {
			System.arraycopy(mKeys, i + 1, mKeys, i, mSize - i - 1);
			--mSize;
		}
	}

	/**
	 * The key's index, or a negative number when it is not in the set.
	 */
	public int indexOfKey(long key) {
		return Arrays.binarySearch(mKeys, 0, mSize, key);
	}

	public long keyAt(int index) {
		return mKeys[index];
	}

	public int size() {
		return mSize;
	}

	public void clear() {
		mSize = 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LongArray)) {
			return false;
		}
		LongArray other = (LongArray) o;
		return Arrays.equals(mKeys, 0, mSize, other.mKeys, 0, other.mSize);
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < mSize; ++i) {
			hash = 31 * hash + Long.hashCode(mKeys[i]);
		}
		return hash;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLongArray(Arrays.copyOf(mKeys, mSize));
	}

	public static final Parcelable.Creator<LongArray> CREATOR = new Parcelable.Creator<LongArray>() {
		@Override
		public LongArray createFromParcel(Parcel in) {
			return new LongArray(in);
		}

		@Override
		public LongArray[] newArray(int size) {
			return new LongArray[size];
		}
	};
}
