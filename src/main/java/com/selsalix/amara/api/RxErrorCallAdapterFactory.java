/*
 * Wraps a delegate call-adapter factory so that every adapter it returns is an RxErrorCallAdapter.
 * Each one gets the delegate's adapter for the same type, the shared error subject, and a flag
 * saying whether the call's inner type is a Retrofit Response.
 */
package com.selsalix.amara.api;

import io.reactivex.subjects.PublishSubject;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class RxErrorCallAdapterFactory extends CallAdapter.Factory {

    private CallAdapter.Factory mDelegate;
    private PublishSubject<ErrorResponse> errorSubject;

    public RxErrorCallAdapterFactory(CallAdapter.Factory delegate, PublishSubject<ErrorResponse> errorSubject) {
        mDelegate = delegate;
        this.errorSubject = errorSubject;
    }

    @Override
    public CallAdapter<?, ?> get(Type type, Annotation[] annotations, Retrofit retrofit) {
        Type responseType;

        // The cast requires a parameterized return type such as Observable<User>; a raw type makes
        // it throw ClassCastException.
        ParameterizedType parameterizedType = (ParameterizedType) type;
        responseType = getParameterUpperBound(0, parameterizedType);

        // For Observable<Response<User>>, parameter 0 is Response<User>, whose raw type is
        // Response, so the flag is true; for Observable<User> it is false.
        boolean isResponse = getRawType(responseType) == Response.class;

        return new RxErrorCallAdapter(mDelegate.get(type, annotations, retrofit), isResponse, errorSubject);
    }
}
