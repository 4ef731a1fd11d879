package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.mimedir.exceptions.InvalidComponentException;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.utils.Flags;

/**
 * Holds the entities (properties) and nested components of one MIME-DIR object. Each entity is
 * kept in a list that fixes output order and is also indexed by name and by class. Each component
 * is kept in a list and indexed by class.
 */
public abstract class Profile
{
	private final static String TAG = "org.dmfs.mimedir.Profile";


	/**
	 * Registers a MIME-DIR entity for a certain property name;
	 * 
	 * @param pEntityClass
	 *            The class to instantiate when a certain entity is needed
	 * @param pPropertyName
	 *            The name of the property
	 */
	public static void register(Class<? extends MimeDirEntity> pEntityClass, String pPropertyName)
	{
		// The registry is static and shared by every profile. Registering the same name again
		// replaces the earlier class. Names are stored exactly as given.
		sEntityClassMap.put(pPropertyName, pEntityClass);
	}

	/**
	 * A map that stores all types of entities we can handle. The key is the name of the entity type, the value is the corresponding Class object.
	 */
	private final static Map<String, Class<? extends MimeDirEntity>> sEntityClassMap = new HashMap<String, Class<? extends MimeDirEntity>>();

	/* #### non-static #### */

	protected final ArrayList<MimeDirEntity> mEntities = new ArrayList<MimeDirEntity>();

	/**
	 * Keys are upper-cased property names. Each list is in the order addEntity was called.
	 */
	protected final Map<String, List<MimeDirEntity>> mEntityNameMap = new HashMap<String, List<MimeDirEntity>>();

	/**
	 * Keyed by the entity's exact runtime class. Subclasses get their own key.
	 */
	protected final Map<Class<? extends MimeDirEntity>, Set<MimeDirEntity>> mEntityClassMap = new HashMap<Class<? extends MimeDirEntity>, Set<MimeDirEntity>>();

	protected final ArrayList<Profile> mComponents = new ArrayList<Profile>();

	protected final Map<String, Set<Profile>> mComponentNameMap = new HashMap<String, Set<Profile>>();

	protected final Map<Class<? extends Profile>, Set<Profile>> mComponentClassMap = new HashMap<Class<? extends Profile>, Set<Profile>>();

	/**
	 * Flag bits passed on to ContentLine and to nested profiles. Bit 16 makes unknown property
	 * names produce a generic entity instead of an error.
	 */
	protected final int mMode;


	public Profile(int pMode)
	{
		mMode = pMode;
	}


	public Profile(UnfoldingLineReader pReader, int pMode) throws IOException, InvalidFormatException
	{
		mMode = pMode;
		readFromReader(pReader);
	}


	/**
	 * Reads the entities and components from the given reader. After this call returns the reader represents the END of the given component.
	 * 
	 * @param pReader
	 *            The {@link UnfoldingLineReader} that supplies the data.
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	protected void readFromReader(UnfoldingLineReader pReader) throws IOException, InvalidFormatException
	{
		// Reading stops at this component's END line or when the reader returns null. End of input
		// is not treated as an error.
		for (String line = pReader.readLine(); line != null; line = pReader.readLine())
		{
			ContentLine contentLine = null;

			try
			{
				contentLine = new ContentLine(line, mMode);
			}
			catch (InvalidFormatException e)
			{
				// format error detected
				Log.v(TAG, "skipping invalid content line: \"" + line + "\" " + e.getMessage());
				// A line that does not parse is logged and dropped, and reading goes on with the
				// next line.
				continue;
			}

			// Names are compared case-insensitively through toUpperCase, so "end" and "End" also
			// close the component.
			if ("END".equals(contentLine.getName().toUpperCase()))
			{
				// done
				break;
			}
			else if ("BEGIN".equals(contentLine.getName().toUpperCase()))
			{

				try
				{
					// The factory gets the same reader, so lines it consumes for the nested
					// component are not seen again by this loop.
					Profile profile = ProfileFactory.getProfileInstance(contentLine, pReader, mMode);
					addComponent(profile);
				}
				catch (InstantiationException e)
				{
					// A component that cannot be built is dropped with only a stack trace, and
					// parsing continues.
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvalidComponentException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					MimeDirEntity entity = createEntity(contentLine);
					addEntity(entity);
				}
				catch (InvalidEntityException e)
				{
					// An entity rejected for this profile is dropped, and parsing continues.
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Builds the entity through the registered class's public constructor that takes a
	 * ContentLine. Every reflection failure is turned into InvalidEntityException.
	 */
	protected MimeDirEntity createEntity(ContentLine pContentLine) throws InvalidEntityException
	{
		String entityName = pContentLine.getName();

		Class<? extends MimeDirEntity> entityClass;
		try
		{
			// sanity check, entity has to be valid within this profile
			entityClass = getEntityClass(entityName);
		}
		catch (InvalidEntityException e)
		{
			// mode flag 16: fall back to a generic entity for unknown properties
			if (Flags.has(mMode, 16))
			{
				return new MimeDirEntity(pContentLine);
			}
			else
			{
				throw e;
			}
		}

		try
		{
			// getConstructor only finds a public constructor whose sole parameter is ContentLine.
			// A registered class without one always fails here.
			Constructor<?> entityConstructor = entityClass.getConstructor(new Class[] { ContentLine.class });
			return (MimeDirEntity) entityConstructor.newInstance(pContentLine);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (NoSuchMethodException e)
		{
			// most likely a setup error!
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
	}


	/**
	 * @param pName
	 * @return
	 * @throws InvalidEntityException
	 */
	protected Class<? extends MimeDirEntity> getEntityClass(String pName) throws InvalidEntityException
	{
		// The lookup uses the name exactly as it appears in the content line, unlike the
		// upper-cased keys of mEntityNameMap.
		Class<?> entityClass = sEntityClassMap.get(pName);

		// This check is what makes the unchecked cast below hold.
		if (entityClass == null || !MimeDirEntity.class.isAssignableFrom(entityClass))
		{
			throw new InvalidEntityException("\"" + pName + "\" not applicable for current profile");
		}

		return (Class<? extends MimeDirEntity>) entityClass;
	}


	/**
	 * A null entity is ignored. The list and both maps must change together, and removeEntity
	 * undoes each of the three steps.
	 */
	public void addEntity(MimeDirEntity pEntity)
	{
		if (pEntity != null)
		{
			// get the uppercase name of the entity
			String name = pEntity.getPropertyName().toUpperCase();

			// add the entity to the entity-list
			mEntities.add(pEntity);

			// save the entity in the name-map
			List<MimeDirEntity> entries = mEntityNameMap.get(name);
			if (entries == null)
			{
				entries = new ArrayList<MimeDirEntity>();
				mEntityNameMap.put(name, entries);
			}
			// Keeping insertion order lets getFirstEntity return the entity added earliest under
			// this name.
			entries.add(pEntity);

			// save the entity in the class-map
			Set<MimeDirEntity> classEntries = mEntityClassMap.get(pEntity.getClass());
			if (classEntries == null)
			{
				classEntries = new HashSet<MimeDirEntity>();
				mEntityClassMap.put(pEntity.getClass(), classEntries);
			}
			// This is a set, so an entity equal to one already present is stored once here even
			// though the lists hold it twice.
			classEntries.add(pEntity);
		}
	}


	/**
	 * Appends the component, so it is written after those already present, and indexes it by
	 * runtime class.
	 */
	public void addComponent(Profile pComponent) throws InvalidComponentException
	{
		if (pComponent != null)
		{
			mComponents.add(pComponent);

			Set<Profile> classEntries = mComponentClassMap.get(pComponent.getClass());
			if (classEntries == null)
			{
				classEntries = new HashSet<Profile>();
				mComponentClassMap.put(pComponent.getClass(), classEntries);
			}
			classEntries.add(pComponent);
		}
	}


	public void insertComponent(Profile pComponent) throws InvalidComponentException
	{
		if (pComponent != null)
		{
			// Index 0 makes this component the first one written.
			mComponents.add(0, pComponent);

			Set<Profile> classEntries = mComponentClassMap.get(pComponent.getClass());
			if (classEntries == null)
			{
				classEntries = new HashSet<Profile>();
				mComponentClassMap.put(pComponent.getClass(), classEntries);
			}
			classEntries.add(pComponent);
		}
	}


	@SuppressWarnings("unchecked")
	public Set<Profile> getComponents(Class<? extends Profile> pComponentClass)
	{
		// Returns null when no component of exactly this class was added. Subclasses are not
		// matched.
		return mComponentClassMap.get(pComponentClass);
	}


	/**
	 * Each list removal drops only the first equal occurrence. The name key must be upper-cased
	 * the same way addEntity does it.
	 */
	public void removeEntity(MimeDirEntity pEntity)
	{
		if (pEntity != null)
		{
			// get the uppercase name of the entity
			String name = pEntity.getPropertyName().toUpperCase();

			// remove the entity from the entity-list
			mEntities.remove(pEntity);

			// remove the entity in the name-map
			List<MimeDirEntity> entries = mEntityNameMap.get(name);
			if (entries != null)
			{
				entries.remove(pEntity);
			}

			// remove the entity in the class-map
			Set<MimeDirEntity> classEntries = mEntityClassMap.get(pEntity.getClass());
			if (classEntries != null)
			{
				classEntries.remove(pEntity);
			}
		}
	}


	public void removeComponent(Profile pProfile)
	{
		if (pProfile != null)
		{
			// first remove the profile from the component-list
			mComponents.remove(pProfile);

			// also remove the profile in the class-map
			Set<Profile> profiles = mComponentClassMap.get(pProfile.getClass());
			if (profiles != null)
			{
				profiles.remove(pProfile);
			}
		}
	}


	public ArrayList<MimeDirEntity> getEntities()
	{
		return mEntities;
	}


	/**
	 * The map keys are upper-case, so the name must be too. Returns the stored list itself, so
	 * changes to it change this profile. A fresh empty list is returned when nothing matches.
	 */
	public List<MimeDirEntity> getEntities(String pName)
	{
		List<MimeDirEntity> result = mEntityNameMap.get(pName);
		if (result == null)
		{
			return new ArrayList<MimeDirEntity>();
		}
		else
		{
			return result;
		}
	}


	/**
	 * Expects an upper-case name. Returns null when no entity has that name.
	 */
	public MimeDirEntity getFirstEntity(String pPropertyName)
	{
		List<MimeDirEntity> result = mEntityNameMap.get(pPropertyName);

		return result == null || result.size() == 0 ? null : result.get(0);
	}


	/**
	 * Copying into a set also collapses duplicate entries before removal.
	 */
	public void removeEntities(String pPropertyName)
	{
		// clone before iterating to avoid concurrent modification
		Set<MimeDirEntity> entities = new HashSet<MimeDirEntity>(getEntities(pPropertyName));

		// delete all entities with the given name
		for (MimeDirEntity entity : entities)
		{
			removeEntity(entity);
		}
	}


	/**
	 * Old entities go first, so the new one is the only one left under its name and sits at the
	 * end of the entity list.
	 */
	public void replaceEntities(MimeDirEntity pEntity)
	{
		removeEntities(pEntity.getPropertyName());
		addEntity(pEntity);
	}


	/**
	 * Appends to the caller's list: every own entity first, each folded at width 76, then each
	 * component's lines in turn.
	 */
	public ArrayList<String> toStringArrayList(ArrayList<String> pOutputList)
	{
		Iterator<MimeDirEntity> entityIterator = mEntities.iterator();
		while (entityIterator.hasNext())
		{
			MimeDirEntity entity = entityIterator.next();
			pOutputList.add(ContentLine.foldLine(entity.toString(), 76));
		}

		Iterator<Profile> componentIterator = mComponents.iterator();
		while (componentIterator.hasNext())
		{
			Profile component = componentIterator.next();
			component.toStringArrayList(pOutputList);
		}

		return pOutputList;
	}


	public void write(OutputStream pOutputStream) throws IOException
	{
		FoldingLineWriter writer = new FoldingLineWriter(pOutputStream, 77);
		write(writer);
	}


	/**
	 * Same order as toStringArrayList: all own entities before any component.
	 */
	protected void write(FoldingLineWriter pWriter) throws IOException
	{
		Iterator<MimeDirEntity> entityIterator = mEntities.iterator();
		while (entityIterator.hasNext())
		{
			MimeDirEntity entity = entityIterator.next();
			entity.write(pWriter);
		}

		Iterator<Profile> componentIterator = mComponents.iterator();
		while (componentIterator.hasNext())
		{
			Profile component = componentIterator.next();
			component.write(pWriter);
		}
	}


	@Override
	public String toString()
	{
		ArrayList<String> stringList = new ArrayList<String>();
		toStringArrayList(stringList);
		// make sure there's a line-break at the end
		stringList.add("");
		// The empty last element makes the text end with CRLF. For example, ["A","B",""] becomes
		// "A\r\nB\r\n".
		return TextUtils.join("\r\n", stringList);
	}


	/**
	 * Check whether this profile accepts the given component.
	 * 
	 * @param pMode
	 *            The ability flags.
	 * @param pComponent
	 *            the component this profile wants to check.
	 * @return <code>true</code> if that profile is ok with accepting that component(s), <code>false</code> otherwise.
	 */
	protected abstract boolean checkConstraints(int pMode, MimeDirEntity pComponent);


	/**
	 * @return the content type of this {@link Profile}.
	 */
	public abstract String getContentType();
}
