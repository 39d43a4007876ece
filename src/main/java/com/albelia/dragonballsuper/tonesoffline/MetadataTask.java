package com.albelia.dragonballsuper.tonesoffline;

import android.os.AsyncTask;

/**
 * A track info lookup. The screens keep the running one and cancel it when they go away; a
 * cancelled task calls its listener no more.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
