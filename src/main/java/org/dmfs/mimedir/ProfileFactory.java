/*
 * Turns the next BEGIN line of a reader into a Profile by looking the component name up in a
 * static registry and calling the registered class's (UnfoldingLineReader, Integer) constructor
 * through reflection; that constructor then reads the rest of the component from the same reader.
 * registerProfile has to be called before reading, otherwise every component counts as unknown. An
 * unknown component is read past up to its matching END line before the error is raised, so the
 * reader is left at the next component. All state is static.
 */
package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.exceptions.InvalidComponentException;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Creates {@link Profile}s for the components (<code>BEGIN:name ... END:name</code>) read from an {@link UnfoldingLineReader}. Each profile class is
 * registered for a component name and needs a public constructor taking an {@link UnfoldingLineReader} and an {@link Integer} mode.
 */
public class ProfileFactory
{
	/**
	 * Shared by all callers; keys are upper case so lookups ignore case.
	 */
	private final static Map<String, Class<? extends Profile>> sProfileMap = new HashMap<String, Class<? extends Profile>>();


	/**
	 * Register a profile class for a component name.
	 */
	public static void registerProfile(String name, Class<? extends Profile> profileClass)
	{
		sProfileMap.put(name.toUpperCase(), profileClass);
	}


	/**
	 * Read the next component from the reader.
	 * 
	 * @return the {@link Profile} or <code>null</code> if the reader is at its end.
	 * @throws InvalidFormatException
	 *             if the first line is not a valid BEGIN line.
	 * @throws InstantiationException
	 *             if no profile is registered for the component or it can not be created.
	 */
	public static Profile getProfileInstance(UnfoldingLineReader reader, int mode) throws IOException, InvalidFormatException, InstantiationException
	{
		String line = reader.readLine();
		if (line == null)
		{
			return null;
		}
		try
		{
			// Reflection access errors and unknown-component errors are folded into
			// InstantiationException, with the original error kept as the cause.
			return getProfileInstance(new ContentLine(line, mode), reader, mode);
		}
		catch (IllegalAccessException e)
		{
			throw (InstantiationException) new InstantiationException(e.getMessage()).initCause(e);
		}
		catch (InvalidComponentException e)
		{
			throw (InstantiationException) new InstantiationException(e.getMessage()).initCause(e);
		}
	}


	/**
	 * Read the component started by the given BEGIN line. An unknown component is skipped up to its END line before {@link InvalidComponentException} is
	 * thrown.
	 */
	public static Profile getProfileInstance(ContentLine begin, UnfoldingLineReader reader, int mode) throws InstantiationException, IllegalAccessException,
		InvalidComponentException, IOException, InvalidFormatException
	{
		if (!"BEGIN".equalsIgnoreCase(begin.getName()))
		{
			throw new InvalidFormatException("expected BEGIN, found \"" + begin.getName() + "\"");
		}

		String name;
		try
		{
			// getTextValue decodes an encoded BEGIN value, and trimming lets a value with
			// surrounding spaces still match.
			name = begin.getTextValue().trim();
		}
		catch (UnknownEncodingException e)
		{
			throw new InvalidFormatException("invalid BEGIN line: " + e.getMessage());
		}
		catch (InvalidEncodingException e)
		{
			throw new InvalidFormatException("invalid BEGIN line: " + e.getMessage());
		}

		Class<? extends Profile> profileClass = sProfileMap.get(name.toUpperCase());
		if (profileClass == null)
		{
			// Skipping first lets a caller catch the error and go on reading the next component.
			skipComponent(name, reader);
			throw new InvalidComponentException("unknown component \"" + name + "\"");
		}

		try
		{
			// The constructor must take Integer, not int; the int mode is autoboxed when it is
			// passed.
			Constructor<? extends Profile> constructor = profileClass.getConstructor(UnfoldingLineReader.class, Integer.class);
			return constructor.newInstance(reader, mode);
		}
		catch (NoSuchMethodException e)
		{
			throw (InstantiationException) new InstantiationException("no constructor for \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			// I/O and format errors from the profile constructor are rethrown unwrapped, so
			// callers see the same exception types as for a bad BEGIN line; any other cause
			// becomes InstantiationException.
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			if (cause instanceof InvalidFormatException)
			{
				throw (InvalidFormatException) cause;
			}
			throw (InstantiationException) new InstantiationException("could not create \"" + name + "\"").initCause(cause);
		}
	}


	/**
	 * Read up to and including the END line of the named component, skipping nested components of the same name.
	 */
	private static void skipComponent(String name, UnfoldingLineReader reader) throws IOException
	{
		String begin = "BEGIN:" + name.toUpperCase();
		String end = "END:" + name.toUpperCase();
		// Starts at 1 because the BEGIN line has already been read. Example: BEGIN:X, BEGIN:X,
		// END:X, END:X raises the depth to 2 and returns after the second END.
		int depth = 1;
		String line;
		while (depth > 0 && (line = reader.readLine()) != null)
		{
			// Whole lines are compared after trimming and upper-casing, so only plain BEGIN:name
			// and END:name lines count; the end of the stream ends the skip without an error.
			String upper = line.trim().toUpperCase();
			if (upper.equals(begin))
			{
				depth++;
			}
			else if (upper.equals(end))
			{
				depth--;
			}
		}
	}


	/**
	 * No instances; everything is static.
	 */
	private ProfileFactory()
	{
	}
}
