/*
 * Stand-in for the APK expansion zip library's ZipResourceFile, which no registry here serves.
 * Written from MainActivity's calls only: open an archive by its path and list its entries, each
 * entry naming in mZipFileName the archive file it lies in.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mZipFileName;

        ZipEntryRO(String zipFileName) {
            mZipFileName = zipFileName;
        }
    }

    private final ArrayList<ZipEntryRO> mEntries = new ArrayList<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                entries.nextElement();
                mEntries.add(new ZipEntryRO(zipFileName));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.toArray(new ZipEntryRO[0]);
    }
}
