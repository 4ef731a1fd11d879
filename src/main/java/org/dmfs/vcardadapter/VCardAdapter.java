package org.dmfs.vcardadapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.carddav.Config;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.CardDav;
import org.dmfs.dav.exceptions.DavReadOnlyException;
import org.dmfs.log.Log;
import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.EntityException;
import org.dmfs.sync.SyncSource;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.sync.entities.contacts.SyncContact;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncGroup;
import org.dmfs.sync.entities.contacts.SyncIM;
import org.dmfs.sync.entities.contacts.SyncMember;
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
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;
import org.dmfs.vcardadapter.entity.VCardADREntity;
import org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity;
import org.dmfs.vcardadapter.entity.VCardBDAYEntity;
import org.dmfs.vcardadapter.entity.VCardCATEGORIESEntity;
import org.dmfs.vcardadapter.entity.VCardEMAILEntity;
import org.dmfs.vcardadapter.entity.VCardEntity;
import org.dmfs.vcardadapter.entity.VCardFNEntity;
import org.dmfs.vcardadapter.entity.VCardIMEntity;
import org.dmfs.vcardadapter.entity.VCardMemberEntity;
import org.dmfs.vcardadapter.entity.VCardNEntity;
import org.dmfs.vcardadapter.entity.VCardNICKNAMEEntity;
import org.dmfs.vcardadapter.entity.VCardNOTEEntity;
import org.dmfs.vcardadapter.entity.VCardORGEntity;
import org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity;
import org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity;
import org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity;
import org.dmfs.vcardadapter.entity.VCardPHOTOEntity;
import org.dmfs.vcardadapter.entity.VCardROLEEntity;
import org.dmfs.vcardadapter.entity.VCardTELEntity;
import org.dmfs.vcardadapter.entity.VCardTITLEEntity;
import org.dmfs.vcardadapter.entity.VCardURLEntity;
import org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity;

/**
 * Connects a vCard to the sync framework.
 * 
 */
public class VCardAdapter implements SyncContact, SyncSource
{
	private static final String TAG = "org.dmfs.vcardadapter.VCardAdapter";
	private static final String VCARD_EXT = ".vcf";

	/**
	 * A Set of VCardEntities, not persistent
	 */
	private Set<VCardEntity> mEntities;

	private int mStatus = 5;

	/**
	 * the vcard entity data if this instance was created from a vcard
	 */
	private VCard mSourceVCard = null;

	/**
	 * the SyncContact this instance was copied from, if any
	 */
	private SyncContact mSourceSyncEntity = null;

	/**
	 * the resource location, identifier or name
	 */
	private String mSource = null;

	/**
	 * the entity tag
	 */
	private String mEtag = null;

	/**
	 * a CardDAv instance
	 */
	private final CardDav mCardDav;

	private boolean mIsGroup = false;
	private String mGroupType = null;

	/**
	 * whether this instance has been removed or not
	 */
	private boolean mRemoved = false;

	/**
	 * whether this instance has been modified or not
	 */
	private boolean mModified = false;

	public VCardAdapter(CardDav carddav, String source, String etag, int status)
	{
		if (!sEntitiesLoaded)
		{
			registerEntities();
		}
		mSource = source;
		mEtag = etag;
		mCardDav = carddav;
		mStatus = status;
	}

	/**
	 * The source must be a SyncContact, otherwise an IOException is thrown before any field is
	 * set.
	 */
	public VCardAdapter(SyncEntity se, CardDav carddav) throws Exception
	{
		if (!isCompatible(se))
		{
			throw new IOException("incompatible syncClass");
		}
		if (!sEntitiesLoaded)
		{
			registerEntities();
		}
		mSource = se.getSource();
		mCardDav = carddav;
		// Status 6 is set before copyFrom() so that its call to getEntities() does not fetch
		// remote data for this copy.
		mStatus = 6;
		copyFrom(se);
	}

	/**
	 * helper method which adds {@link VCardEntity} to the {@link #mGroupElements}
	 * 
	 * @param group
	 *            the group the added entity belongs to
	 * @param entity
	 *            the added entity
	 */
	private void putGroupMember(String group, VCardEntity entity)
	{
		if (!TextUtils.isEmpty(group))
		{
			if (mGroupElements == null)
			{
				mGroupElements = new HashMap<String, VCardEntity>();
			}
			// Group names are upper-cased so that "item1" and "ITEM1" pair up. Only the last
			// entity per group is kept.
			mGroupElements.put(group.toUpperCase(), entity);
		}
	}

	private void putLabel(String group, TextEntity label)
	{
		if (!TextUtils.isEmpty(group))
		{
			if (mGroupLabels == null)
			{
				mGroupLabels = new HashMap<String, TextEntity>();
			}
			mGroupLabels.put(group.toUpperCase(), label);
		}
	}

	/**
	 * A map of groups and labels as encountered in the vCard data
	 */
	private Map<String, TextEntity> mGroupLabels;
	/**
	 * A map of groups and {@link VCardEntity}s encountered in the vCard data
	 */
	private Map<String, VCardEntity> mGroupElements;
	/**
	 * A map of sources and the IM entities sharing them
	 */
	private Map<String, Set<VCardEntity>> mAliases;

	/**
	 * The UID of this vCard
	 */
	private String mUID;

	private Set<VCardEntity> getVCardEntities()
	{
		if (mEntities == null)
		{
			mEntities = new HashSet<VCardEntity>();
		}
		return mEntities;
	}

	// ---------------------------------------------------------------------------------------------
	// SyncSource methods

	@Override
	public void preloadEntities(List<SyncEntity> entities) throws Exception
	{
		// TODO: implement this to optimize entity caching
	}

	/**
	 * @see SyncEntity
	 */
	protected boolean isCompatible(SyncEntity source)
	{
		return SyncContact.class.isInstance(source);
	}

	// ---------------------------------------------------------------------------------------------
	// SyncEntity methods

	/**
	 * @return SyncEntity status
	 */
	@Override
	public int getStatus()
	{
		return mStatus;
	}

	private static final int SOURCE_FEATURES = 5;
	private static final int ENTITY_FEATURES = 1;

	@Override
	public boolean hasSourceFeatures(int features)
	{
		// This is true only if every requested bit is in SOURCE_FEATURES (5). For example, 4 gives
		// 4 & 5 = 4, which is true; 2 gives 0, which is false; 0 is always true.
		return (features & SOURCE_FEATURES) == features;
	}

	@Override
	public boolean hasEntityFeatures(int features)
	{
		// This uses the same rule against ENTITY_FEATURES (1). Only 0 and 1 are accepted.
		return (features & ENTITY_FEATURES) == features;
	}

	/**
	 * IM entities are grouped by source, so removing one in removeEntity() removes every IM entity
	 * with the same source.
	 */
	private void addIm(VCardEntity entity) throws Exception
	{
		if (mAliases == null)
		{
			mAliases = new HashMap<String, Set<VCardEntity>>();
		}

		String key = entity.getSource();
		Set<VCardEntity> group = mAliases.get(key);
		if (group == null)
		{
			group = new HashSet<VCardEntity>();
			mAliases.put(key, group);
		}
		group.add(entity);
	}

	@Override
	public SyncEntity createEntity(SyncEntity se)
	{
		VCardEntity ve;
		for (Class<? extends SyncEntity> smClass : sSyncClassMap.keySet())
		{
			try
			{
				if (smClass.isInstance(se))
				{
					Class<? extends VCardEntity> veClass = sSyncClassMap.get(smClass);

					// The VCardEntity class needs a public constructor taking a SyncEntity.
					// Failures are printed and the next mapping is tried; null is returned when
					// none works.
					Constructor<? extends VCardEntity> veConstructor = veClass.getConstructor(SyncEntity.class);
					ve = veConstructor.newInstance(se);
					getVCardEntities().add(ve);
					if (ve instanceof VCardIMEntity)
					{
						addIm(ve);
					}
					// Only entities created from SyncEntities mark the contact as modified.
					// Entities parsed from vCard data do not.
					mModified = true;
					return ve;
				}
			}
			/*
			 * catch all possible exceptions, during the reflection stuff and
			 * warn about implementation errors
			 */
			catch (SecurityException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				continue;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				continue;
			}
		}
		return null;
	}

	public SyncEntity createEntity(MimeDirEntity mde)
	{
		String prop = mde.getPropertyName();
		// look for group labels
		if ((mde instanceof TextEntity) && TextUtils.equals(prop, "X-ABLABEL"))
		{
			putLabel(mde.getGroupName(), (TextEntity) mde);
		}

		Set<Class<? extends VCardEntity>> veClasses = sPropertyMap.get(prop);
		VCardEntity ve;
		if (veClasses != null)
		{
			for (Class<? extends VCardEntity> veClass : veClasses)
			{
				try
				{
					// Only a public constructor taking a MimeDirEntity is found. If a class fails,
					// the next class registered for the property is tried.
					Constructor<? extends VCardEntity> veConstructor = veClass.getConstructor(MimeDirEntity.class);
					ve = veConstructor.newInstance(mde);
					getVCardEntities().add(ve);
					if (ve instanceof VCardIMEntity)
					{
						addIm(ve);
					}
					putGroupMember(mde.getGroupName(), ve);
					return ve;
				}
				/*
				 * catch all possible exceptions, during the reflection stuff and
				 * warn about implementation errors
				 */
				catch (SecurityException e)
				{
					e.printStackTrace();
					continue;
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
					continue;
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
					continue;
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
					continue;
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
					continue;
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
					continue;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					continue;
				}
			}
		}
		return null;
	}

	/**
	 * @return an array of all contact attributes that were synchronized.
	 */
	@Override
	public SyncEntity[] getEntities() throws Exception
	{
		// try to load the remote vCard data

		if (mSourceVCard == null && mStatus != 6 && !TextUtils.isEmpty(mSource))
		{
			mSourceVCard = mCardDav.receiveVCard(mSource);
			if (mSourceVCard == null)
			{
				Log.e(TAG, "no vCard data returned for: " + mSource);
				throw new EntityException("no vCard data returned for: " + mSource);
			}

			// An etag passed to the constructor takes precedence over the one in the response.
			if (TextUtils.isEmpty(mEtag))
			{
				mEtag = mSourceVCard.getEtag();
			}

			// make sure we have a uid
			if (mSourceVCard.getFirstEntity("UID") == null)
			{
				Log.w(TAG, "VCard has no uid! Adding one right now.");
				mSourceVCard.addEntity(VCard.createEntity("", "UID", UUID.randomUUID().toString()));
			}

			TextEntity ab_kind = (TextEntity) mSourceVCard.getFirstEntity("X-ADDRESSBOOKSERVER-KIND");
			TextEntity vcard4_kind = (TextEntity) mSourceVCard.getFirstEntity("KIND");

			mIsGroup = (ab_kind != null && "group".equalsIgnoreCase(ab_kind.getData()))
				|| (vcard4_kind != null && "group".equalsIgnoreCase(vcard4_kind.getData()));

			if (mIsGroup)
			{
				mGroupType = "apple";
			}

			boolean isCompany = false;
			// check for company contact
			for (MimeDirEntity showAs : mSourceVCard.getEntities("X-ABSHOWAS"))
			{
				isCompany |= "COMPANY".equalsIgnoreCase(((TextEntity) showAs).getData());
			}
			isCompany |= vcard4_kind != null && "ORG".equalsIgnoreCase(vcard4_kind.getData());
			// An ORG together with a missing or empty N also marks the contact as a company, as do
			// X-ABSHOWAS:COMPANY and KIND:ORG.
			if (mSourceVCard.getEntities("ORG").size() > 0)
			{
				MimeDirEntity name = mSourceVCard.getFirstEntity("N");
				isCompany |= name == null || ((StructuredTextEntity) name).isEmpty();
			}

			if (isCompany && Config.SYNC_ALL_ENTITIES)
			{
				// is company -> remove FN
				Log.v(TAG, "is company contact");
				mSourceVCard.removeEntities("FN");
			}

			// This clean-up runs before createEntity() below, so the entity objects are built from
			// the split categories.
			if (Config.SYNC_ALL_ENTITIES)
			{
				// fix category entities
				// 1. entities with no data at all, or with an empty first value will be removed
				// 2. entities with multiple values (comma-separated) will be replaced with single category
				// entities.
				for (MimeDirEntity category : new HashSet<MimeDirEntity>(mSourceVCard.getEntities("CATEGORIES")))
				{
					// separate the entity
					TextListEntity[] splitCategories = ((TextListEntity) category).separate(",");

					// remove the entity if no separation was possible
					if (splitCategories == null || splitCategories.length == 0)
					{
						mSourceVCard.removeEntity(category);
					}
					else if (splitCategories.length == 1)
					{
						// the entity was not separated, check if it actually contains data and remove the entity
						// if not
						String[] values = splitCategories[0].getData(",");
						if (values.length == 0 || TextUtils.isEmpty(values[0]))
						{
							mSourceVCard.removeEntity(category);
						}
						// FIXME: trim or check if the entitiy contains anything non-white-spacy.
					}

					// now, if we have more than one entity, remove the original and add the separated entities
					if (splitCategories != null && splitCategories.length > 1)
					{
						mSourceVCard.removeEntity(category);
						Log.v(TAG, "removing " + category.toString());
						for (TextListEntity sc : splitCategories)
						{
							// check if the entity actually has data (again, see above)
							String[] values = sc.getData(",");
							if (values.length == 0 || TextUtils.isEmpty(values[0]))
							{
								Log.v(TAG, "not adding empty category");
							}
							else
							{
								// add a new entity
								mSourceVCard.addEntity(sc);
								Log.v(TAG, "adding " + sc.toString());
							}
						}
					}
				}
			}

			// extract the UID (UID will not be updated)
			try
			{
				TextEntity uid = (TextEntity) mSourceVCard.getFirstEntity("UID");
				mUID = uid.getData();
			}
			catch (Exception e)
			{
				// NOOP
			}

			// process all vcard entries
			for (MimeDirEntity vce : mSourceVCard.getEntities())
			{
				createEntity(vce);
			}

			// apply the labels to the entities of the same group
			if (mGroupLabels != null && mGroupElements != null)
			{
				for (String group : mGroupLabels.keySet())
				{
					TextEntity labelValue = mGroupLabels.get(group);
					VCardEntity ve = mGroupElements.get(group);
					if (ve != null)
					{
						ve.setLabel(labelValue);
					}
				}
			}
		}
		// FIXME: return a copy of entities
		return getVCardEntities().toArray(new SyncEntity[] {});
	}

	/**
	 * @param se
	 *            - entity to delete
	 */
	@Override
	public void removeEntity(SyncEntity se) throws Exception
	{
		// Entities that do not belong to this contact are ignored.
		if (!getVCardEntities().contains(se))
		{
			return;
		}
		((VCardEntity) se).remove();
		mModified = true;

		if (mAliases == null)
		{
			return;
		}

		String key = se.getSource();
		Set<VCardEntity> group = mAliases.get(key);
		if (group == null)
		{
			return;
		}

		for (VCardEntity alias : group)
		{
			alias.remove();
		}
	}

	/**
	 * Commits updates to remote account.
	 * 
	 * @return whether something has been updated or not
	 */
	@Override
	public boolean commitUpdates() throws Exception
	{
		if (mIsGroup)
		{
			return commitGroupUpdates();
		}

		boolean changes = mRemoved;
		// A removed entity is deleted once. The status then becomes 4, so a second commit does not
		// send another delete.
		if (mRemoved && mStatus != 4)
		{
			mCardDav.deleteResource(mSource);
			mRemoved = false;
			mModified = false;
			mStatus = 4;
		}
		else
		{
			if (mStatus != 4)
			{
				if (mSourceVCard == null)
				{
					mSourceVCard = new VCard(0x1d | (SyncAdapter.NO_SPLIT_TYPES ? ContentLine.NO_SPLIT_TYPES : 0));
				}

				for (VCardEntity e : getVCardEntities())
				{
					changes |= e.commit(mSourceVCard);
				}

				// Only a copy made from a SyncEntity (status 6) with no source yet is uploaded as
				// a new resource. Every other entity is updated in place, and only when some
				// entity commit reported a change.
				if (mStatus == 6 && TextUtils.isEmpty(mSource))
				{
					fixVCardEntities(mSourceVCard);

					// create a new resource
					mSource = mCardDav.makeUrl(mUID + VCARD_EXT);

					// At most three attempts. tries is decreased before each try, so the third
					// failure throws and the earlier ones loop again. A null or empty etag without
					// an exception also counts as a failure and is retried.
					int tries = 3; /* maximum number of tries */
					boolean success = false;

					// The UID entity is overwritten with mUID so that the stored UID matches the
					// resource name built above. For example, mUID "abc" gives makeUrl("abc.vcf").
					mSourceVCard.replaceEntities(VCard.createEntity("", "UID", mUID));
					do
					{
						--tries;
						try
						{
							mEtag = mCardDav.createResource(mSource, mSourceVCard);
							Log.v(TAG, "new etag:" + mEtag);
							success = mEtag != null && mEtag.length() > 0;
						}
						catch (ConnectTimeoutException e)
						{
							if (tries <= 0)
							{
								throw e;
							}
						}
						catch (UnknownHostException e)
						{
							if (tries <= 0)
							{
								throw e;
							}
						}
						catch (SocketTimeoutException e)
						{
							if (tries <= 0)
							{
								throw e;
							}
						}
						catch (SocketException e)
						{
							if (tries <= 0)
							{
								throw e;
							}
						}
						catch (SSLProtocolException e)
						{
							if (tries <= 0)
							{
								throw e;
							}
						}
						catch (SSLException e)
						{
							if (tries <= 0)
							{
								throw e;
							}
						}
						catch (DavReadOnlyException e)
						{
							/* sync adapter is read-only, no need to re-try, just return an error */
							throw (Exception) new Exception("something went terribly wrong!").initCause(e);
						}
						catch (Exception e)
						{
							Log.v(TAG, e.toString());
							/* some other error happened, probably a server error, attempt retry */
							if (tries <= 0)
							{
								throw (Exception) new Exception("could not upload new resource").initCause(e);
							}
						}
					}
					while (tries > 0 && !success);

					if (!success)
					{
						// TODO: handle this correctly
						throw new Exception("could not upload new resource");
					}
					mStatus = 1;
					changes = true;
				}
				else if (changes)
				{
					fixVCardEntities(mSourceVCard);

					// The current etag goes along with the update, and the returned etag replaces
					// it, so the next isInSync() compares against the server's new value.
					mEtag = mCardDav.updateResource(mSource, mEtag, mSourceVCard);

					mStatus = 1;
				}
				// TODO: check this behavior
				if (changes && mSourceSyncEntity != null)
				{
					// update etag in source SyncContact object
					((SyncSource) mSourceSyncEntity).setRemoteEntityTag(getSource(), mEtag);
				}
			}
			mModified = false;
		}

		return changes;
	}

	public boolean commitGroupUpdates() throws Exception
	{
		// TODO: implement this!
		return false;
	}

	/**
	 * Adds predefined entities to the vcard in order to make it compatible with other clients.
	 */
	private void fixVCardEntities(VCard vcard)
	{
		try
		{
			vcard.replaceEntities(VCard.createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
			Time now = new Time(Time.TIMEZONE_UTC);
			now.setToNow();
			vcard.replaceEntities(VCard.createEntity("", "REV", now.format2445()));
			// write category entities in single categories entity
			@SuppressWarnings("unchecked")
			Collection<MimeDirEntity> categories = vcard.getEntities("CATEGORIES");
			// Two or more CATEGORIES entities are merged into one on upload. This reverses the
			// per-category split done in getEntities().
			if (categories != null && categories.size() > 1)
			{
				vcard.replaceEntities(VCard.createEntity("", "CATEGORIES", categories));
			}

			// check if FN entity exists, compose from N entity
			TextEntity fn = (TextEntity) vcard.getFirstEntity("FN");
			if (fn == null || TextUtils.isEmpty(fn.getData()))
			{
				Log.w(TAG, "adding FN");
				String fnValue = null;
				List<MimeDirEntity> nList = vcard.getEntities("N");
				if (nList != null)
				{
					for (MimeDirEntity n : nList)
					{
						if (!((StructuredTextEntity) n).isEmpty())
						{
							// The N components are in the order family, given, additional, prefix,
							// suffix. Indices 3, 1, 2, 0, 4 give display order, so
							// "Public;John;Q;Dr.;Jr." becomes "Dr. John Q Public Jr.".
							fnValue = StringUtils.orderedJoin(((StructuredTextEntity) n).getData(), " ", new int[] { 3, 1, 2, 0, 4 });
							break;
						}
					}
				}
				List<MimeDirEntity> orgList = vcard.getEntities("ORG");
				if (TextUtils.isEmpty(fnValue) && orgList != null)
				{
					// Each ORG overwrites fnValue, so the first component of the last ORG entity
					// is the one used.
					for (MimeDirEntity org : orgList)
					{
						fnValue = ((StructuredTextEntity) org).getData(0);
					}

					// X-ABSHOWAS:COMPANY is written only when the name came from ORG. If a
					// non-empty N exists, it is removed again further down.
					if (!TextUtils.isEmpty(fnValue))
					{
						vcard.replaceEntities(VCard.createEntity("", "X-ABSHOWAS", "COMPANY"));
					}
				}
				// With neither a usable N nor an ORG name, FN is still written, holding an empty
				// string.
				if (fnValue == null)
				{
					fnValue = "";
				}
				vcard.replaceEntities(VCard.createEntity("", "FN", fnValue));
			}

			// check if N entity exists
			if (vcard.getEntities("N").size() == 0)
			{
				Log.w(TAG, "adding N");
				// An N with a single empty component is added when the vCard has none, so that an
				// N entity is always present.
				vcard.addEntity(VCard.createEntity("", "N", new String[] { "" }));
			}
			else
			{
				for (MimeDirEntity n : vcard.getEntities("N"))
				{
					if (!((StructuredTextEntity) n).isEmpty())
					{
						vcard.removeEntities("X-ABSHOWAS");
						break;
					}
				}
			}
		}
		catch (UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEntityException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Override this if there may be synchronizer specific entity attributes
	 */
	@Override
	public void copyFrom(SyncEntity se) throws Exception
	{
		if (!isCompatible(se))
		{
			throw new Exception("incompatible entity");
		}

		// delete old entities
		for (SyncEntity e : getEntities())
		{
			((VCardEntity) e).remove();
		}

		// copy the entities
		for (SyncEntity c : ((SyncContact) se).getContactEntities())
		{
			createEntity(c);
		}

		// TODO: check whether this is needed
		mSourceSyncEntity = (SyncContact) se;

		// mark as modified
		mModified = true;

		// set the uid
		mUID = ((SyncContact) se).getUID();

		mIsGroup = ((SyncContact) se).isGroup();
		mGroupType = ((SyncContact) se).getGroupType();
	}

	/**
	 * @see SyncEntity
	 */
	public boolean isModified()
	{
		return mModified || mRemoved;
	}

	/**
	 * @see SyncContact
	 */
	@Override
	public SyncEntity[] getContactEntities() throws Exception
	{
		// TODO: return a copy of modified entities
		return getEntities();
	}

	/**
	 * @see SyncContact
	 */
	@Override
	public String getEntityTag()
	{
		return mEtag;
	}

	/**
	 * @see SyncContact
	 */
	@Override
	public boolean isGroup() throws Exception
	{
		// mIsGroup is set only while loading the vCard or in copyFrom(), so the data is loaded
		// first.
		getEntities();
		return mIsGroup;
	}

	/**
	 * @see SyncContact
	 */
	@Override
	public String getUID()
	{
		return mUID;
	}

	/**
	 * @see SyncContact
	 */
	@Override
	public String getGroupType()
	{
		return mGroupType;
	}

	// ---------------------------------------------------------------------------------------------
	// SyncEntity methods

	@Override
	public String getSource() throws Exception
	{
		return mSource;
	}

	@Override
	public boolean sourceEquals(SyncEntity se) throws Exception
	{
		return isCompatible(se) && TextUtils.equals(getSource(), se.getSource());
	}

	/**
	 * Checks whether the given entity is in the updated state, has the same source and the same entity tag as this
	 * one.
	 */
	@Override
	public boolean isInSync(SyncEntity se) throws Exception
	{
		// The other entity must have status 1, the same source and an equal etag. Two null etags
		// count as equal.
		return (se.getStatus() == 1 && sourceEquals(se) && TextUtils.equals(mEtag,
			se.getEntityTag()));
	}

	// ---------------------------------------------------------------------------------------------
	// SyncSource methods

	/**
	 * @return a special ID for use in assigning to SyncEntity.remote
	 */
	@Override
	public String getSyncSourceId()
	{
		return mSource;
	}

	/**
	 * @param sourceId
	 *            - the ID to save the entity ID for, given by a prior call to getSyncSourceId()
	 * @param eTag
	 */
	@Override
	public void setRemoteEntityTag(String sourceId, String eTag) throws Exception
	{
		// TODO: associate the entityTag with the given sourceId and cache it to persistent storage;
	}

	/**
	 * Marks this entity for removal. Do not remove immediately.
	 */
	public void remove()
	{
		mRemoved = true;
		mModified = true;
	}

	/**
	 * Find local counterpart for given remote entity
	 * 
	 * @param se
	 *            - the remote SyncEntity
	 * @return the local SyncEntity counterpart for the given remote entity <code>se</code>, or null if it could not be
	 *         found.
	 */
	@Override
	public SyncEntity getEntity(SyncEntity se) throws Exception
	{
		for (SyncEntity e : getVCardEntities())
		{
			if (e.sourceEquals(se))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * @param id
	 *            source id of the entity for which to retrieve the entity tag
	 * @return the remote entity tag associated with the given sourceId.
	 */
	@Override
	public String getRemoteEntityTag(String id)
	{
		return null;
	}

	/**
	 * Calls <code>releaseUnusedResources()</code> on all contained entities. If all of them succeed, the cached vCard
	 * data and the entities are dropped.
	 * 
	 * @return whether all entities released their resources
	 */
	@Override
	public boolean releaseUnusedResources()
	{
		boolean result = true;
		for (SyncEntity e : getVCardEntities())
		{
			// &= does not short-circuit, so every entity is asked to release its resources even
			// after one refuses.
			result &= e.releaseUnusedResources();
		}

		// The cached vCard and the entities are dropped only if all entities agreed.
		if (result)
		{
			mSourceVCard = null;
			if (mEntities != null)
			{
				getVCardEntities().clear();
				mEntities = null;
			}
		}
		return result;
	}

	/**
	 * Several property names may map to one VCardEntity class, and so one SyncEntity class.
	 * sSyncClassMap then keeps a single entry per sync class, while sPropertyMap collects every
	 * class registered for a property name.
	 */
	public static void registerEntityClass(Class<? extends VCardEntity> vClass, Class<? extends SyncEntity> sClass, String property)
	{
		sSyncClassMap.put(sClass, vClass);

		Set<Class<? extends VCardEntity>> group = sPropertyMap.get(property);
		if (group == null)
		{
			group = new HashSet<Class<? extends VCardEntity>>();
			sPropertyMap.put(property, group);
		}
		group.add(vClass);
	}

	/**
	 * Registers the vCard entity types to be considered. One single entity may appear with several property names.
	 */
	private static void registerEntities()
	{
		// Leaving sEntitiesLoaded false on this early return is what makes later constructors
		// retry the registration.
		if (!Config.CONFIG_DONE)
		{
			// nothing is registered until the configuration is done
			return;
		}
		// mapping of types to syncentities
		registerEntityClass(VCardADREntity.class, SyncPostal.class, "ADR");
		if (SyncAdapter.SYNC_BDAY)
		{
			registerEntityClass(VCardBDAYEntity.class, SyncBirthday.class, "BDAY");
		}
		registerEntityClass(VCardEMAILEntity.class, SyncEmail.class, "EMAIL");
		registerEntityClass(VCardFNEntity.class, SyncDisplayName.class, "FN");
		registerEntityClass(VCardNEntity.class, SyncStructuredName.class, "N");
		if (SyncAdapter.SYNC_PHOTO)
		{
			registerEntityClass(VCardPHOTOEntity.class, SyncPhoto.class, "PHOTO");
		}
		registerEntityClass(VCardTELEntity.class, SyncPhone.class, "TEL");
		registerEntityClass(VCardTELEntity.class, SyncPhone.class, "X-MS-TEL");

		// register group entities
		registerEntityClass(VCardMemberEntity.class, SyncMember.class, "MEMBER");
		registerEntityClass(VCardMemberEntity.class, SyncMember.class, "X-ADDRESSBOOKSERVER-MEMBER");

		if (Config.SYNC_ALL_ENTITIES)
		{
			registerEntityClass(VCardANNIVERSARYEntity.class, SyncAnniversary.class, "X-ANNIVERSARY");
			registerEntityClass(VCardNOTEEntity.class, SyncNote.class, "NOTE");
			registerEntityClass(VCardORGEntity.class, SyncOrganization.class, "ORG");
			registerEntityClass(VCardROLEEntity.class, SyncRole.class, "ROLE");
			registerEntityClass(VCardTITLEEntity.class, SyncTitle.class, "TITLE");
			registerEntityClass(VCardURLEntity.class, SyncUrl.class, "URL");

			registerEntityClass(VCardNICKNAMEEntity.class, SyncNickname.class, "NICKNAME");

			registerEntityClass(VCardCATEGORIESEntity.class, SyncGroup.class, "CATEGORIES");

			registerEntityClass(VCardIMEntity.class, SyncIM.class, "IMPP");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-AIM");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-GADUGADU");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-GROUPWISE");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-ICQ");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-JABBER");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-MSN");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-SKYPE");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-SKYPE-USERNAME");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-TWITTER");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-QQ");
			registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-YAHOO");

			registerEntityClass(VCardPHONETICFIRSTNAMEEntity.class, SyncPhoneticFirstName.class, "X-PHONETIC-FIRST-NAME");
			registerEntityClass(VCardPHONETICMIDDLENAMEEntity.class, SyncPhoneticMiddleName.class, "X-PHONETIC-MIDDLE-NAME");
			registerEntityClass(VCardPHONETICLASTNAMEEntity.class, SyncPhoneticLastName.class, "X-PHONETIC-LAST-NAME");
			registerEntityClass(VCardXABRELATEDNAMESEntity.class, SyncRelation.class, "X-ABRELATEDNAMES");

		}
		sEntitiesLoaded = true;
	}

	/**
	 * Maps {@link SyncEntity} classes to the respective {@link VCardEntity} classes.
	 */
	private static final Map<Class<? extends SyncEntity>, Class<? extends VCardEntity>> sSyncClassMap = new HashMap<Class<? extends SyncEntity>, Class<? extends VCardEntity>>();

	/**
	 * Maps vCard property names to Sets of the respective {@link VCardEntity} classes
	 */
	private static final Map<String, Set<Class<? extends VCardEntity>>> sPropertyMap = new HashMap<String, Set<Class<? extends VCardEntity>>>();

	private static boolean sEntitiesLoaded = false;

	/**
	 * Registration runs here only if Config.CONFIG_DONE is already set; otherwise sEntitiesLoaded
	 * stays false and each constructor tries again. This block must stay below the static fields:
	 * the maps have to exist before registerEntities() fills them, and the "sEntitiesLoaded =
	 * false" initializer would undo a successful registration if it ran after this block.
	 */
	static
	{
		registerEntities();
		VCard.register();
	}

}
