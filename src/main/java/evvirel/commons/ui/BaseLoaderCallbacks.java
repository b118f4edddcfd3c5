/*
 * Turns each LoaderResult from the loader into one call of onLoadSuccess, onLoadFailure or
 * onProgressUpdate. A result counts as new only the first time, because mIsNew is cleared here, so
 * a redelivery of the same object, as on restart, reports its state again with isRefresh false and
 * never repeats a progress update.
 */
package evvirel.commons.ui;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public abstract class BaseLoaderCallbacks<D> implements LoaderManager.LoaderCallbacks<LoaderResult<D>>
{
    @Override
    public final void onLoadFinished(Loader<LoaderResult<D>> loader, LoaderResult<D> result)
    {
        // A null result counts as a successful load of null data.
        if (result == null) onLoadSuccess(loader, null, false);
        else
        {
            final boolean isNew = result.mIsNew;
            result.mIsNew = false;
            final D data = result.mData;
            final Exception error = result.mError;
            final Object progress = result.mProgress;
            if (isNew)
            {
                if (progress == null)
                {
                    if (error == null) onLoadSuccess(loader, data, result.mIsRefresh);
                    else onLoadFailure(loader, error, result.mIsRefresh);
                }
                else onProgressUpdate(loader, progress, result.mIsRefresh);
            }
            else if (data == null)
            {
                // Redelivered without data: an error becomes a failure, a bare result becomes
                // success with null, and progress alone produces no call.
                if (progress == null)
                {
                    if (error == null) onLoadSuccess(loader, data, false);
                    else onLoadFailure(loader, error, false);
                }
                else if (error != null) onLoadFailure(loader, error, false);
                // else progress != null
            }
            else onLoadSuccess(loader, data, false);
        }
    }

    public void onLoaderReset(Loader<LoaderResult<D>> loader)
    { }

    protected abstract void onLoadSuccess(Loader<LoaderResult<D>> loader, D data, boolean isRefresh);

    protected abstract void onLoadFailure(Loader<LoaderResult<D>> loader, Exception error, boolean isRefresh);

    protected void onProgressUpdate(Loader<LoaderResult<D>> loader, Object progress, boolean isRefresh)
    { }
}
