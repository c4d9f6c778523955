/*
 * Abstract binder stub for package-stats observer callbacks, completed by subclasses.
 */
package com.telvevex.supercanteen.module.apps;

import android.content.pm.IPackageStatsObserver;

public abstract class PkgSizeObserver extends IPackageStatsObserver.Stub {}
