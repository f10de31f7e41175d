/*
 * Abstract content provider that keeps one Boolean flag per thread through a ThreadLocal.
 */
package com.mivorio.dev137436.app231334;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
