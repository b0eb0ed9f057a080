/*
 * Retrofit interface for the /user endpoint; both calls send the same header and differ in the act
 * value and their parameters.
 */
package com.bradania.quoteseye;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface QuoteUserService {

	/**
	 * login sends username and password with encoded = true, so Retrofit passes them unchanged and
	 * callers must percent-encode them first.
	 */
	@Headers("apikey:YOUR_API_KEY")
    @GET("/user")
    Call<RESTfulDataResult> login(
    		@Query("act") String act, 
    		@Query(value = "username", encoded = true) String username,
			@Query(value = "password", encoded = true) String password,
    		@Query("device") String device,
    		@Query("serviceid") int serviceid
    );
    
    @Headers("apikey:YOUR_API_KEY")
    @GET("/user")
    Call<RESTfulDataResult> getUserByDevice(
    		@Query("act") String act,
    		@Query("device") String device,
    		@Query("serviceid") int serviceid
    );
}
