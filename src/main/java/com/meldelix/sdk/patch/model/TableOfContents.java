package com.meldelix.sdk.patch.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data structure class which houses a list of TOCEntry objects
 * that can be sorted by priority.
 *
 */
public class TableOfContents {

	private List<TOCEntry> mEntries;
	private PatcherFile mPatcherFile;
	
	/** TableOfContents constructor
	 * @param patcherFile PatcherFile TOC file object
	 */
	public TableOfContents(PatcherFile patcherFile) {
		mPatcherFile = patcherFile;
		// Starts empty. The getter hands out this list itself, so callers change it in place.
		mEntries = new ArrayList<TOCEntry>();
	}
	
	/**
	 * Sorts the underlying list of entries by ascending 'priority' value.
	 * This method assumes the entries have had their priority set.
	 */
	public void sortByPriority() {
		Collections.sort(mEntries, new Comparator<TOCEntry>() {
			@Override
			public int compare(TOCEntry en1, TOCEntry en2) {
			      // Collections.sort is stable, so entries with equal priority keep their current
			      // relative order.
			      return (en1.getPriority() < en2.getPriority()) ? -1 : (en1.getPriority() > en2.getPriority()) ? 1 : 0;
			}
		});
	}
	
	/** @return The PatcherFile object associated with this TOC */
	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}
	
	/** @return The list of TOC entries */
	public List<TOCEntry> getEntries() {
		return mEntries;
	}
	
	/** @param entries Sets the list of TOC entries
	 * returned by {@code getEntries()}
	 */
	public void setEntries(List<TOCEntry> entries) {
		// The list passed in is stored as is, not copied.
		mEntries = entries;
	}
}
