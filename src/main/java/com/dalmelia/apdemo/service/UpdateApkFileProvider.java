/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.dalmelia.apdemo.service;

import android.support.v4.content.FileProvider;

public class UpdateApkFileProvider extends FileProvider {
}
