/*
 * Wraps one ContentLine: the name, group and text form come straight from it, and write hands the
 * unfolded text to a FoldingLineWriter for folding.
 */
package org.dmfs.mimedir;

import java.io.IOException;

/**
 * An entity (property) of a MIME-DIR {@link Profile}, backed by a {@link ContentLine}. Used as is for properties a profile does not know.
 */
public class MimeDirEntity
{
	/**
	 * Protected so that subclasses can read or replace the line.
	 */
	protected ContentLine mContentLine;


	public MimeDirEntity(ContentLine contentLine)
	{
		mContentLine = contentLine;
	}


	public String getPropertyName()
	{
		return mContentLine.getName();
	}


	public String getGroupName()
	{
		return mContentLine.getGroup();
	}


	@Override
	public String toString()
	{
		return mContentLine.toString();
	}


	public void write(FoldingLineWriter writer) throws IOException
	{
		writer.writeLine(toString());
	}
}
