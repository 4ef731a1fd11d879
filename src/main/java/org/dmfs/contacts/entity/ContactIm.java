package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.log.Log;
import org.dmfs.mimedir.vcard.IM;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncIM;

/**
 * IM resource and SIP.
 * 
 */
public class ContactIm extends ContactEntity implements SyncIM
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactIm";
	public final static String SIP_MIMETYPE = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;
	public final static String MIMETYPE = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
	/**
	 * These fields have no initializers because copyFrom fills them during the super constructor,
	 * and initializers would run afterwards.
	 */
	private String mAddr;
	private int mType;
	private int mImType;
	private String mCustom;


	/**
	 * Create a IM entry from a {@link SyncIM} entity.
	 * 
	 * @param syncIM
	 * @throws Exception
	 */
	public ContactIm(SyncEntity syncIM) throws Exception
	{
		super(syncIM);
	}


	/**
	 * Creates an IM entry from a contacts cursor.
	 * 
	 * @param cursor
	 * @throws Exception
	 */
	public ContactIm(Cursor cursor) throws Exception
	{
		// The MIME type decides the layout: only IM rows carry a protocol and a custom protocol.
		if (MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
		{

			mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
			// IM address is stored in data1
			mAddr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			// IM type is stored in data2
			mType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
			// IM platform is stored in data5
			mImType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
			// IM custom platform is stored in data6
			mCustom = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
		}
		else if (SIP_MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
		{
			// read as sip
			mRowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
			// SIP address is stored in data1
			mAddr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
			// SIP type is stored in data2
			mType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
			// -2 marks a SIP entry
			mImType = IM.FAKE_SIP_TYPE_ID;
			// SIP rows have no custom protocol; commit writes this field as the SIP label, so it is read from there.
			mCustom = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.LABEL));

			Log.i(TAG, "loaded sip " + mAddr + " " + mType);
		}
		else
		{
			// neither an IM nor a SIP resource
			throw new IOException("can not load contact im");
		}
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncIM;
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// When IM sync is off, nothing is written and the flags stay set, so pending changes
		// remain for a later commit.
		if (!SyncAdapter.SYNC_IM)
		{
			return false;
		}

		// if entry was removed remove it from db too
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				editor.deleteEntity(mRowId);
				mRemoved = false;
				mModified = false;
				return true;
			}

			ContentProviderOperation.Builder entityBuilder = null;
			if (mRowId == UNASSIGNED_ID)
			{
				entityBuilder = editor.getEntityBuilder();
			}
			else if (mRowId == UNKNOWN_ID)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId);
			}

			// -2 marks a SIP entry
			if (mImType == IM.FAKE_SIP_TYPE_ID)
			{
				// Im.DATA and SipAddress.SIP_ADDRESS are both the data1 column, which is why the
				// cursor constructor reads SIP addresses through Im.DATA.
				entityBuilder.withValue(ContactsContract.RawContacts.Data.MIMETYPE, SIP_MIMETYPE);
				// save SIP address
				entityBuilder.withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, mAddr);
				// save SIP type
				entityBuilder.withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, mType);
				// save custom string as label
				entityBuilder.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, mCustom);
			}
			else
			{
				entityBuilder.withValue(ContactsContract.RawContacts.Data.MIMETYPE, MIMETYPE);
				// save IM address
				entityBuilder.withValue(ContactsContract.CommonDataKinds.Im.DATA, mAddr);
				// save IM type
				entityBuilder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, mType);
				// save IM custom platform
				entityBuilder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, mCustom);
				// save IM platform
				entityBuilder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, mImType);
			}
			// save entry
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		mAddr = ((SyncIM) entity).getAddr();
		mType = ((SyncIM) entity).getType();
		// The protocol is taken as given, so a sync entity reporting -2 is written as a SIP row.
		mImType = ((SyncIM) entity).getIMType();
		mCustom = ((SyncIM) entity).getCustom();
		mModified = true;
	}


	/**
	 * The protocol and address form the identity. Protocol 5 with address "a" gives SyncIM's class
	 * name plus "5:a", and a SIP entry gives "-2:a". A custom protocol (-1) uses its custom name
	 * instead. Entries that differ in either never match.
	 */
	@Override
	public String getSource()
	{
		// -1 marks a custom platform
		return SyncIM.class.getName() + (mImType == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM ? mCustom : mImType) + ":" + mAddr;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// Only type and custom string are compared, because protocol and address are already in
		// the source. A SIP entry's custom string is its label.
		return sourceEquals(entity) &&
		// check if both IM types are identical
				mType == ((SyncIM) entity).getType() &&
				// check both custom strings are identical
				TextUtils.equals(mCustom, ((SyncIM) entity).getCustom())
		// no need to compare addresses as addresses are identical in source
		;

	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getAddr()
	{
		return mAddr;
	}


	@Override
	public int getIMType()
	{
		return mImType;
	}


	@Override
	public String getCustom()
	{
		return mCustom;
	}
}
