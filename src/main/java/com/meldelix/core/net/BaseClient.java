package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends queued requests one at a time on a background thread. Before each dispatch the pending
 * queue passes through preQueueDispatch, which may order it.
 */
public class BaseClient {
    protected final Context mContext;
    private List<BaseRequest<?>> mQueue = new ArrayList<BaseRequest<?>>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public BaseClient(Context context) {
        mContext = context;
    }

    public void addRequestToQueue(BaseRequest<?> request) {
        synchronized (this) {
            mQueue.add(request);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BaseRequest<?> next;
                synchronized (BaseClient.this) {
                    mQueue = new ArrayList<BaseRequest<?>>(preQueueDispatch(mQueue));
                    next = mQueue.remove(0);
                }
                next.execute();
            }
        });
    }

    /**
     * Orders the pending requests; the first of the returned list is sent next.
     */
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        return queue;
    }
}
