/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.mivorio.dev236075.app222733;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

	private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();

}
