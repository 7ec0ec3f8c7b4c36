/*
 * Abstract content provider base that keeps one Boolean transaction flag for each thread.
 */
package com.mivorio.dev5592.app130677;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
