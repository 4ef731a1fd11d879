/*
 * Wraps one raw contact of the Android contacts provider so it can act as a sync source and as a
 * sync contact. An instance is built either from a raw-contacts cursor, which sets the row id,
 * source, etag, UID and a status, or from another SyncContact through copyFrom, which marks it
 * with status 6. Data rows are loaded lazily: loadData hands the row id and this object, as
 * ContactLoaderCallback, to the IContactSource, and loadEntityFromCursor turns each data row into
 * ContactEntity objects. A static registry maps sync classes and mime types to ContactEntity
 * subclasses, and both creation paths build entities reflectively through it. Changes are tracked
 * in mModified, mRemoved and the entities' own flags, and commitUpdates applies them through a
 * ContactEditor chosen by getContactEditor.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.carddav.Config;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.entity.ContactAddress;
import org.dmfs.contacts.entity.ContactAnniversary;
import org.dmfs.contacts.entity.ContactBirthday;
import org.dmfs.contacts.entity.ContactDisplayName;
import org.dmfs.contacts.entity.ContactEmail;
import org.dmfs.contacts.entity.ContactEntity;
import org.dmfs.contacts.entity.ContactGroup;
import org.dmfs.contacts.entity.ContactIm;
import org.dmfs.contacts.entity.ContactNickname;
import org.dmfs.contacts.entity.ContactNote;
import org.dmfs.contacts.entity.ContactOrganization;
import org.dmfs.contacts.entity.ContactPhone;
import org.dmfs.contacts.entity.ContactPhoneticFirstName;
import org.dmfs.contacts.entity.ContactPhoneticLastName;
import org.dmfs.contacts.entity.ContactPhoneticMiddleName;
import org.dmfs.contacts.entity.ContactPhoto;
import org.dmfs.contacts.entity.ContactRelation;
import org.dmfs.contacts.entity.ContactRole;
import org.dmfs.contacts.entity.ContactStructuredName;
import org.dmfs.contacts.entity.ContactTitle;
import org.dmfs.contacts.entity.ContactWebsite;
import org.dmfs.log.Log;
import org.dmfs.sync.SyncSource;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.sync.entities.contacts.SyncContact;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncGroup;
import org.dmfs.sync.entities.contacts.SyncIM;
import org.dmfs.sync.entities.contacts.SyncNickname;
import org.dmfs.sync.entities.contacts.SyncNote;
import org.dmfs.sync.entities.contacts.SyncOrganization;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.sync.entities.contacts.SyncRelation;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.sync.entities.contacts.SyncStructuredName;
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.sync.entities.contacts.SyncUrl;

/**
 * Instances of this class represent a raw contact as provided by the Android ContactsProvider. A raw contact is a specific aggregated contact contributed by
 * one source.
 * 
 */
public class Contact implements SyncSource, SyncContact, ContactLoaderCallback
{
	/**
	 * Marks a contact that has no raw contact row; getContactEditor and loadData both test against
	 * it.
	 */
	public final static long NO_ID = -1;

	private final static String TAG = "org.dmfs.contacts.Contact";
	/**
	 * Feature bitmask checked by hasSourceFeatures: a request of 8 gives 8 & 9 = 8 and passes,
	 * while a request of 2 gives 0 and fails.
	 */
	private static final int SOURCE_FEATURES = 9;
	private static final int ENTITY_FEATURES = 2;

	/**
	 * Stays NO_ID for contacts built from a SyncEntity, so loadData never queries the provider for
	 * them and getContactEditor falls back to the source or to a new editor.
	 */
	private long mRawContactId = NO_ID;
	private String mEtag;
	private String mSource;
	/**
	 * Values used here: 1 in sync, 2 new local contact without source, 3 locally modified, 4
	 * deleted, 6 created from another sync entity; commitUpdates switches on this value.
	 */
	private int mStatus;
	/**
	 * Set by any change to the contact's own fields or its entity set; entity-level edits are
	 * tracked by each entity and only merged in commitUpdates.
	 */
	private boolean mModified = false;
	private boolean mRemoved = false;
	/**
	 * Becomes true only after a successful provider load, so a failed load is retried on the next
	 * getEntities call.
	 */
	private boolean mContactDataLoaded = false;
	/**
	 * Created lazily by getEntitySet; access it only through that method, because it may still be
	 * null.
	 */
	private Set<ContactEntity> mEntities;
	private String mUID = null;

	private final IContactSource mContactSource;

	/**
	 * One ContactEntity class per sync class; registering a sync class again replaces the earlier
	 * value. createEntity walks these keys in HashMap order and takes the first match.
	 */
	private final static Map<Class<? extends SyncEntity>, Class<? extends ContactEntity>> sSyncClassMap = new HashMap<Class<? extends SyncEntity>, Class<? extends ContactEntity>>();
	/**
	 * Map to find the right {@link ContactEntity} for a mime-type
	 */
	private final static Map<String, Set<Class<? extends ContactEntity>>> sMimeTypeMap = new HashMap<String, Set<Class<? extends ContactEntity>>>();

	/**
	 * Set only when Config.CONFIG_DONE was true during registration, so the constructors retry
	 * registration until configuration has finished.
	 */
	private static boolean sEntitiesLoaded = false;

	static
	{
		registerEntities();
	}

	/**
	 * Construct a new {@link Contact} by <code>Cursor</code>
	 * 
	 * @param cursor
	 * @param contactSource
	 */
	public Contact(Cursor cursor, IContactSource contactSource)
	{
		// The static initializer may have run before configuration was done, in which case nothing
		// was registered yet.
		if (!sEntitiesLoaded)
		{
			registerEntities();
		}

		// load raw contact data from cursor
		loadRawContactFromCursor(cursor);
		mContactSource = contactSource;
	}

	Contact(SyncEntity contact, IContactSource contactSource) throws Exception
	{
		// Rejects anything that is not a SyncContact before any state is touched.
		if (!isCompatible(contact))
		{
			throw new IOException("incompatible syncClass");
		}

		if (!sEntitiesLoaded)
		{
			registerEntities();
		}

		// Status 6 makes commitUpdates create a new raw contact. copyFrom runs with mRawContactId
		// still NO_ID, so getEntities inside it loads nothing from the provider.
		mStatus = 6;
		mContactSource = contactSource;
		copyFrom(contact);
	}

	/**
	 * Initial capacity 8; the set grows as entities are loaded or created.
	 */
	private Set<ContactEntity> getEntitySet()
	{
		if (mEntities == null)
		{
			mEntities = new HashSet<ContactEntity>(8);
		}
		return mEntities;
	}

	protected boolean isCompatible(SyncEntity contact)
	{
		return SyncContact.class.isInstance(contact);
	}

	/**
	 * 
	 * Commit any changes to the contact. The {@link Contact} implementation keeps track of all changes that were made. So this method tells the
	 * {@link Contact} to apply all these changes to the Android provider.</p> After successful commit you should not call this method again for the same
	 * {@link Contact}.
	 * 
	 * @return true if the changes have been committed, false otherwise
	 */
	@Override
	public boolean commitUpdates() throws Exception
	{
		ContactEditor contactEditor = getContactEditor();

		// Stays true for cases 3 and 4 even when case 4 deletes nothing; only the empty case 6 and
		// the default branch can change it.
		boolean modified = true;

		switch (mStatus)
		{
			// Every entity is committed without checking its isModified flag; the UID argument is
			// null. Status moves to 1, so a second commit goes to the default branch.
			case 3:
				// locally modified contact
				contactEditor.updateContact(mSource, mEtag, null);
				for (ContactEntity cEntity : getEntitySet())
				{
					Log.v(TAG, "commit : " + cEntity.toString());
					cEntity.commit(contactEditor);
				}
				
				mModified = false;
				mStatus = 1;

				break;

			// Deletes only after remove() was called; mStatus stays 4 either way.
			case 4:
				// locally deleted contact
				if (mRemoved)
				{
					contactEditor.deleteContact();
					mModified = false;
					mRemoved = false;
				}
				break;

			// With no entities no raw contact is created: the method returns false and the contact
			// counts as in sync.
			case 6:
				// contact created from another sync entity
				if (getEntitySet().size() == 0) {
					mModified = false;
					mStatus = 1;
					modified = false;
					break;
				}
				// Unlike case 3, the UID is passed so the new row carries it.
				contactEditor.createContact(mSource, mEtag, mUID);
				for (ContactEntity cEntity : getEntitySet())
				{
					Log.v(TAG, "commit : " + cEntity.toString());
					cEntity.commit(contactEditor);
				}
				mModified = false;
				mStatus = 1;
				break;

			// Handles statuses 1, 2 and any other value: a contact marked by remove() is deleted,
			// otherwise an update is issued only if something changed.
			default:
				if (mRemoved)
				{
					contactEditor.deleteContact();
					mRemoved = false;
					mModified = false;
				}
				else
				{
					// otherwise we create an update for the contact's data kinds
					// do we have anything to commit?
					modified = mModified;
					// ORs in every entity's flag without short-circuiting: with mModified false
					// and a single modified entity, modified becomes true.
					Iterator<ContactEntity> it = getEntitySet().iterator();
					while (it.hasNext())
					{
						ContactEntity entity = it.next();
						modified |= entity.isModified();
					}
					if (modified)
					{
						// Logs only the text after the last '/' of the source, for example "a.vcf"
						// for a source ending in "/a.vcf".
						Log.v(TAG, "update Contact " + (mSource == null ? null : mSource.substring(mSource.lastIndexOf('/') + 1)) + " etag: " + mEtag);
						contactEditor.updateContact(mSource, mEtag, null);
						it = getEntitySet().iterator();
						while (it.hasNext())
						{
							ContactEntity entity = it.next();
							entity.commit(contactEditor);
						}
					}
					// Only the modified flag is cleared here; mStatus is left unchanged.
					mModified = false;
				}
		}

		return modified;
	}

	/**
	 * Copy the data from another {@link SyncContact} to this one.
	 * 
	 * @param contact
	 *            Then {@link SyncContact} to create the copy from.
	 */
	@Override
	public void copyFrom(SyncEntity contact) throws Exception
	{

		// Same check as the constructor, because copyFrom is also reachable directly through
		// SyncContact.
		if (!isCompatible(contact))
		{
			throw new IOException("incompatible syncclass");
		}
		// remove all entities
		for (SyncEntity entity : getEntities())
		{
			((ContactEntity) entity).remove();
		}

		// copy entities into map
		Set<String> existingSources = new HashSet<String>();

		// The loop above only marks existing entities as removed (getEntities loads provider rows
		// first), and they stay in the set so commit can delete them. Only the first incoming
		// entity per source is copied: two entities with equal getSource() give one ContactEntity,
		// and a null source also counts once.
		for (SyncEntity entity : ((SyncContact) contact).getContactEntities())
		{
			String source = entity.getSource();
			if (!existingSources.contains(source))
			{
				createEntity(entity);
				existingSources.add(source);
			}
		}
		// Set even when no entity was copied, so the next default-branch commit still updates the
		// contact.
		mModified = true;
		mSource = contact.getSource();
		mEtag = ((SyncContact) contact).getEntityTag();
		mUID = ((SyncContact) contact).getUID();
	}

	/**
	 * Order of preference: existing row id, then a non-empty source, then an editor for a new
	 * contact.
	 */
	private ContactEditor getContactEditor()
	{
		ContactEditor result = null;
		if (mRawContactId != NO_ID)
		{
			result = mContactSource.getContactEditor(mRawContactId);
		}
		else
		{
			if (!TextUtils.isEmpty(mSource))
			{
				result = mContactSource.getContactEditor(mSource);
			}
			else
			{
				result = mContactSource.getContactEditor();
			}
		}
		return result;
	}

	private void loadData()
	{
		// loadContact's boolean result becomes the loaded flag; contacts without a row id never
		// load and keep only entities created in memory.
		if (!mContactDataLoaded && mRawContactId != NO_ID)
		{
			mContactDataLoaded = mContactSource.loadContact(mRawContactId, this);
		}
	}

	/**
	 * Query any data row by cursor and process all findings
	 * 
	 * @param cursor
	 */
	@Override
	public void loadEntityFromCursor(Cursor cursor)
	{
		// Reads the mime type outside the try block, so a cursor without a MIMETYPE column throws
		// to the caller.
		final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
		// One mime type may map to several classes: a StructuredName row yields
		// ContactDisplayName, ContactStructuredName and, with syncAll, three phonetic entities, so
		// up to five entities in all. Unknown mime types are ignored.
		Set<Class<? extends ContactEntity>> entityClasses = sMimeTypeMap.get(mimeType);
		if (entityClasses != null)
		{
			for (Class<? extends ContactEntity> entityClass : entityClasses)
			{
				try
				{
					// Each registered class needs a public constructor taking a Cursor, because
					// getConstructor finds only public constructors.
					Constructor<? extends ContactEntity> constructor = entityClass.getConstructor(Cursor.class);
					ContactEntity entity = constructor.newInstance(cursor);
					getEntitySet().add(entity);
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					// rows the entity can't handle are silently skipped
				}
				catch (Exception e)
				{
					Log.v(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Create a new {@link ContactEntity} of a specific type.
	 * 
	 * @param entity
	 * @return
	 */
	@Override
	public SyncEntity createEntity(SyncEntity entity)
	{
		ContactEntity contactEntity = null;
		// Returns null when no registered sync class matches or construction fails; mModified is
		// set only when an entity was actually added.
		for (Class<? extends SyncEntity> syncClass : sSyncClassMap.keySet())
		{
			try
			{
				if (syncClass.isInstance(entity))
				{
					Class<? extends ContactEntity> entityClass = sSyncClassMap.get(syncClass);
					// Entity classes need a public constructor taking a SyncEntity.
					Constructor<? extends ContactEntity> constructor = entityClass.getConstructor(SyncEntity.class);
					contactEntity = constructor.newInstance(entity);
					getEntitySet().add(contactEntity);
					mModified = true;
					break;
				}
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		return contactEntity;

	}

	@Override
	public SyncEntity[] getEntities()
	{
		loadData();
		// Returns a snapshot array: changing it does not change the entity set, but the entities
		// themselves are shared.
		return getEntitySet().toArray(new SyncEntity[getEntitySet().size()]);
	}

	/**
	 * Mark a {@link SyncEntity} as deleted.
	 * 
	 * @param entity
	 *            The entity to delete.
	 */
	@Override
	public void removeEntity(SyncEntity entity) throws IOException
	{
		// Uses the ContactEntity equals and hashCode; an entity not in the set is ignored without
		// error.
		if (getEntitySet().contains(entity))
		{
			((ContactEntity) entity).remove();
			mModified = true;
		}
	}

	@Override
	public int getStatus()
	{
		return mStatus;
	}

	public void remove()
	{
		// Only the first call sets mModified: remove() then remove() again leaves it true, and if
		// a commit has cleared both flags in between, the next call sets it again.
		mModified |= ! mRemoved;
		mRemoved = true;
	}

	public boolean isModified()
	{
		return mModified;
	}

	@Override
	public String getEntityTag()
	{
		return mEtag;
	}

	@Override
	public String getSyncSourceId()
	{
		// Gives, for example, "org.dmfs.contacts.Contact:42", or the same prefix with ":-1" for a
		// contact without a row.
		return TAG + ":" + mRawContactId;
	}

	@Override
	public boolean hasSourceFeatures(int sourceFeatures)
	{
		return (sourceFeatures & SOURCE_FEATURES) == sourceFeatures;
	}

	@Override
	public boolean hasEntityFeatures(int entityFeatures)
	{
		// Only a request of 2 or 0 passes: for 3, 3 & 2 = 2, which is not 3.
		return (entityFeatures & ENTITY_FEATURES) == entityFeatures;
	}

	@Override
	public void setRemoteEntityTag(String source, String etag) throws Exception
	{
		// TextUtils.equals treats two nulls as equal. The source changes only together with a
		// different etag, so a new source with the same etag is dropped.
		if (!TextUtils.equals(mEtag, etag))
		{
			mEtag = etag;
			mSource = source;
			mModified = true;
		}
	}

	@Override
	public SyncEntity[] getContactEntities()
	{
		return getEntities();
	}

	@Override
	public String getSource()
	{
		return mSource;
	}

	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		// Null-safe: two null sources count as equal.
		return isCompatible(entity) && TextUtils.equals(getSource(), entity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{   
		// Short-circuit order matters: sourceEquals checks isCompatible first, so the cast to
		// SyncContact only runs for compatible entities. Any status other than 1 means not in
		// sync.
		return mStatus == 1 && sourceEquals(entity) && TextUtils.equals(mEtag, ((SyncContact) entity).getEntityTag());
	}

	@Override
	public void loadRawContactFromCursor(Cursor cursor)
	{
		mRawContactId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
		// SOURCE_ID stores the source as URL-safe Base64 without line wrapping. A decoded value
		// that does not start with "http", or a decode failure, leaves mSource null, so the row is
		// treated as a new local contact.
		String base64 = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));
		if (!TextUtils.isEmpty(base64))
		{
			try
			{
				mSource = new String(Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP));
				if (!mSource.startsWith("http"))
				{
					Log.w(TAG, "illegal source '" + mSource + "' in contact " + mRawContactId + " - assuming new contact");
					mSource = null;
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "illegal base-64 '" + base64 + "' in contact: " + mRawContactId + " - assuming new contact");
				mSource = null;
			}
		}
		mEtag = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
		boolean dirty = cursor.getInt(cursor.getColumnIndex(RawContacts.DIRTY)) != 0;
		boolean deleted = cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED)) != 0;
		// 4: deleted, 2: new local contact, 3: modified, 1: in sync
		mStatus = deleted ? 4 : (TextUtils.isEmpty(mSource) ? 2 : (dirty ? 3 : 1));

		mUID = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC2));
		// Logs only rows that are deleted, dirty or without a source.
		if (deleted || dirty || mSource == null)
		{
			Log.v(TAG, "raw contact: " + (mSource != null ? mSource.substring(mSource.lastIndexOf('/') + 1) : null) + " " + mEtag + " " + mStatus + " " + dirty + " " + deleted);
		}
	}

	@Override
	public SyncEntity getEntity(SyncEntity entity) throws Exception
	{
		// Linear search that loads data first; returns the first entity with a matching source, or
		// null.
		for (SyncEntity localEntity : getEntities())
		{
			if (localEntity.sourceEquals(entity))
			{
				return localEntity;
			}
		}
		return null;
	}

	@Override
	public String getRemoteEntityTag(String source)
	{
		// The source argument is ignored, because a contact keeps a single etag.
		return mEtag;
	}

	/**
	 * Fills both maps. The mime set removes duplicates, so registering the same class twice for
	 * one mime type keeps a single entry.
	 */
	public static void registerEntityClass(Class<? extends ContactEntity> entityClass, Class<? extends org.dmfs.sync.entities.SyncEntity> syncClass, String mimetype)
	{
		sSyncClassMap.put(syncClass, entityClass);

		Set<Class<? extends ContactEntity>> entitySet = sMimeTypeMap.get(mimetype);
		if (entitySet == null)
		{
			entitySet = new HashSet<Class<? extends ContactEntity>>();
			sMimeTypeMap.put(mimetype, entitySet);
		}
		entitySet.add(entityClass);
	}

	private static void registerEntities()
	{
		// When configuration is not done, nothing is registered and sEntitiesLoaded stays false.
		// The SyncAdapter flags are read only at this point, so later changes to them have no
		// effect once registration has succeeded.
		if (Config.CONFIG_DONE)
		{
			final boolean syncAll = Config.SYNC_ALL_ENTITIES;
			// whenever you want to sync new data kinds, you should extend the ContactEntity class and then register it right here
			registerEntityClass(ContactAddress.class, SyncPostal.class, StructuredPostal.CONTENT_ITEM_TYPE);
			if (org.dmfs.carddav.syncadapter.SyncAdapter.SYNC_BDAY)
			{
				registerEntityClass(ContactBirthday.class, SyncBirthday.class, Event.CONTENT_ITEM_TYPE);
			}
			registerEntityClass(ContactDisplayName.class, SyncDisplayName.class, StructuredName.CONTENT_ITEM_TYPE);
			registerEntityClass(ContactEmail.class, SyncEmail.class, Email.CONTENT_ITEM_TYPE);
			registerEntityClass(ContactPhone.class, SyncPhone.class, Phone.CONTENT_ITEM_TYPE);
			if (org.dmfs.carddav.syncadapter.SyncAdapter.SYNC_PHOTO)
			{
				registerEntityClass(ContactPhoto.class, SyncPhoto.class, Photo.CONTENT_ITEM_TYPE);
			}
			registerEntityClass(ContactStructuredName.class, SyncStructuredName.class, StructuredName.CONTENT_ITEM_TYPE);

			if (syncAll)
			{
				// Event and Organization rows now map to several classes each;
				// loadEntityFromCursor tries every class registered for a row's mime type.
				registerEntityClass(ContactAnniversary.class, SyncAnniversary.class, Event.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactRole.class, SyncRole.class, Organization.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactNote.class, SyncNote.class, Note.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactOrganization.class, SyncOrganization.class, Organization.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactTitle.class, SyncTitle.class, Organization.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactWebsite.class, SyncUrl.class, Website.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactNickname.class, SyncNickname.class, Nickname.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactGroup.class, SyncGroup.class, GroupMembership.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactIm.class, SyncIM.class, Im.CONTENT_ITEM_TYPE);
				// The same entity class serves both IM and SIP rows. The sync map just gets the
				// same value again, while the mime map gains a second key.
				registerEntityClass(ContactIm.class, SyncIM.class, SipAddress.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactPhoneticFirstName.class, SyncPhoneticFirstName.class, StructuredName.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactPhoneticLastName.class, SyncPhoneticLastName.class, StructuredName.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactPhoneticMiddleName.class, SyncPhoneticMiddleName.class, StructuredName.CONTENT_ITEM_TYPE);
				registerEntityClass(ContactRelation.class, SyncRelation.class, CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
			}

			// Reached only when configuration is done, which stops further calls to
			// registerEntities from the constructors.
			sEntitiesLoaded = true;
		}
	}

	@Override
	public boolean releaseUnusedResources()
	{
		// nothing to do
		return false;
	}

	@Override
	public void preloadEntities(List<SyncEntity> entities) throws Exception {
		// no need to preload entities for a contact
	}

	@Override
	public boolean isGroup()
	{
		// A raw contact is never a group, which is also why getGroupType returns null.
		return false;
	}

	@Override
	public String getUID() {
		return mUID;
	}

	@Override
	public String getGroupType() {
		return null;
	}
}
