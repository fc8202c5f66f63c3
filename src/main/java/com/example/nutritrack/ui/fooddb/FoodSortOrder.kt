/*
 * Each option carries its display text in label, and filterAndSortFoods maps each option to its
 * ordering.
 */
package com.example.nutritrack.ui.fooddb

enum class FoodSortOrder(val label: String) {
    NAME_ASC("Nimi (A–Z)"),
    DATE_ADDED_DESC("Viimati lisatud"),
    CALORIES_DESC("Kalorid (suurim enne)"),
    CALORIES_ASC("Kalorid (väikseim enne)")
}
