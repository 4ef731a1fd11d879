/*
 * Queues provider operations in order and applies them to one authority with a single applyBatch
 * call. Callers get each operation's position when they queue it and can overwrite that slot
 * later. execute empties the whole queue whether it succeeds or fails.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Collects {@link ContentProviderOperation}s for one authority and applies them in a single batch.
 * 
 */
public class BatchOperations
{
	private final ContentResolver mResolver;
	private final String mAuthority;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();


	public BatchOperations(ContentResolver resolver, String authority)
	{
		mResolver = resolver;
		mAuthority = authority;
	}


	/**
	 * Queue an operation.
	 * 
	 * @return the index of the operation in this batch, for back references.
	 */
	public int add(ContentProviderOperation operation)
	{
		mOperations.add(operation);
		// The index is the operation's position in the list, which is what a back reference in a
		// later operation of the same batch names.
		return mOperations.size() - 1;
	}


	/**
	 * Replace the operation at the given index, e.g. after more values have been added to its builder.
	 */
	public void set(int index, ContentProviderOperation operation)
	{
		// Overwriting keeps the position, so back references already made to it stay valid.
		mOperations.set(index, operation);
	}


	public int size()
	{
		return mOperations.size();
	}


	/**
	 * Apply all queued operations and empty the batch.
	 * 
	 * @throws IllegalStateException
	 *             if the provider refused the batch.
	 */
	public void execute()
	{
		// An empty queue skips the provider call.
		if (mOperations.size() == 0)
		{
			return;
		}
		try
		{
			mResolver.applyBatch(mAuthority, mOperations);
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException("could not apply batch", e);
		}
		catch (OperationApplicationException e)
		{
			throw new IllegalStateException("could not apply batch", e);
		}
		finally
		{
			// Clearing in finally drops the queued operations even when the batch fails, so the
			// next batch starts again at index 0 and indexes handed out earlier no longer point
			// anywhere.
			mOperations.clear();
		}
	}
}
