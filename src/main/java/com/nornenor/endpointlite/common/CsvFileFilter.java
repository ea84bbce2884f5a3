/*
 * Adapts FileHelper.isCsvFile to FileFilter so listFiles keeps only files ending in a lowercase
 * csv extension.
 */
package com.nornenor.endpointlite.common;

import java.io.File;
import java.io.FileFilter;

public final class CsvFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return FileHelper.isCsvFile(pathname);
    }
}
