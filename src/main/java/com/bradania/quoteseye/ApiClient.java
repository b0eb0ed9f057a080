/*
 * Builds Retrofit clients for a given host. createService makes a fresh Retrofit instance on each
 * call and returns a proxy for the service interface, optionally with a Gson converter so
 * responses are parsed into objects.
 */
package com.bradania.quoteseye;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
	
	private static ApiClient instance;
	
	private ApiClient(){
	}
 
    public static ApiClient getInstance(){ 
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;  
    }
    
    /**
     * Without the Gson factory the service methods can only return Retrofit's built-in body types.
     */
    public static Retrofit createRetrofit(String hostUrl, boolean withFactory){
    	return withFactory ? new Retrofit.Builder()
				.baseUrl(hostUrl)
				.addConverterFactory(GsonConverterFactory.create())//添加解析的Factory
				.build() : new Retrofit.Builder().baseUrl(hostUrl).build();
    }
 
    /** 创建服务客户端 */  
    public <T> T createService(String hostUrl, Class<T> service, boolean withFactory){  
        return createRetrofit(hostUrl, withFactory).create(service);
    }  
}
