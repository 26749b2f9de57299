/*
 * RxJava subscriber for Response envelopes. It unwraps the data on success and turns failed
 * responses into ApiException, so both network and response failures reach onError. There it can
 * toast network errors or show the response's own error, and then it always passes the throwable
 * to the subclass's error method.
 */
package im.yon.playtask.api;

import android.content.Context;

import im.yon.playtask.R;
import im.yon.playtask.util.ViewUtil;

import java.net.SocketTimeoutException;

import rx.Subscriber;

public abstract class ApiSubscriber<T> extends Subscriber<Response<T>> {
    private Context context;
    private boolean showNetworkError;
    private boolean showDomainError;

    public ApiSubscriber(Context context, boolean showNetworkError, boolean showDomainError) {
        this.context = context;
        this.showNetworkError = showNetworkError;
        this.showDomainError = showDomainError;
    }

    public ApiSubscriber(Context context, boolean showError) {
        this(context, showError, showError);
    }

    public abstract void next(T data);
    public abstract void completed();
    public abstract void error(Throwable throwable);

    @Override
    public void onCompleted() {
        completed();
    }

    @Override
    public void onError(Throwable throwable) {
        ApiException e = null;

        if (throwable instanceof ApiException) {
            e = (ApiException) throwable;
        }

        // Anything that is not an ApiException is treated as a network failure. A timeout shows
        // the localized timeout string, and any other error shows its raw message.
        if (showNetworkError && e == null) {
            if (throwable instanceof SocketTimeoutException) {
                ViewUtil.toast(context, context.getString(R.string.network_timeout));
            } else {
                ViewUtil.toast(context, throwable.getMessage());
            }
        }

        if (showDomainError && e != null) {
            e.getResponse().alertError(context);
        }

        error(throwable);
    }

    @Override
    public void onNext(Response<T> response) {
        if (response.isSuccess()) {
            next(response.getData());
        } else {
            // Thrown from onNext so that RxJava's subscribe wrapper routes it to onError. next is
            // never called for this response.
            throw new ApiException(response);
        }
    }
}
