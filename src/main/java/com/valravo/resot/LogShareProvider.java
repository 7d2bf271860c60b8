/*
 * Serves diagnostics files from LogShare.directory to other apps through content URIs whose single
 * path segment LogShare.exportName accepts. Each entry point that reads goes through file, which
 * maps the URI to a regular file or throws FileNotFoundException. query reports the file's name
 * and size, openFile hands out a read-only descriptor, and the three write operations always
 * throw.
 */
package com.valravo.resot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Exposes diagnostics archives only under an accepted export filename and
 * only as read-only bytes.
 */
public final class LogShareProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Exactly one path segment is allowed, so a URI with nested segments such as a/b is
        // rejected before any file is touched.
        if (uri.getPathSegments().size() != 1 || !LogShare.exportName(uri.getLastPathSegment())) {
            throw new FileNotFoundException("Unknown diagnostics URI");
        }
        File directory = LogShare.directory(getContext());
        File value = new File(directory, uri.getLastPathSegment());
        try {
            // Comparing canonical paths rejects a name that resolves outside the directory, for
            // example through a symbolic link, and isFile rejects an archive that was deleted or a
            // directory.
            if (!value.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                    || !value.isFile()) {
                throw new FileNotFoundException("Diagnostics have expired");
            }
            return value;
        } catch (IOException failure) {
            throw new FileNotFoundException(failure.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String order) {
        try {
            File value = file(uri);
            // A null projection means the default display-name and size columns; any other
            // requested column stays null in the row, so a projection of DISPLAY_NAME plus another
            // column yields the name and null.
            String[] columns = projection == null
                    ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = value.getName();
                else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = value.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException failure) {
            // An unknown or expired URI gives a null cursor rather than an exception.
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode r is accepted; rw, w or wa fail before the file is resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read only");
    }
}
