/*
 * Retrofit interface for fetching one product by barcode from the product lookup service.
 */
package com.example.nutritrack.data.remote

import com.example.nutritrack.data.model.OpenFoodFactsResponse
import retrofit2.http.GET
import retrofit2.http.Path

interface OpenFoodFactsService {
    /**
     * The barcode is placed into the path, so "123" requests "api/v0/product/123.json" relative to
     * the base URL.
     */
    @GET("api/v0/product/{barcode}.json")
    suspend fun getProduct(@Path("barcode") barcode: String): OpenFoodFactsResponse
}
