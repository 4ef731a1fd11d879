/*
 * Implements the vCard profile on top of the generic Profile parser and writer. A static table,
 * filled once at class load, maps each supported property name to its entity class and an optional
 * type mapper. Both createEntity methods look up that table and build the entity by reflection:
 * the instance one from a parsed ContentLine, the static one from a group, a name and a value. A
 * card built from scratch starts with VERSION 3.0 and PRODID. write first calls fix to add any
 * missing VERSION, PRODID, FN or N, then wraps the base output in BEGIN:VCARD and END:VCARD.
 */
package org.dmfs.mimedir.vcard;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.FoldingLineWriter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.exceptions.InvalidComponentException;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.utils.Flags;

/**
 * Profile subclass for vCards; call register() so ProfileFactory knows it. The entity table is
 * static, so every instance shares it.
 */
public class VCard extends Profile
{
	/**
	 * Key passed to ProfileFactory.registerProfile in register().
	 */
	public final static String MIME_PROFILE = "VCARD";

	/**
	 * Returned unchanged by getContentType().
	 */
	public final static String CONTENT_TYPE = "text/vcard; charset=utf-8";

	/**
	 * Default PRODID value, added by the constructor and by fix when absent.
	 */
	public final static String PRODID = "-//dmfs.org//mimedir.vcard//EN";

	/**
	 * Parameter names; PARAM_TYPE is the one VCardEntity reads and replaces for typed values.
	 */
	public final static String PARAM_VALUE = "VALUE";
	public final static String PARAM_TYPE = "TYPE";
	public final static String PARAM_LANGUAGE = "LANGUAGE";
	public final static String PARAM_VERSION = "VERSION";
	public final static String PARAM_CHARSET = "CHARSET";
	public final static String PARAM_ENCODING = "ENCODING";

	/**
	 * Property names; only those passed to register in the static block resolve through
	 * getEntityDescription. NAME, PROFILE, SOURCE, CLASS, SORT-STRING, LABEL, MAILER, TZ, GEO,
	 * AGENT, SOUND and KEY are not registered, so they parse only when mode flag 16 is set.
	 */
	public final static String TYPE_VERSION = "VERSION";
	public final static String TYPE_PRODID = "PRODID";
	public final static String TYPE_NAME = "NAME";
	public final static String TYPE_PROFILE = "PROFILE";
	public final static String TYPE_SOURCE = "SOURCE";
	public final static String TYPE_NICKNAME = "NICKNAME";
	public final static String TYPE_CLASS = "CLASS";
	public final static String TYPE_SORT_STRING = "SORT-STRING";

	public final static String TYPE_N = "N";
	public final static String TYPE_FN = "FN";
	public final static String TYPE_PHOTO = "PHOTO";
	public final static String TYPE_BDAY = "BDAY";
	public final static String TYPE_ADR = "ADR";
	public final static String TYPE_LABEL = "LABEL";
	public final static String TYPE_TEL = "TEL";
	public final static String TYPE_EMAIL = "EMAIL";
	public final static String TYPE_MAILER = "MAILER";
	public final static String TYPE_TZ = "TZ";
	public final static String TYPE_GEO = "GEO";
	public final static String TYPE_TITLE = "TITLE";
	public final static String TYPE_ROLE = "ROLE";
	public final static String TYPE_AGENT = "AGENT";
	public final static String TYPE_ORG = "ORG";
	public final static String TYPE_NOTE = "NOTE";
	public final static String TYPE_REV = "REV";
	public final static String TYPE_SOUND = "SOUND";
	public final static String TYPE_UID = "UID";
	public final static String TYPE_URL = "URL";
	public final static String TYPE_KEY = "KEY";
	public final static String TYPE_CATEGORIES = "CATEGORIES";
	public final static String TYPE_X_PREFIX = "X-";

	public final static String TYPE_X_SKYPE = "X-SKYPE";
	public final static String TYPE_X_SKYPE_USERNAME = "X-SKYPE-USERNAME";

	public static final String TYPE_X_MS_TEL = "X-MS-TEL";

	public final static String TYPE_X_AIM = "X-AIM";
	public final static String TYPE_X_JABBER = "X-JABBER";
	public final static String TYPE_X_ICQ = "X-ICQ";
	public final static String TYPE_X_MSN = "X-MSN";
	public final static String TYPE_IMPP = "IMPP";
	public final static String TYPE_X_ANNIVERSARY = "X-ANNIVERSARY";
	public final static String TYPE_X_PHONETIC_FIRST_NAME = "X-PHONETIC-FIRST-NAME";
	public final static String TYPE_X_PHONETIC_MIDDLE_NAME = "X-PHONETIC-MIDDLE-NAME";
	public final static String TYPE_X_PHONETIC_LAST_NAME = "X-PHONETIC-LAST-NAME";

	public final static String TYPE_X_TWITTER = "X-TWITTER";
	public final static String TYPE_X_YAHOO = "X-YAHOO";
	public final static String TYPE_X_GROUPWISE = "X-GROUPWISE";
	public final static String TYPE_X_QQ = "X-QQ";
	public final static String TYPE_X_GADUGADU = "X-GADUGADU";

	/*
	 * Apple content lines
	 */
	/**
	 * The value of this field indicates a text label for the associated pre-defined elements that cannot be represented by the pre-defined elements.
	 */
	public final static String TYPE_X_ABLABEL = "X-ABLABEL";
	/**
	 * The value of this field specifies the relationship of two people.
	 */
	public final static String TYPE_X_ABRELATEDNAMES = "X-ABRELATEDNAMES";
	/**
	 * Indicates how the name appears on-screen
	 */
	public final static String TYPE_X_ABSHOWAS = "X-ABSHOWAS";

	/**
	 * Registered below, KIND with the arguments 0, 1 and MEMBER without counts.
	 */
	public final static String TYPE_KIND = "KIND";
	public final static String TYPE_MEMBER = "MEMBER";

	/*
	 * addressbook-server
	 */
	public final static String TYPE_X_ADDRESSBOOKSERVER_KIND = "X-ADDRESSBOOKSERVER-KIND";

	public final static String TYPE_X_ADDRESSBOOKSERVER_MEMBER = "X-ADDRESSBOOKSERVER-MEMBER";

	/**
	 * Values used with PARAM_VALUE.
	 */
	public final static String VALUE_BINARY = "BINARY";
	public final static String VALUE_URI = "URI";

	// list of registered entities
	private final static Map<String, VCardEntityDescription> sEntityMap = new HashMap<String, VCardEntityDescription>();

	/**
	 * Register a new entity with the {@link VCard} class.
	 *
	 * @param entity
	 */
	public static void register(VCardEntityDescription entity)
	{
		// Keyed by the description's propertyName, so registering a second description for the
		// same name replaces the first for all VCard instances.
		sEntityMap.put(entity.propertyName, entity);
	}

	// instances of the type mappers used to register entities
	private final static ITypeMapper EMAIL_TYPE_MAPPER = new EMAIL();
	/**
	 * One shared mapper instance is reused by every property that names it, e.g. all twelve
	 * IM-style properties use IM_TYPE_MAPPER.
	 */
	private final static ITypeMapper IM_TYPE_MAPPER = new IM();
	private final static ITypeMapper TEL_TYPE_MAPPER = new TEL();
	private final static ITypeMapper URL_TYPE_MAPPER = new URL();
	private final static ITypeMapper ADR_TYPE_MAPPER = new ADR();
	private final static ITypeMapper RELATION_TYPE_MAPPER = new Relations();

	/**
	 * Runs once when the class loads, after the mapper fields above are set, so none of the
	 * mappers passed here is null. Descriptions built without a mapper leave typeMapper for
	 * VCardEntity to handle.
	 */
	static
	{
		/*
		 * here we register all supported entities
		 */
		register(new VCardEntityDescription(TextEntity.class, TYPE_EMAIL, EMAIL_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_FN, 1, 1));
		register(new VCardEntityDescription(TextEntity.class, TYPE_PRODID, 0, 1));
		register(new VCardEntityDescription(TextEntity.class, TYPE_NICKNAME));
		register(new VCardEntityDescription(TextEntity.class, TYPE_NOTE));
		register(new VCardEntityDescription(TextEntity.class, TYPE_ROLE));
		register(new VCardEntityDescription(TextEntity.class, TYPE_TEL, TEL_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_TITLE));
		register(new VCardEntityDescription(TextEntity.class, TYPE_UID));
		register(new VCardEntityDescription(TextEntity.class, TYPE_REV));
		register(new VCardEntityDescription(TextEntity.class, TYPE_URL, URL_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_VERSION, 1, 1));

		register(new VCardEntityDescription(TextEntity.class, TYPE_X_AIM, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_JABBER, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_ICQ, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_MSN, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_SKYPE, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_SKYPE_USERNAME, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_TWITTER, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_QQ, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_YAHOO, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_GROUPWISE, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_GADUGADU, IM_TYPE_MAPPER));
		register(new VCardEntityDescription(TextEntity.class, TYPE_IMPP, IM_TYPE_MAPPER));

		register(new VCardEntityDescription(TextEntity.class, TYPE_X_PHONETIC_FIRST_NAME));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_PHONETIC_MIDDLE_NAME));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_PHONETIC_LAST_NAME));

		register(new VCardEntityDescription(TextEntity.class, TYPE_KIND, 0, 1));
		register(new VCardEntityDescription(TextEntity.class, TYPE_MEMBER));

		register(new VCardEntityDescription(TextEntity.class, TYPE_X_MS_TEL));

		register(new VCardEntityDescription(TextEntity.class, TYPE_X_ABSHOWAS, 0, 1));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_ABLABEL));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_ABRELATEDNAMES, RELATION_TYPE_MAPPER));

		register(new VCardEntityDescription(TextEntity.class, TYPE_X_ADDRESSBOOKSERVER_KIND, 0, 1));
		register(new VCardEntityDescription(TextEntity.class, TYPE_X_ADDRESSBOOKSERVER_MEMBER));

		// N, ADR and ORG use StructuredTextEntity; fix creates N with a String[] value, so this
		// class needs a constructor taking String[] as its last parameter.
		register(new VCardEntityDescription(StructuredTextEntity.class, VCard.TYPE_N, 1, 1));
		register(new VCardEntityDescription(StructuredTextEntity.class, TYPE_ADR, ADR_TYPE_MAPPER));
		register(new VCardEntityDescription(StructuredTextEntity.class, TYPE_ORG));

		register(new VCardEntityDescription(TextListEntity.class, TYPE_CATEGORIES));

		register(new VCardEntityDescription(DateEntity.class, TYPE_BDAY, 0, 1));
		register(new VCardEntityDescription(DateEntity.class, TYPE_X_ANNIVERSARY, 0, 1));

		register(new VCardEntityDescription(PhotoEntity.class, TYPE_PHOTO));
	}

	/**
	 * Log tag for the warnings fix emits.
	 */
	private static final String TAG = "org.dmfs.mimedir.vcard.VCard";

	/**
	 * Held only through getEtag and setEtag; neither write nor toStringArrayList outputs it.
	 */
	private String mEtag;

	/**
	 * Must be called to register the VCARD profile.
	 */
	public static void register()
	{
		// Maps the "VCARD" profile name to this class.
		ProfileFactory.registerProfile(MIME_PROFILE, VCard.class);
	}

	/**
	 * Accepts every entity; the numeric arguments given at registration are not checked here.
	 */
	@Override
	protected boolean checkConstraints(int type, MimeDirEntity entity)
	{
		return true;
	}

	@Override
	protected MimeDirEntity createEntity(ContentLine cl) throws InvalidEntityException
	{
		// Name as parsed; the table lookup compares it exactly, so case must match the TYPE_
		// constants.
		String name = cl.getName();
		VCardEntityDescription entityDescription;
		try
		{
			// Throws for any name missing from sEntityMap.
			entityDescription = getEntityDescription(name);
		}
		catch (InvalidEntityException e)
		{
			// mode flag 16 allows unknown entities
			if (!Flags.has(mMode, 16))
			{
				throw e;
			}
			else
			{
				// return generic entity
				return new MimeDirEntity(cl);
			}
		}
		// The registered class, e.g. TextEntity for "TEL" or PhotoEntity for "PHOTO".
		Class<? extends VCardEntity> entityClass = entityDescription.genericClass;

		try
		{
			// getConstructor finds only public constructors with exactly these parameter types, so
			// each registered class needs a public (ContentLine, ITypeMapper) constructor.
			Constructor<?> c = entityClass.getConstructor(ContentLine.class, ITypeMapper.class);
			// The mapper may be null for properties registered without one; the VCardEntity
			// constructor then skips assigning vCard 2.1 style parameters.
			return (VCardEntity) c.newInstance(cl, entityDescription.typeMapper);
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
		// Reached only after a reflection failure; the caller sees just this message, as the
		// original exception is printed but not chained.
		throw new InvalidEntityException("could not instantiate \"" + name + "\"");
	}

	@Override
	protected Class<? extends VCardEntity> getEntityClass(String name) throws InvalidEntityException
	{
		// Unlike createEntity, this ignores mode flag 16 and throws for any unregistered name.
		return getEntityDescription(name).genericClass;
	}

	private final static VCardEntityDescription getEntityDescription(final String name) throws InvalidEntityException
	{
		// Exact HashMap lookup; a lower-case "tel" would not find the "TEL" entry.
		VCardEntityDescription entityDescription = sEntityMap.get(name);
		if (entityDescription == null)
		{
			throw new InvalidEntityException("\"" + name + "\" not applicable for current profile");
		}
		return entityDescription;
	}

	/**
	 * Picks the constructor from the value's runtime class, e.g. "3.0" selects (String, String,
	 * ITypeMapper, String) on TextEntity. The match is exact, so an ArrayList value would need an
	 * ArrayList parameter, not List. A null value throws NullPointerException at value.getClass(),
	 * before any catch.
	 */
	public static VCardEntity createEntity(String group, String name, Object value) throws InvalidEntityException
	{
		VCardEntityDescription entityDescription = getEntityDescription(name);
		try
		{
			Constructor<?> c = entityDescription.genericClass.getConstructor(String.class, String.class, ITypeMapper.class, value.getClass());
			return (VCardEntity) c.newInstance(group, name, entityDescription.typeMapper, value);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// initCause returns Throwable, hence the cast; the reflection error is kept as the
			// cause.
			throw (InvalidEntityException) new InvalidEntityException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (InvalidEntityException) new InvalidEntityException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (InvalidEntityException) new InvalidEntityException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (InvalidEntityException) new InvalidEntityException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (InvalidEntityException) new InvalidEntityException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw (InvalidEntityException) new InvalidEntityException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}

	/**
	 * Always throws, whatever component is given.
	 */
	public void addComponent(Profile component) throws InvalidComponentException
	{
		throw new InvalidComponentException("vcard does not allow components");
	}

	/**
	 * Create a new VCard from scratch.
	 *
	 * @param mode
	 * @throws IOException
	 * @throws InvalidFormatException
	 * @throws InvalidEntityException
	 */
	public VCard(Integer mode) throws IOException, InvalidFormatException, InvalidEntityException
	{
		// The base class is set up with the mode before any entity is added.
		super(mode);

		// add version
		addEntity(createEntity("", TYPE_VERSION, "3.0"));
		// Any failure to build VERSION or PRODID propagates as InvalidEntityException from the
		// constructor.
		addEntity(createEntity("", TYPE_PRODID, PRODID));
	}

	/**
	 * vCard constructor override.
	 *
	 * @param source
	 *            UnfoldingLineReader to read the vCard from
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	public VCard(UnfoldingLineReader source, Integer mode) throws IOException, InvalidFormatException
	{
		// Adds no defaults; missing VERSION, PRODID, FN or N are added only when write calls fix.
		super(source, mode);
	}

	/**
	 * Unlike write, this does not call fix, so a parsed card lacking FN or N is listed as is. It
	 * returns the same list it was given, to allow chaining.
	 */
	public ArrayList<String> toStringArrayList(ArrayList<String> target)
	{
		target.add("BEGIN:VCARD");
		super.toStringArrayList(target);
		target.add("END:VCARD");

		return target;
	}

	/**
	 * Mutates this card through fix before writing, so writing a card can add entities to it.
	 */
	public void write(FoldingLineWriter target) throws IOException
	{
		// fix entities
		fix();

		// The begin and end markers frame whatever the base class writes.
		target.writeLine("BEGIN:VCARD");
		super.write(target);
		target.writeLine("END:VCARD");
	}

	/**
	 * Adds placeholders for required properties; e.g. a card holding only FN gains VERSION 3.0,
	 * PRODID and an N with one empty component. All four checks share one try block, so a failure
	 * to create one entity skips the checks after it.
	 */
	public void fix()
	{
		try
		{
			// Each property is tested on its own, so an existing VERSION is never duplicated.
			if (getEntities(TYPE_VERSION).size() == 0)
			{
				Log.w(TAG, "add missing VERSION");
				addEntity(createEntity("", TYPE_VERSION, "3.0"));
			}
			if (getEntities(TYPE_PRODID).size() == 0)
			{
				Log.w(TAG, "add missing PRODID");
				addEntity(createEntity("", TYPE_PRODID, PRODID));
			}
			if (getEntities(TYPE_FN).size() == 0)
			{
				Log.w(TAG, "add missing FN");
				// An empty string satisfies the presence check without inventing a name.
				addEntity(createEntity("", TYPE_FN, ""));
			}
			if (getEntities(TYPE_N).size() == 0)
			{
				Log.w(TAG, "add missing N");
				// A one-element array gives N a single empty component through the String[]
				// constructor.
				addEntity(createEntity("", TYPE_N, new String[] { "" }));
			}
		}
		catch (InvalidEntityException e)
		{
			// Swallowed, so write still proceeds with whatever entities exist.
			e.printStackTrace();
		}
	}

	@Override
	public String getContentType()
	{
		// The same for every instance, always UTF-8.
		return CONTENT_TYPE;
	}

	public String getEtag()
	{
		// Null until setEtag is called.
		return mEtag;
	}

	public void setEtag(String etag)
	{
		mEtag = etag;
	}
}
