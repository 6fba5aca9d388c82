package com.fenrelia.ermsmessenger.utility;

import timber.log.Timber;

/**
 * The Timber tree the screens plant: logs to Logcat, tagged with the calling class.
 */
public class TimberDebugger extends Timber.DebugTree {
}
