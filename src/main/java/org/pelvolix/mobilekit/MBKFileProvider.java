package org.pelvolix.mobilekit;

import android.support.v4.content.FileProvider;

/**
 * The file provider that getFileURI names; the manifest registers it under the package name +
 * ".org.pelvolix.mobilekit.provider".
 */
public class MBKFileProvider extends FileProvider {
}
