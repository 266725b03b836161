package com.syvanex.alarms;

import android.os.Parcel;
import android.os.Parcelable;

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
		int i = indexOfKey(key);
		if (i < 0) {
			i = ~i;
			if (mSize == mKeys.length) {
				mKeys = copyKeys(mSize * 2 + 1);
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
			mKeys = copyKeys(mSize * 2 + 1);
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
		int i = 0;
		while (i < mSize && mKeys[i] < key) {
			++i;
		}
		return (i < mSize && mKeys[i] == key) ? i : ~i;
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
		if (mSize != other.mSize) {
			return false;
		}
		for (int i = 0; i < mSize; ++i) {
			if (mKeys[i] != other.mKeys[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLongArray(copyKeys(mSize));
	}

	/** The keys in a new array of the given length. */
	private long[] copyKeys(int length) {
		long[] keys = new long[length];
		System.arraycopy(mKeys, 0, keys, 0, mSize);
		return keys;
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
