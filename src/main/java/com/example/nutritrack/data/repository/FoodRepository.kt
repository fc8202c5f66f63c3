package com.example.nutritrack.data.repository

import com.example.nutritrack.data.local.FoodDao
import com.example.nutritrack.data.local.entities.toEntity
import com.example.nutritrack.data.local.entities.toFood
import com.example.nutritrack.data.model.Food
import com.example.nutritrack.data.model.toDto
import com.example.nutritrack.data.model.toFood
import com.example.nutritrack.data.remote.NutriTrackApiService
import com.example.nutritrack.data.remote.OpenFoodFactsService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import retrofit2.HttpException

@Singleton
class FoodRepository @Inject constructor(
    private val foodDao: FoodDao,
    private val apiService: NutriTrackApiService,
    private val openFoodFactsService: OpenFoodFactsService
) {
    suspend fun getFoodByBarcode(barcode: String): Food? {
        // 1) cache local d'abord
        val local = foodDao.getByBarcode(barcode)
        if (local != null) return local.toFood()

        // 2) serveur NutriTrack
        try {
            val remote = apiService.getFoodByBarcode(barcode)!!.toFood()
            foodDao.insert(remote.copy(id = 0).toEntity())
            return remote
        } catch (e: HttpException) {
            // Only a 404 falls through to OpenFoodFacts; any other HTTP status ends the lookup
            // with null. HttpException must stay caught before Exception, or this check is never
            // reached.
            if (e.code() != 404) return null
        } catch (e: Exception) {
            /* hors-ligne : on tentera OpenFoodFacts */
        }

        // 3) OpenFoodFacts (base mondiale) — puis on remonte au serveur
        return try {
            val response = openFoodFactsService.getProduct(barcode)
            // Both status 1 and a non-null product are required before the product is used.
            if (response.status == 1 && response.product != null) {
                val food = response.product.toFood(barcode)
                // The row is written as unsynced before the server call, so the food stays cached
                // even if createFood fails, and syncPendingUploads can replay it later.
                val id = foodDao.insert(food.toEntity(serverId = 0)).toInt()
                try {
                    val created = apiService.createFood(food.toDto())
                    foodDao.markSynced(id, created.id)
                } catch (_: Exception) { /* hors-ligne : repliquera plus tard */ }
                food
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /** Cache local uniquement (pas d'appel réseau). */
    suspend fun getFoodByBarcodeLocalOnly(barcode: String): Food? =
        foodDao.getByBarcode(barcode)?.toFood()

    /**
     * Renvoie null si le produit est déjà au cache local ; sinon interroge le
     * serveur NutriTrack puis, à défaut, OpenFoodFacts, et met en cache.
     */
    suspend fun getFoodByBarcodeServerOnly(barcode: String): Food? {
        // A null result is ambiguous here: it means either already cached or not found anywhere.
        foodDao.getByBarcode(barcode)?.let { return null }
        try {
            val remote = apiService.getFoodByBarcode(barcode)!!.toFood()
            foodDao.insert(remote.copy(id = 0).toEntity()); return remote
        } catch (e: HttpException) {
            if (e.code() != 404) return null
        } catch (e: Exception) {
            /* hors-ligne : on tentera OpenFoodFacts */
        }

        // Serveur : absent → on tente la base mondiale (OpenFoodFacts),
        // puis on peuple le serveur.
        return try {
            val response = openFoodFactsService.getProduct(barcode)
            if (response.status == 1 && response.product != null) {
                val food = response.product.toFood(barcode)
                val id = foodDao.insert(food.toEntity(serverId = 0)).toInt()
                try {
                    val created = apiService.createFood(food.toDto())
                    foodDao.markSynced(id, created.id)
                } catch (_: Exception) { /* hors-ligne : repliquera plus tard */ }
                food
            } else null
        } catch (_: Exception) { null }
    }

    suspend fun searchFoods(query: String): List<Food> {
        val local = foodDao.search(query).map { it.toFood() }
        // The server is only queried when nothing matches locally. A partial local match hides
        // every server result.
        if (local.isNotEmpty()) return local
        return try {
            apiService.searchFoods(query).map { it.toFood() }.also { results ->
                results.forEach { foodDao.insert(it.copy(id = 0).toEntity()) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getAllFoodsFlow(): Flow<List<Food>> = foodDao.getAllFlow().map { list ->
        list.map { it.toFood() }
    }

    suspend fun refreshFromServer() {
        try {
            val remote = apiService.getAllFoods()
            // first() takes one snapshot of the cache. Rows inserted inside the loop do not update
            // the sets, so a barcode repeated in one server response is inserted each time.
            val localEntities = foodDao.getAllFlow().first()
            // Index par barcode & par nom en repli
            val localBarcodes = localEntities.mapNotNull { it.barcode }.toSet()
            // Name matching only applies to cached foods with no barcode. A barcoded local food
            // with the same name does not block a barcode-less server entry.
            val localNullNames = localEntities.filter { it.barcode == null }.map { it.name }.toSet()
            // The server's id is no local row id: each new food gets its own (id 0), so no cached
            // row is replaced.
            remote.forEach { dto ->
                when {
                    // Avec barcode : dédoublonnage par barcode
                    dto.barcode != null -> {
                        if (dto.barcode !in localBarcodes) {
                            foodDao.insert(dto.toFood().copy(id = 0).toEntity())
                        }
                    }
                    // Sans barcode : dédoublonnage par nom
                    dto.name !in localNullNames -> {
                        foodDao.insert(dto.toFood().copy(id = 0).toEntity())
                    }
                }
            }
        } catch (_: Exception) {
            // Hors ligne : on continue avec le cache local
        }
    }

    /** Sauvegarde locale seule. */
    suspend fun saveFood(food: Food) {
        // Ne pas ré-écrire un produit déjà présent dans le cache local
        val barcode = food.barcode
        // Foods without a barcode are always inserted, with no duplicate check.
        if (barcode != null && foodDao.getByBarcode(barcode) != null) return
        foodDao.insert(food.toEntity())
    }

    /** Local + réplication serveur immédiate. */
    suspend fun saveFoodWithSync(food: Food) {
        val id = foodDao.insert(food.toEntity(serverId = 0)).toInt()
        try {
            val created = apiService.createFood(food.toDto())
            foodDao.markSynced(id, created.id)
        } catch (_: Exception) {
            // Hors ligne : sera rejoué par syncPendingUploads
        }
    }

    suspend fun deleteFood(food: Food) {
        // The local row is removed first. The server delete is keyed by name, and an offline
        // failure is never replayed.
        foodDao.delete(food.toEntity())
        try {
            apiService.deleteFoodByName(food.name)
        } catch (_: Exception) {
            // Hors ligne : seul le cache local est supprimé
        }
    }

    /** Rejoue les uploads non synchronisés vers le serveur. */
    suspend fun syncPendingUploads() {
        val pending = foodDao.getUnsyncedFoods()
        // Each upload is independent, so one failure does not stop the rest.
        pending.forEach { entity ->
            try {
                val created = apiService.createFood(entity.toFood().toDto())
                foodDao.markSynced(entity.id, created.id)
            } catch (_: Exception) {
                // Échec : on réessaiera au prochain appel
            }
        }
    }
}
