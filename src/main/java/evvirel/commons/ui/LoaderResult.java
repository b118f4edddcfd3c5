package evvirel.commons.ui;

/**
 * What a {@link BaseAsyncLoader} delivers: the data, the last error, a progress value, whether
 * the result is new and whether it came from a refresh.
 */
public class LoaderResult<D> {

    D mData;

    Exception mError;

    Object mProgress;

    /** True until BaseLoaderCallbacks has handled this result once. */
    boolean mIsNew = true;

    boolean mIsRefresh;

    /**
     * Only the data is set here; error and progress start null, and mIsRefresh starts false.
     */
    public LoaderResult(D data) {
        mData = data;
    }
}
