/*
 * Abstract content provider base that keeps a per-thread in-transaction flag.
 */
package com.mivorio.dev453956.app932755;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
