package com.meldelix.sdk.msc.feeds.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The user profiles and feeds of a get-feed reply, in the order they were added.
 */
public class GetFeedResponse {

    private final List<UserProfile> mProfiles = new ArrayList<UserProfile>();
    private final List<Feed> mFeeds = new ArrayList<Feed>();

    public void addProfileData(UserProfile profile) {
        mProfiles.add(profile);
    }

    public void addFeedData(Feed feed) {
        mFeeds.add(feed);
    }

    public List<UserProfile> getProfiles() {
        return mProfiles;
    }

    public List<Feed> getFeeds() {
        return mFeeds;
    }
}
