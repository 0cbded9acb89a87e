package com.privirex.bizcloud.helper;

import androidx.core.content.FileProvider;

/**
 * A subclass of {@code FileProvider}.
 */
public class GenericFileProvider extends FileProvider {
}
