/*
 * Holds a CardDAV address book's Uri, display name and sync token and moves them across Android
 * Parcels. Instances come only from CREATOR, which builds an empty object and fills it through
 * readFromParcel.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A CardDav server resource
 */
public class CardDavAddressbookResource extends AbstractResource implements Parcelable, ISyncableResource
{
	public final static Parcelable.Creator<CardDavAddressbookResource> CREATOR = new Parcelable.Creator<CardDavAddressbookResource>()
	{
		@Override
		public CardDavAddressbookResource createFromParcel(Parcel in)
		{
			CardDavAddressbookResource state = new CardDavAddressbookResource();
			state.readFromParcel(in);
			return state;
		}

		@Override
		public CardDavAddressbookResource[] newArray(int size)
		{
			return new CardDavAddressbookResource[size];
		}
	};

	private Uri mUri;
	private String mDisplayName;
	private String mSyncToken;


	private CardDavAddressbookResource()
	{
		// this is a Parcelable. Don't construct directly, read from a parcel instead
	}


	@Override
	public Uri getUri()
	{
		return mUri;
	}


	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}


	@Override
	public String getSyncToken()
	{
		return null;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match readFromParcel exactly: Uri, display name, then sync token.
		// Reordering either side shifts every later value.
		dest.writeParcelable(mUri, flags);
		dest.writeString(mDisplayName);
		dest.writeString(mSyncToken);
	}


	public void readFromParcel(Parcel in)
	{
		// The class's own loader lets readParcelable find the Uri's Parcelable implementation.
		mUri = in.readParcelable(getClass().getClassLoader());
		mDisplayName = in.readString();
		mSyncToken = in.readString();
	}
}
