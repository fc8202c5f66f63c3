/*
 * Declares the Retrofit endpoints the app calls for foods and meal logs. Each suspend function
 * issues one HTTP request, and Retrofit converts the JSON body to or from the DTO types. Callers
 * such as repositories run these functions from coroutines.
 */
package com.example.nutritrack.data.remote

import com.example.nutritrack.data.model.DailySummaryDto
import com.example.nutritrack.data.model.FoodDto
import com.example.nutritrack.data.model.MealLogDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NutriTrackApiService {

    // CRUD Operations
    @POST("foods")
    suspend fun createFood(@Body food: FoodDto): FoodDto

    @GET("foods")
    suspend fun getAllFoods(): List<FoodDto>

    /**
     * Targets foods by name through the query string, not by id.
     */
    @DELETE("foods")
    suspend fun deleteFoodByName(@Query("name") name: String)

    // Barcode Lookup
    @GET("foods/{barcode}")
    suspend fun getFoodByBarcode(@Path("barcode") barcode: String): FoodDto?

    // Search Foods
    @GET("foods/search")
    suspend fun searchFoods(@Query("q") query: String): List<FoodDto>

    // Create & Retrieve Logs
    @POST("logs")
    suspend fun createLog(@Body log: MealLogDto): MealLogDto

    @GET("logs/{user}")
    suspend fun getLogs(
        @Path("user") user: String,
        @Query("date") date: String
    ): List<MealLogDto>

    // Daily Summary
    @GET("logs/{user}/summary")
    suspend fun getSummary(
        @Path("user") user: String,
        @Query("date") date: String
    ): DailySummaryDto

    /**
     * Shares the logs/ prefix with getLogs, but the DELETE and GET methods keep the two routes
     * apart.
     */
    @DELETE("logs/{id}")
    suspend fun deleteLog(@Path("id") id: Int)
}
