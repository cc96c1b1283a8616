package com.pelnenix.bearing.client.global.model.list;

import android.view.View;

import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;

import java.lang.ref.WeakReference;

/**
 * A data source adapter that shows a loading view while its model loads and hides it when the load
 * ends, whether it finished, failed or was cancelled.
 */
public abstract class RefreshingDataSourceAdapter extends ADataSourceAdapter {
    private final WeakReference<View> loadingViewRef;

    /**
     * @param loadingView the view shown during loads, or null for none
     */
    public RefreshingDataSourceAdapter(View loadingView) {
        loadingViewRef = new WeakReference<View>(loadingView);
    }

    private void showLoading(boolean loading) {
        View loadingView = loadingViewRef.get();
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        super.modelDidStartLoad(model);
        showLoading(true);
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        super.modelDidFinishLoad(model);
        showLoading(false);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        super.modelDidFailLoadWithError(model, error);
        showLoading(false);
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        super.modelDidCancelLoad(model);
        showLoading(false);
    }
}
