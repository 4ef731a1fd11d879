/*
 * Maps one vCard ADR line, plus an optional X-ABLABEL line in the same group, to a postal address
 * sync entity. Reading fills the seven address parts and the type and keeps the entry. setLabel
 * may later refine the type from the label line. When the entity was changed or removed, commit
 * removes the kept lines and writes fresh ones. The address parts form the source key, so a
 * changed address pairs as a different entity, while type and label only decide isInSync.
 */
package org.dmfs.vcardadapter.entity;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.ADR;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Handles Postal addresses in vCard format
 */
public class VCardADREntity extends VCardEntity implements SyncPostal
{
	/**
	 * The name of this entity in a vCard
	 */
	public final static String VCARD_PROPERTY = "ADR";

	/**
	 * The vCard entry this entity was read from or last written to
	 */
	private StructuredTextEntity mSourceEntry = null;

	/**
	 * The X-ABLABEL entry of the same group, if any
	 */
	private TextEntity mLabelEntry = null;

	/**
	 * No initializers: copyFrom fills these during the super constructor, and initializers would run afterwards.
	 */
	private String mPOBox;
	private String mNeighborhood;
	private String mStreet;
	private String mCity;
	private String mRegion;
	private String mPostcode;
	private String mCountry;
	/**
	 * A StructuredPostal TYPE_* value, taken from the entry's TYPE parameters or from the label.
	 */
	private int mType;
	/**
	 * setLabel fills this only for TYPE_CUSTOM; otherwise it is null unless copied from another
	 * entity.
	 */
	private String mLabel;


	/**
	 * Read the entity from a vCard entry; an entry without a value is refused.
	 */
	public VCardADREntity(MimeDirEntity entry) throws Exception
	{
		super();
		// Only the property name is checked. An ADR entry that is not a StructuredTextEntity fails
		// at the cast with a ClassCastException.
		if (!"ADR".equals(entry.getPropertyName()))
		{
			throw new IOException("can not load ADR from '" + entry.toString() + "'");
		}
		StructuredTextEntity structuredEntry = (StructuredTextEntity) entry;
		mPOBox = structuredEntry.getData(ADR.POBOX);
		mNeighborhood = structuredEntry.getData(ADR.EXTADDR);
		mStreet = structuredEntry.getData(ADR.STREET);
		mCity = structuredEntry.getData(ADR.CITY);
		mRegion = structuredEntry.getData(ADR.REGION);
		mPostcode = structuredEntry.getData(ADR.ZIP);
		mCountry = structuredEntry.getData(ADR.COUNTRY);
		// missing parts are null, as in the contacts provider
		mPOBox = TextUtils.isEmpty(mPOBox) ? null : mPOBox;
		mNeighborhood = TextUtils.isEmpty(mNeighborhood) ? null : mNeighborhood;
		mStreet = TextUtils.isEmpty(mStreet) ? null : mStreet;
		mCity = TextUtils.isEmpty(mCity) ? null : mCity;
		mRegion = TextUtils.isEmpty(mRegion) ? null : mRegion;
		mPostcode = TextUtils.isEmpty(mPostcode) ? null : mPostcode;
		mCountry = TextUtils.isEmpty(mCountry) ? null : mCountry;
		mType = structuredEntry.getType();
		// This runs after blanking, so an entry whose seven parts are all empty, such as
		// ADR:;;;;;;, is refused.
		if (TextUtils.isEmpty(mPOBox) && TextUtils.isEmpty(mNeighborhood) && TextUtils.isEmpty(mStreet) && TextUtils.isEmpty(mCity) && TextUtils.isEmpty(mRegion) && TextUtils.isEmpty(mPostcode) && TextUtils.isEmpty(mCountry))
		{
			throw new IOException("empty ADR");
		}
		// The entry is kept only once all checks pass, so commit later removes exactly this line.
		mSourceEntry = structuredEntry;
	}


	public VCardADREntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return (SyncPostal.class.isInstance(syncEntity));
	}


	/**
	 * An Apple label of the entry's group gives the type, or a custom type with this label.
	 */
	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		// Kept so that commit removes the label line together with the address. The modified flag
		// is not set, so reading a label alone writes nothing.
		mLabelEntry = labelEntity;
		String label = ADR.getCustomLabel(labelEntity.getData());
		mType = ADR.mapLabelToType(label);
		mLabel = mType == StructuredPostal.TYPE_CUSTOM ? label : null;
	}


	@Override
	public boolean commit(VCard vcard) throws Exception
	{
		if (mModified || mRemoved)
		{
			// The old lines are removed first so the vCard never holds both the old and the new
			// address.
			if (mSourceEntry != null)
			{
				vcard.removeEntity(mSourceEntry);
				mSourceEntry = null;
			}
			if (mLabelEntry != null)
			{
				vcard.removeEntity(mLabelEntry);
				mLabelEntry = null;
			}
			if (!mRemoved)
			{
				String label = ADR.getLabelFromType(mType, mLabel);
				// Without a label the ADR line gets no group. With one, ADR and X-ABLABEL share a
				// free group, which ties the label to this address.
				String group = label == null ? "" : VCardLabels.freeGroup(vcard);
				String[] parts = new String[7];
				// Missing parts become empty strings so all seven positions of the structured
				// value are present.
				parts[ADR.POBOX] = mPOBox == null ? "" : mPOBox;
				parts[ADR.EXTADDR] = mNeighborhood == null ? "" : mNeighborhood;
				parts[ADR.STREET] = mStreet == null ? "" : mStreet;
				parts[ADR.CITY] = mCity == null ? "" : mCity;
				parts[ADR.REGION] = mRegion == null ? "" : mRegion;
				parts[ADR.ZIP] = mPostcode == null ? "" : mPostcode;
				parts[ADR.COUNTRY] = mCountry == null ? "" : mCountry;
				mSourceEntry = (StructuredTextEntity) VCard.createEntity(group, VCARD_PROPERTY, parts);
				mSourceEntry.setType(mType);
				vcard.addEntity(mSourceEntry);
				if (label != null)
				{
					mLabelEntry = (TextEntity) VCard.createEntity(group, "X-ABLABEL", label);
					vcard.addEntity(mLabelEntry);
				}
			}
			// Both flags are cleared so a second commit without changes returns false.
			mRemoved = false;
			mModified = false;
			return true;
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity sourceEntity) throws Exception
	{
		// Values are taken as given; unlike reading, empty strings are not turned into null.
		SyncPostal other = (SyncPostal) sourceEntity;
		mPOBox = other.getPOBox();
		mNeighborhood = other.getNeighborhood();
		mStreet = other.getStreet();
		mCity = other.getCity();
		mRegion = other.getRegion();
		mPostcode = other.getPostcode();
		mCountry = other.getCountry();
		mType = other.getType();
		mLabel = other.getLabel();
		mModified = true;
	}


	/**
	 * The value is part of the source, so a changed value is another entity.
	 */
	@Override
	public String getSource()
	{
		// Null parts are appended as the text null, so an address with only a city of Berlin ends
		// in null:null:null:Berlin:null:null:null. An empty string in place of null gives a
		// different source.
		return "org.dmfs.sync.entities.contacts.SyncPostal:" + mPOBox + ":" + mNeighborhood + ":" + mStreet + ":" + mCity + ":" + mRegion + ":" + mPostcode + ":" + mCountry;
	}


	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return (isCompatible(syncEntity) && (getSource().equals(syncEntity.getSource())));
	}


	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// A changed type or label keeps the pairing but makes the entity out of sync.
		// TextUtils.equals treats two null labels as equal.
		return sourceEquals(syncEntity)
			&& mType == ((SyncPostal) syncEntity).getType()
			&& TextUtils.equals(mLabel, ((SyncPostal) syncEntity).getLabel());
	}


	@Override
	public String getPOBox()
	{
		return mPOBox;
	}


	@Override
	public String getNeighborhood()
	{
		return mNeighborhood;
	}


	@Override
	public String getStreet()
	{
		return mStreet;
	}


	@Override
	public String getCity()
	{
		return mCity;
	}


	@Override
	public String getRegion()
	{
		return mRegion;
	}


	@Override
	public String getPostcode()
	{
		return mPostcode;
	}


	@Override
	public String getCountry()
	{
		return mCountry;
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getLabel()
	{
		return mLabel;
	}
}
