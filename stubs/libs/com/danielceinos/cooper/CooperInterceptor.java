// Stand-in for the Cooper OkHttp interceptor (a debugging library that no registry here serves).
// It hands each request on unchanged, which is all the app relies on.
package com.danielceinos.cooper;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class CooperInterceptor implements Interceptor {

    public CooperInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
