/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package com.fenvetor.maryland;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
