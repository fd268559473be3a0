/*
 * FileProvider subclass that lets viewer apps open downloaded files through content URIs.
 */
package com.lannevik.cordova.filehandler;

import androidx.core.content.FileProvider;

public class FileOpenProvider extends FileProvider {}
