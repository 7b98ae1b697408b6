package com.adobe.fre;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for Adobe AIR's FREContext: an extension's context. The host gives it its activity and
 * takes its status events.
 */
public abstract class FREContext
{
	private Activity mActivity;
	private BiConsumer<String, String> mEvents;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** The host's part: the activity the extension runs in and where status events go. */
	public void setHost(Activity activity, BiConsumer<String, String> events)
	{
		mActivity = activity;
		mEvents = events;
	}

	public Activity getActivity()
	{
		return mActivity;
	}

	/** Looks up "type.name", such as "drawable.close", in the activity's resources. */
	public int getResourceId(String resourceString)
	{
		final Resources res = mActivity.getResources();
		final int id = res.getIdentifier(resourceString.replaceFirst("\\.", "/"), null, mActivity.getPackageName());
		if (id == 0)
		{
			throw new Resources.NotFoundException(resourceString);
		}
		return id;
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		mEvents.accept(code, level);
	}
}
