/*
 * Parses the remote table of contents in the entity bytes and loads the local copy from disk into
 * a map keyed by file name. It then walks the remote entries in priority order: each unchanged
 * entry is reported as validated, and each changed one is routed to nested-TOC patching,
 * fingerprint patching or a plain fetch through the delegate. run() fixes the order: load local,
 * parse remote, sort, process, with a cancel check between each step. When processing finishes,
 * the TOC itself is reported as updated and its raw remote text is passed to saveNestedToc.
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.TOCEntry;
import com.meldelix.sdk.patch.model.TableOfContents;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * A class that parses a table of contents and schedules its entries for patching.
 */
public class TocTask extends BaseTask {

    /**
     * Local entries keyed by file name; when a name repeats, the later line wins.
     */
    private final HashMap<String, TOCEntry> mOldEntriesHashMap;
    private final TableOfContents mToc;
    private final String mData;
    /**
     * When true, plain files are fetched from the base URL plus their md5 and extension instead of
     * their server path.
     */
    private boolean mIsFetchingHashedFiles = false;

    public TocTask(byte[] entityData,
                   PatcherFile patchFile,
                   FileAccess fileAccessManager,
                   PatcherDelegate delegate,
                   boolean isFetchingHashedFiles) {
        super(entityData,patchFile,fileAccessManager,delegate);

        mIsFetchingHashedFiles = isFetchingHashedFiles;
        // new String(byte[]) decodes with the platform default charset.
        mData = new String(getEntityData());
        mToc = new TableOfContents(getPatcherFile());
        mOldEntriesHashMap = new HashMap<String, TOCEntry>();

    }

    /**
     * Splits one line on tabs; for example "abc\tdir/a.png\t1024\t5" gives md5 abc, file
     * dir/a.png, size 1024 and priority 5. A line with fewer than three fields still returns an
     * entry, but an empty one. A name with a ".." segment gets no PatcherFile, so later steps skip
     * that entry.
     */
    private TOCEntry createTableOfContentsLine(String data) {

        TOCEntry tocEntry = new TOCEntry();
        // md5 filename fileSize [priority]
        final String[] dataArray = data.split("\\t");
        if(dataArray != null &&  dataArray.length >= 3) {
            tocEntry.setMd5(dataArray[0]);
            String filename = dataArray[1];
            if (getPatcherFile() != null && filename != null && !hasParentReference(filename)) {
                final PatcherFile patcherFile = new PatcherFile(getPatcherFile(), filename);
                tocEntry.setPatcherFile(patcherFile);
            }

            tocEntry.setFileSize(dataArray[2]);

            if(dataArray.length > 3){
                tocEntry.setPriority(dataArray[3]);
            }
        }

        return tocEntry;
    }

    private static boolean hasParentReference(String filename) {
        // Splits on forward and back slashes, so "a/../b" and "a\..\b" match, while "a..b" does
        // not, because a segment must equal ".." exactly.
        for (String segment : filename.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /*
     *  Loads the local version of the rtoc.
     */
    private void loadOldEntriesHashTable() {

        // With no local TOC text, the map stays empty, so every remote entry counts as changed.
        if (getFileAccessManager() != null && getPatcherFile() != null) {

            final String tocString = getFileAccessManager()
                    .readFileText(getPatcherFile().getLocalPath(), FileAccess.FileType.INTERNAL);

            if (tocString != null) {
                final String[] dataArray = tocString.split("\\n");
                for (int i = 0; i < dataArray.length; i++) {
                    final TOCEntry tocEntry = createTableOfContentsLine(dataArray[i]);

                    if (tocEntry != null && tocEntry.getPatcherFile() != null) {
                        mOldEntriesHashMap.put(tocEntry.getPatcherFile().getFileName(), tocEntry);
                    }
                }
            }
        }
    }

    /*
     * Adds all remote toc entries to the table of contents, then reports how many entries were found.
     */
    private  void processRemoteTocContent() {
        if (mData != null) {
            int entryCount = 0;
            final List<TOCEntry> tocEntries = mToc.getEntries();

            final String[] dataArray = mData.split("\\n");
            for (int i = 0; i < dataArray.length; i++) {
                final TOCEntry tocEntry = createTableOfContentsLine(dataArray[i]);

                // createTableOfContentsLine never returns null, so every line, even a malformed
                // one, is added and counted; entries without a PatcherFile are skipped in
                // processEntries.
                if(tocEntry != null){
                    tocEntries.add(tocEntry);
                    entryCount+=1;
                }
            }

            // onEntriesFound fires only when at least one entry was added.
            if(entryCount > 0) {
                getDelegate().onEntriesFound(entryCount);
            }
        }
    }

    private boolean hasLocalEntryChanged(TOCEntry localEntryData, TOCEntry remoteEntryData){
        // Starts as changed, so a missing local entry, missing file name, missing PatcherFile or
        // missing remote md5 all force an update.
        boolean hasChanged = true;

        if (localEntryData != null && remoteEntryData != null
                && remoteEntryData.getPatcherFile() != null
                && remoteEntryData.getPatcherFile().getFileName() != null
                && localEntryData.getPatcherFile() != null
                && remoteEntryData.getMd5() != null) {

            File f = getFileAccessManager()
                    .getFileObject(remoteEntryData.getPatcherFile().getLocalPath(),
                            FileAccess.FileType.INTERNAL);

            // Any difference in md5, file name or size between the local and remote entries marks
            // the entry as changed.
            hasChanged = (remoteEntryData.getMd5().equals(localEntryData.getMd5()) == false) ||
                    (remoteEntryData.getPatcherFile().getFileName()
                            .equals(localEntryData.getPatcherFile().getFileName()) == false) ||
                    (remoteEntryData.getFileSize() != localEntryData.getFileSize());

            // Fingerprint entries skip the local file check; other entries count as changed
            // when the local file is missing or has the wrong size.
            if (remoteEntryData.getPatcherFile().isFingerprint() == false) {
                hasChanged = hasChanged || ((f == null) ||
                        (f.exists() == false) ||
                        (f.length() != remoteEntryData.getFileSize()));
            }
        }

        return hasChanged;
    }

    /*
     * Process toc file. See description for processEntries.
     */
    private void processTOC(PatcherFile patcherFile) {
        if (isCancelled()) {
            return;
        }
        getDelegate().patchToc(patcherFile);
    }

    private boolean isFileExist(String fileName) {
        boolean fileExists = false;
        if (fileName != null && getFileAccessManager() != null) {
            File file = getFileAccessManager().getFileObject(fileName, FileAccess.FileType.INTERNAL);
            fileExists = file != null && file.exists();
        }
        return fileExists;
    }


    private void processFingerprint(PatcherFile patcherFile) {

        if (isCancelled()) {
            return;
        }

        // Without the base file there is nothing to match blocks against, so the whole file is
        // fetched from the ZFP source instead.
        if(isFileExist(patcherFile.getLocalPathWithoutZFP()) == false) {
            getDelegate().fetch(patcherFile.getServerZFPSource(), patcherFile);
        }
        else {
            getDelegate().processFingerprint(patcherFile);
        }
    }

    /*
     * Loop through all the remote entries and compare with the local entries, schedule tasks
     * that either patch files, fetch files or handles toc and fingerprints.
     */
    private void processEntries() {

        List<TOCEntry> remoteTocEntries = mToc.getEntries();
        for (TOCEntry remoteEntryData : remoteTocEntries) {

            if (isCancelled()) {
                return;
            }

            if ((remoteEntryData != null)
                    && (remoteEntryData.getPatcherFile() != null)) {


                PatcherFile patcherFile = remoteEntryData.getPatcherFile();

                final TOCEntry localEntryData = mOldEntriesHashMap.get(patcherFile.getFileName());
                // A nested TOC is always processed, so the files it lists are validated too.
                boolean hasChanged = patcherFile.isToc() || hasLocalEntryChanged(localEntryData, remoteEntryData);
                if (hasChanged) {
                    if (patcherFile.isToc()) {
                        processTOC(patcherFile);
                    } else if (patcherFile.isFingerprint()) {
                        processFingerprint(patcherFile);
                    } else {
                        final String url;
                        // Builds a hash-addressed URL: base URL, then the entry's md5, then the
                        // file's extension.
                        if (mIsFetchingHashedFiles) {
                            final StringBuilder sb =
                                    new StringBuilder(String.valueOf(patcherFile.getServerBaseUrl()));
                            sb.append(remoteEntryData.getMd5());
                            sb.append(patcherFile.getFileExtension());
                            url = sb.toString();
                        } else {
                            url = patcherFile.getServerPath();
                        }

                        getDelegate().fetch(url, patcherFile);
                    }
                } else {
                    // Unchanged entries are only reported, and nothing is fetched.
                    getDelegate().onFileValidated(patcherFile);
                }
            }
       }

        // Reached only when the loop was not cancelled; the parent TOC is reported updated only
        // after all its entries were dispatched, and the raw remote text is then handed on for
        // saving.
        getDelegate().onFileUpdated(getPatcherFile());
        getDelegate().saveNestedToc(getPatcherFile(), mData);
    }

    @Override
    public void run() {

        // Without a delegate there is nowhere to report results, so the task does nothing.
        if (isCancelled() || getDelegate() == null) {
            return;
        }

        loadOldEntriesHashTable();

        if (isCancelled()) {
            return;
        }
        processRemoteTocContent();

        if (isCancelled()) {
            return;
        }
        // Sorting happens before processEntries, so requests go out in priority order.
        mToc.sortByPriority();

        if (isCancelled()) {
            return;
        }
        processEntries();
    }
}
