/*
 * Retrofit declaration of three GET endpoints that take user, code or chap ids as query
 * parameters. Each returns an RxJava Observable of Result, which carries HTTP and network failures
 * as values rather than as stream errors.
 */
package it.ralvavan.chapapp.api;

import com.jakewharton.retrofit2.adapter.rxjava2.Result;

import io.reactivex.Observable;

import it.ralvavan.chapapp.api.model.GenerateInviteCodeResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ChapService {
    @GET("generateInviteCodeForUser")
    Observable<Result<GenerateInviteCodeResponse>> generateInviteCodeForUser(@Query("userId") String userId);

    @GET("checkInviteCode")
    Observable<Result<Void>> checkInviteCode(@Query("code") String code, @Query("userId") String userId);

    @GET("removeChap")
    Observable<Result<Void>> removeChap(@Query("userId") String userId, @Query("chapId") String chapId);
}
