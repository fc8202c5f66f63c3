/*
 * Hilt bindings for storage and network. A single Room database is built and each DAO is taken
 * from it. The app's API client lets Retrofit build request paths, then an interceptor rewrites
 * every URL against the server address saved in UserPreferences and adds the API key. The product
 * lookup client uses a fixed base URL that a system property can override.
 */
package com.example.nutritrack.di

import android.content.Context
import androidx.room.Room
import com.example.nutritrack.data.local.FoodDao
import com.example.nutritrack.data.local.MealLogDao
import com.example.nutritrack.data.local.NutriTrackDatabase
import com.example.nutritrack.data.local.RecipeDao
import com.example.nutritrack.data.remote.NutriTrackApiService
import com.example.nutritrack.data.remote.OpenFoodFactsService
import com.example.nutritrack.util.UserPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * One database instance per app process, stored in the file "nutritrack.db".
     */
    @Provides @Singleton
    fun database(@ApplicationContext context: Context): NutriTrackDatabase =
        Room.databaseBuilder(context, NutriTrackDatabase::class.java, "nutritrack.db").build()

    /**
     * The DAO bindings are unscoped, so each injection asks the singleton database for its DAO.
     */
    @Provides fun foodDao(db: NutriTrackDatabase): FoodDao = db.foodDao()
    @Provides fun mealLogDao(db: NutriTrackDatabase): MealLogDao = db.mealLogDao()
    @Provides fun recipeDao(db: NutriTrackDatabase): RecipeDao = db.recipeDao()

    /**
     * Each request is sent to the server URL saved at that moment, with the saved API key as
     * X-API-Key when it is not blank, so a change takes effect on the next request.
     */
    @Provides @Singleton
    fun nutriTrackApi(prefs: UserPreferences): NutriTrackApiService {
        // runBlocking blocks the OkHttp thread until both preference flows give their current
        // value with first().
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val (serverUrl, apiKey) = runBlocking { prefs.serverUrl.first() to prefs.apiKey.first() }
            // The leading "/" is dropped so resolve treats the path as relative and keeps any path
            // in the saved base: base ".../v1/" with "logs" gives ".../v1/logs", but base ".../v1"
            // without the trailing slash gives ".../logs". The query string is carried over
            // unchanged.
            val relative = request.url.encodedPath.removePrefix("/") +
                (request.url.encodedQuery?.let { "?$it" } ?: "")
            // A saved address that does not parse fails the call with an IOException instead of
            // sending it.
            val url = serverUrl.toHttpUrlOrNull()?.resolve(relative)
                ?: throw IOException("Vigane serveri aadress: $serverUrl")
            val builder = request.newBuilder().url(url)
            if (apiKey.isNotBlank()) builder.header("X-API-Key", apiKey)
            chain.proceed(builder.build())
        }.build()
        // Any host in this base is replaced by the interceptor; Retrofit uses it only to build the
        // path and query.
        return Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NutriTrackApiService::class.java)
    }

    /**
     * Retrofit requires the base URL to end with "/", including any value given by the system
     * property.
     */
    @Provides @Singleton
    fun openFoodFacts(): OpenFoodFactsService = Retrofit.Builder()
        .baseUrl(System.getProperty("nutritrack.openfoodfacts.url") ?: "https://world.openfoodfacts.org/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(OpenFoodFactsService::class.java)
}
